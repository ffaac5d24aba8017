/*
 * Shows the stored bookmarks as a list in reverse of their stored order, with a label, date and
 * icon on each row. Tapping a row loads that bookmark and closes the screen. A long press asks to
 * confirm a delete, then saves and redraws the list. The shared list cb stays in displayed order,
 * so a list position is also an index into cb; each redraw reverses cb in place, so cb must be put
 * back in stored order before each redraw.
 */
package amo.castie.app;

import amo.castie.toast.ToastCompat;
import amo.utils.BookmarkUtil;
import amo.utils.Utils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CastieBookmarks extends ListActivity {
 /**
  * Holds the bookmarks in displayed order after fillBookmarks runs; the click handlers index into
  * it by list position.
  */
 private List<CastieBookmark> cb=new ArrayList<>();
 /**
  * These three keys link each row map to the row layout views in the SimpleAdapter below.
  */
 private static final String DLName = "dlname";
 private static final String DLDate = "dldate";
 private static final String IMGKEY = "iconfromraw";
 private String lastToast = "";
 private Handler handler = new Handler();
 private ArrayList<HashMap<String, Object>> rows;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            	  
    	setContentView(R.layout.bookmarks);
        
    	cb=BookmarkUtil.getCastieBookmarks();
    	 
    	 getListView().setOnItemLongClickListener(
                 new AdapterView.OnItemLongClickListener() {
       public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
         return onLongListItemClick(v,position,id);
       }
     });

    	 ImageView iv=(ImageView)findViewById(R.id.show_info_button);
 		// Toggles the help text between shown and hidden; the text is chosen from whether any
 		// bookmarks were loaded.
 		iv.setOnClickListener(new View.OnClickListener(){
 			public void onClick(View v) {	
 			 TextView tt=(TextView) findViewById(R.id.tvtxt);
 			 String infoText="";
 			 
 		      if (cb!=null&&cb.size()>0){
               infoText=getResources().getString(R.string.bm_info);
               tt.setText(infoText);
               }
 		      else{
                   infoText=getResources().getString(R.string.bm_info_none);
                   tt.setText(infoText);	 
 		      }
               if (tt.getVisibility()==TextView.VISIBLE){
                     tt.setVisibility(TextView.GONE);
 		      }
 		      else{
                	 tt.setVisibility(TextView.VISIBLE);
                };
 			}
 		});
        fillBookmarks(cb);   
    }
    private void fillBookmarks(List<CastieBookmark> cb){
        TextView tv=(TextView)findViewById(R.id.bms);
        if (cb!=null){
        // A null list shows a count of zero and builds an empty adapter.
        tv.setText("Total Bookmarks: "+cb.size());} else {tv.setText("Total Bookmarks: 0");}
        rows = new ArrayList<HashMap<String, Object>>();
        if (cb!=null){ 
        // Reverses the shared list in place, so calling this twice in a row without reversing cb
        // back flips the display order.
        Collections.reverse(cb);
        for (int j = 0; j < cb.size(); j++){
                 HashMap<String, Object> item = new HashMap<String, Object>();
                try{
                String mediaExt=""; if(cb.get(j).getUrl()!=null && !cb.get(j).equals("")){
                mediaExt=Utils.getMimeExt(cb.get(j).getUrl());}
                String fname="";
                // Only the URL schemes tested here are shortened to their first 10 characters; any
                // other URL must parse as java.net.URL, or the row below shows the title alone.
                if (cb.get(j).getUrl().startsWith("dlna://")){
                     String ff=cb.get(j).getUrl().replace("dlna://", "").replace("http://", "");
          		     ff=ff.substring(0, Math.min(10, ff.length()));
                     fname = cb.get(j).getTitle() + " - " + ff+ "..."+mediaExt; 
                }
                else if (cb.get(j).getUrl().startsWith("/")){
                     String ff =cb.get(j).getUrl().replace("http://", "");
          		     ff=ff.substring(0, Math.min(10, ff.length()));
                     fname = cb.get(j).getTitle() + " - " + ff+ "..."+mediaExt; 
                }                
                else if (cb.get(j).getUrl().startsWith("smb://")) {
                     String ff = cb.get(j).getUrl().replace("smb://", "").replace("http://", "");
          		     ff=ff.substring(0, Math.min(10, ff.length()));
                     fname = cb.get(j).getTitle() + " - " + ff+ "..."+mediaExt; 
                }
                else{       
           		URL url = new URL(cb.get(j).getUrl());
 			    String host = url.getHost().replace("www.", "");
                fname = cb.get(j).getTitle() + " - " + host+ "..."+mediaExt; 
                }

                item.put(DLName, fname );
                item.put(DLDate, cb.get(j).getCreated());
                // The icon is the DLNA icon for dlna URLs, otherwise the favourite icon when no
                // extension was found, otherwise the playback icon.
                if (cb.get(j).getUrl().startsWith("dlna://")){
                item.put(IMGKEY, R.drawable.dlna);
              }
              else{
                	  if (mediaExt.equals("")){
                          item.put(IMGKEY, R.drawable.fav_96_96);
                	  }
                	  else{
                          item.put(IMGKEY, R.drawable.playback);
                       }                	  
                }
                rows.add(item);            
                }
                catch(Exception e){
                	e.printStackTrace();
                	// Keeps list positions equal to cb indices for open and delete.
                	item.put(DLName, cb.get(j).getTitle());
                	rows.add(item);
                }
        }
        // Hides the help text whenever bookmarks exist.
        if (cb.size()>0){
        TextView tt=(TextView) findViewById(R.id.tvtxt);
        tt.setVisibility(TextView.GONE);}
        }
        SimpleAdapter adapter = new SimpleAdapter(
                this,
                  rows, // The data set
                R.layout.bm_rows, // The layout 
                new String[] { DLName, DLDate, IMGKEY }, // column names
                new int[] { R.id.rowtext, R.id.rowdate, R.id.img});
        // ^Data items to layout widgets
        setListAdapter(adapter);          
    }
  /**
   * position matches an index in cb because the rows were built in the same reversed order;
   * returning true consumes the long press so no normal item click follows.
   */
  protected boolean onLongListItemClick(View v, final int position, long id) {
    AlertDialog.Builder builder ;
    // Lollipop and later get the Material alert theme; older versions use the default dialog
    // theme.
    if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
    	builder = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
    }
    else{
        builder = new AlertDialog.Builder(this);
    }
    final String title=cb.get(position).getTitle();
    
    builder.setTitle("Are you sure you want to delete this Bookmark?");
    builder.setIcon(R.drawable.castie_96);
    builder.setMessage("Delete? *** "+title);
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Log.i("amoDELF","Delete Pending");
			try {  
	          // The removal happens on the displayed order; reversing restores stored order before
	          // saving, and fillBookmarks then reverses it again for display.
	          cb.remove(position);
	          Collections.reverse(cb);
	          BookmarkUtil.setCastieBookMarks(cb);
			 }catch(Exception e){
	           	e.printStackTrace();
	         }	    
	    	 // The redraw and toast are posted to the handler, which was created with the activity
	    	 // on its main thread, so they run after this dialog callback returns.
	    	 handler.post(new Runnable(){
	     	  public void run(){
	       	          fillBookmarks(cb);
	       	          showToast("Deleted Successfully: "+title,Toast.LENGTH_SHORT);
	     	          }
	    	  });
			 };
	 });    
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
	 }
 });    
    builder.show();    
    Log.i("amoCB","id="+id);
    return true;
  }
 
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Passes the bookmark at the tapped position to CastieGUI, then closes this screen.
    CastieGUI.loadBookmark(cb.get(position));
    finish();
  }    
  /**
   * Shows the message unless it is the one last shown, then records it as the last.
   */
  public void showToast(String msg,int len){
      if (msg!=lastToast){
      ToastCompat.makeText(getApplicationContext(), msg,len).show();
      lastToast=msg;
      }
	}
}
