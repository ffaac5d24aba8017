/*
 * Shows an about screen with usage counters from the default shared preferences, the app version
 * and the device name. It also offers buttons that each hand off to another activity, an outside
 * app or CastieGUI. onCreate reads the stored values, builds the summary text and wires every
 * click handler. Only after that does it create the FAHelper, which the support handler reads on
 * click and onDestroy releases. Every handler wraps its work in try/catch and drops the exception,
 * so a failed launch leaves the screen unchanged.
 */
package amo.castie.app;

import amo.utils.EmojiSpan;
import amo.utils.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {
    String deviceName = "";
    String  versionName = "";
    String deviceVersion = "";
    String lastPlay = "";
    String systemInfo = "";
    TextView versionView;
    TextView webLinkView;
    Button supportButton;
    Button faqButton;
    Button tellFriendButton;
    Button tweetButton;
    Button upgradeButton;
    FAHelper faHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        SharedPreferences shrdPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The defaults of 0 and "" make a fresh install show zero counts and an empty last-play
        // value.
        long playCount = shrdPrefs.getLong("castiePlayed", 0);
        long adblocked = shrdPrefs.getLong("adsBlocked", 0);
        int downs = shrdPrefs.getInt("downloads", 0);
        lastPlay = shrdPrefs.getString("lastPlay", "");
        // With release "11" and SDK 30 this becomes "Android: 11 - v: 30" plus CRLF, used only in
        // the support email.
        systemInfo = "Android: " + Build.VERSION.RELEASE + " - ";
        systemInfo += "v: " + Build.VERSION.SDK_INT + "\r\n";

        setContentView(R.layout.about_dialog);
        deviceName = Utils.getDeviceName();

        try
        {
            // If the package lookup throws NameNotFoundException, versionName and deviceVersion
            // keep their empty initial values.
            versionName = About.this.getPackageManager().getPackageInfo(About.this.getPackageName(), 0).versionName;
            deviceVersion = deviceName + " " + versionName;

        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionView = (TextView) findViewById(R.id.version);
        // %,d groups digits with the default locale's separator, e.g. 1234567 becomes "1,234,567"
        // in an English locale.
        String  version =
            "\t\tVersion: " + versionName + "\r\n" +
            "\t\tDevice: " + deviceName + "\r\n\r\n" +
            "\t\tAd's Blocked: " + String.format("%,d",adblocked) + "\r\n" +
            "\t\tMedia Played: " + String.format("%,d",playCount) + "\r\n" +
            "\t\tDownloads: " + String.format("%,d",downs);
        versionView.setText(version);

        //Support Button
        supportButton = (Button) findViewById(R.id.supportlink_btn);
        supportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    boolean valid = Utils.checkIsValid();

                    String androidId = "";
                    // faHelper is assigned at the end of onCreate, so it is normally set by click
                    // time; when null, the ID line stays blank.
                    if(faHelper != null) {
                      androidId = FAHelper.getFBInstanceID();
                    }

                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-site.example"});

                    String emailBody = "\r\nWhat may we help you with?:\r\n\r\n\r\n" +
                            "\r\nNeeded by the Castie Support Team->\r\n" +
                            "Castie on: " + lastPlay + "\r\n" +
                            systemInfo +
                            "Device:  " + deviceName + "\r\n" +
                            "ID: " + androidId + "\r\n";
                    String subject = "Castie " + versionName + " ";
                    // When checkIsValid returns true, each "f-a" in the version constant becomes
                    // "p"; otherwise the constant is appended unchanged.
                    email.putExtra(Intent.EXTRA_SUBJECT, valid ? subject + Constants.castieVer.replace("f-a","p") : subject + Constants.castieVer);
                    email.setType("plain/text");
                    email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
                    startActivity(email);
                } catch (Exception e) {

                }
            }
        });

        //FAQ Button
        faqButton = (Button) findViewById(R.id.faqlink_btn);

        CharSequence sb = new EmojiSpan().EmojiSpan(this, getResources().getText(R.string.faq),20);
        faqButton.setText(sb);

        faqButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String url = "http://app-site.example/castie/support.html?e=" + Constants.castieVer;
                try {
                    CastieGUI.loadWebUrl(url);
                    // The screen closes only after loadWebUrl returns; if it throws, finish is
                    // skipped and the screen stays open.
                    About.this.finish();
                } catch (Exception e) {

                }
            }
        });

        //Tell A Friend Button
        tellFriendButton = (Button) findViewById(R.id.tellafriend_btn);
        tellFriendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    String subject = "Castie";
                    email.putExtra(Intent.EXTRA_SUBJECT, subject);
                    email.setType("plain/text");
                    email.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.tell_body));
                    startActivity(email);
                } catch (Exception e) {

                }

            }
        });

        //Twitter-Android Button
        tweetButton = (Button) findViewById(R.id.tweet_btn);
        tweetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // A prebuilt, already percent-encoded link opened in whichever app handles
                    // ACTION_VIEW for it.
                    Uri url = Uri.parse("https://twitter.com/intent/tweet?text=%40ExampleAccount%20Ultimate%20Free%20https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Damo.castie.app%20%23android%20%23smarttv%20%23dlna%20%23media%20%23movies%20%23cast%20%23videos%20%23tvcast%20%23torrents");
                    Intent tweet = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(tweet);
                } catch (Exception e) {

                }

            }
        });

        //Upgrade Button
        upgradeButton = (Button) findViewById(R.id.upgrade);
        // The button is shown only when the check fails; otherwise it keeps the visibility set in
        // the layout.
        if (!Utils.checkIsValid()) {
            upgradeButton.setVisibility(View.VISIBLE);
        }
        // The listener is attached whatever the visibility, so it only acts when the button is
        // shown.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent i = new Intent(getApplicationContext(), amoUpgrade.class);
                    startActivity(i);
                } catch (Exception e) {

                }
            }
        });

        //web_link
        webLinkView = (TextView) findViewById(R.id.webLink);
        webLinkView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Uri weburl = Uri.parse("https://app-site.example/castie/castie_ca.html");
                    Intent webLink = new Intent(Intent.ACTION_VIEW, weburl);
                    startActivity(webLink);
                } catch (Exception e) {

                }

            }
        });
        faHelper = new FAHelper("CastieAbout", this);
        if (faHelper != null) {
            // Records one page view whose path is the screen name joined with the version
            // constant.
            faHelper.trackPageView("/CastieAbout" + Constants.castieVer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the helper created in onCreate once the activity is torn down.
        if (faHelper != null) {
            faHelper.destroy();
        }
    }
}
