/*
 * Shows the saved wifi blacklist and lets the user remove one entry or clear it all. getElements
 * reads two parallel lists from the private file "blacklist", BSSIDs first and then SSIDs, and
 * builds display rows with a header at row 0. onListItemClick maps a row back to a list index, and
 * removenetwork rewrites the file in the same order and then restarts the activity so the rows are
 * rebuilt. Leaving the screen restarts SmartScan if the caller reported it running.
 */
package com.sytavio.UltraWifiManager;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class EditBlacklist extends ListActivity {
	private static final String TAG = "UltraWifiManager";

	Boolean isRunning;
	/**
	 * Parallel lists: the entry at index i of ssids belongs to the BSSID at index i of bssids, and
	 * every read, removal and write keeps them in step.
	 */
	ArrayList ssids=new ArrayList(),bssids=new ArrayList();
	Boolean hankflag=false;
	Log log;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		
		Bundle extras = getIntent().getExtras();
		// Defaults to true when the extra is absent, and decides whether leaving this screen
		// restarts SmartScan.
		isRunning = extras.getBoolean("isRunning",true);

		String[] elts = getElements();

		 Log.i(TAG,"getElements completed");
		ArrayAdapter<String> elements = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, elts);
		setListAdapter(elements);
	}

	public String[] getElements() {
          
		String[] elts;
		
        try {
            ObjectInputStream input = new ObjectInputStream(
                    openFileInput("blacklist"));
            try {
                // bssids is set only after ssids has been read, so a file that ends after the
                // first list leaves both lists as they were.
                ArrayList read = (ArrayList) input.readObject();
                ssids = (ArrayList) input.readObject();
                bssids = read;
            } finally {
                input.close();
            }
            Log.i(TAG,"editblacklist, bssids are "+bssids);
        
        } catch (Exception e) {
        	// Any failure, including a missing file, leaves both lists as they started, empty, so
        	// the empty notice is shown.
        	Log.i(TAG,"editblacklist, fileinputstream exception!");
        	e.printStackTrace();
        }
        if(bssids!=null && !bssids.isEmpty()){            	
        	// One extra slot holds the header row, so row n+1 shows entry n; for example, two
        	// entries give three rows.
        	elts=new String[bssids.size()+1];
        	 elts[0]="Clear the blacklist\n\nor remove from blacklist --v";
         int x=0;
        	 for(Object elt : bssids) {
        		 
        	 elts[x+1]=ssids.get(x)+" "+bssids.get(x);
        	 x++;
         }
        	
        }else{
         Log.i(TAG,"size=0");
        	elts= new String[1];
        	elts[0]="The blacklist is empty.";
        }
		return elts;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Object o = this.getListAdapter().getItem(position);
		String element = o.toString();
		// Row 0 is always the header or the empty notice and clears everything; other rows shift
		// down by one to index the lists.
		if (position==0) removenetwork(-1);
		else {
			if (removenetwork(position-1))
				Toast.makeText(this, element + " removed from blacklist!", Toast.LENGTH_LONG).show();  			
		}
		
	}
	/**
	 * Takes a list index, or any negative value to clear both lists, then writes bssids before
	 * ssids to match the read order in getElements; it returns whether the write succeeded.
	 */
	public boolean removenetwork(int i){
		if(i>=0) {ssids.remove(i); bssids.remove(i);}
		else { ssids.clear(); bssids.clear(); }
		boolean written = false;
		try {
          ObjectOutput output = new ObjectOutputStream(
          openFileOutput("blacklist",MODE_PRIVATE));
          try {
              output.writeObject(bssids); 
              output.writeObject(ssids);
              output.flush(); 
          } finally {
              output.close();
          }
          written = true;
          Log.i(TAG,"editblacklist, fileoutputstream successful");
      
      } catch (Exception e) {
      	Log.i(TAG,"editblacklist, fileoutputstream exception!");
      }
      
		// Relaunching with the same intent runs onCreate again, which rereads the file and keeps
		// the isRunning extra.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
		return written;
	}

	@Override
	public void onResume() {
		hankflag=false;
		super.onResume();
	}

	@Override
	public void onUserLeaveHint()
	{
		
		// Stopping before starting makes the start a restart even if the service is already up.
		if(!hankflag){
			if (isRunning) {
			Intent ss = new Intent(this, SmartScan.class);
			stopService(ss);
			startService(ss);
			}
		finish();
		
		}
		super.onUserLeaveHint();
	}

	@Override
	public void onDestroy(){
		//this file always does the smart scan service stop/start in an onUserLeaveHint event, so no need for repeat here..
		super.onDestroy();
	}

}
