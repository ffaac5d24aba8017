/*
 * Shows a help screen where a spinner picks one of six help texts to display in a text view. The
 * OK button closes the activity. Clicks on the web link go to WebLinkClickListener, which is given
 * this activity so it can read resources and start the browser intent.
 */
package amo.castie.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class Help extends Activity {

	private Spinner spinner;
	private Button okButton;
	private TextView statusText;
	private TextView webLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		statusText = (TextView) findViewById(R.id.lTxt);

		spinner = (Spinner) findViewById(R.id.dd1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String s="";
				// Spinner positions 0 to 5 map to the help strings in entry order. Any other
				// position leaves s empty, which clears the text view.
				switch(pos){
				case 0:
					s = getResources().getString(R.string.help_windows);
					break;
				case 1:
					s = getResources().getString(R.string.help_cc);
					break;
				case 2:
					s = getResources().getString(R.string.help_xboxone);
					break;
				case 3:
					s = getResources().getString(R.string.help_ps3);
					break;
				case 4:
					s = getResources().getString(R.string.help_xbmc);
					break;
				case 5:
					s = getResources().getString(R.string.help_other);
					break;
				}
				statusText.setText(s);
			}

			// With nothing selected, the text from the last selection stays on screen.
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The link opens the uwp_url page.
		webLink = (TextView) findViewById(R.id.webLink);
		webLink.setOnClickListener(new WebLinkClickListener(this));

	}
}
