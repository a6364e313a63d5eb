/*
 * Shows the networks from the latest Wi-Fi scan and lets the user append one to a blacklist kept
 * in the app-private file "blacklist". onCreate fills the list from getElements, and
 * onListItemClick maps rows back to scan results. addnetwork reads the saved bssid and ssid lists,
 * appends the chosen network and rewrites both. hankflag links editnetworklist, onResume and
 * onUserLeaveHint so that only leaving by other means restarts SmartScan and finishes this
 * activity.
 */
package com.sytavio.UltraWifiManager;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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
import java.util.List;

public class WifiBlacklist extends ListActivity {

	private static final String TAG = "UltraWifiManager";
	List<ScanResult> Results;
	/**
	 * Defaults to true when the launching intent has no "isRunning" extra, is passed on to
	 * EditBlacklist, and decides whether onUserLeaveHint restarts SmartScan.
	 */
	Boolean isRunning;
	
	Log log;
	
	/**
	 * True only from editnetworklist until the next onResume.
	 */
	Boolean hankflag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		isRunning = extras.getBoolean("isRunning",true);
		
		String[] elements = getElements();
		Log.i(TAG,"getElements completed");
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, elements);
		setListAdapter(arrayAdapter);

	}

	public String[] getElements() {
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on before reading results; getScanResults returns the last stored scan
		// and does not start a new one.
		wm.setWifiEnabled(true);
		Results = wm.getScanResults();
		
		String[] s;
		if (Results == null || Results.size() <= 0) {
			// can't do Log.i(TAG,Results.size()) if its null!
			Log.i(TAG,"size=0");
			// Only the two command rows exist here, so clicks can only reach positions 0 and 1.
			s = new String[] {"No networks are visible!\n Click here to try again.","Edit existing blacklist"};
			
		} else {
			Log.i(TAG,"size>0");
			// Two command rows come first, then one row per result, e.g. 3 results give 5 rows
			// with result i at row i+2.
			s = new String[Results.size() + 2];
			s[0] = "Rescan wifi networks";
			s[1] = "Edit existing blacklist\nor add to blacklist --v";
			int x = 0;
			for (ScanResult Result : Results) {
				s[x+2] = Result.SSID + " " + Result.BSSID;
				x++;
			}
			return s;
		}
		return s;
	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object o = this.getListAdapter().getItem(position);
		String element = o.toString();

		// blacklist a network when the user clicks on a network name
		if (position == 0) {
			// Relaunching the same intent recreates the activity, so onCreate runs getElements
			// again.
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		} else if (position == 1) {
			editnetworklist();
		} else if ((Results == null) || (Results.isEmpty())) {
			// no scan results, nothing to add
		} else {
			// Undoes the offset of two command rows, e.g. row 4 selects Results.get(2) from the
			// scan captured in getElements.
			if (addnetwork(Results.get(position-2)))
				Toast.makeText(this, element + " added to blacklist!", Toast.LENGTH_LONG).show();
		}
	}

	public boolean addnetwork(ScanResult s) {

		ArrayList<String> ssids = new ArrayList<String>();
		ArrayList<String> bssids = new ArrayList<String>();

		// A missing or unreadable file leaves both lists empty, so the write below starts a new
		// blacklist holding only this network.
		try {
            // Read the saved bssids & ssids from the blacklist file
            ObjectInputStream deserializer = new ObjectInputStream(openFileInput("blacklist"));
            try {
                // bssids is set only after ssids has been read, so a file that ends after the
                // first list leaves both lists empty.
                ArrayList<String> read = (ArrayList<String>) deserializer.readObject();
                ssids = (ArrayList<String>) deserializer.readObject();
                bssids = read;
            } finally {
                deserializer.close();
            }
    		Log.i(TAG,"wifiblacklist, bssids are " + bssids);
		} catch (Exception e) {
    		Log.i(TAG,"wifiblacklist, fileinputstream exception!");
            e.printStackTrace();
		}


		// Existing entries are not checked, so adding the same network twice stores it twice; both
		// lists grow together, so index i names the same network in each.
		ssids.add(s.SSID);
		bssids.add(s.BSSID);


		Log.i(TAG,"wifiblacklist ssids with s is " + ssids.toString());
		Log.i(TAG,"wifiblacklist bssids with s is " + bssids.toString());
		
		try {
            // MODE_PRIVATE replaces the whole file, and the write order must match the read order
            // in the block above.
            ObjectOutput serializer = new ObjectOutputStream(openFileOutput("blacklist", Context.MODE_PRIVATE));
            try {
                serializer.writeObject(bssids); // write bssids first
                serializer.writeObject(ssids);
                serializer.flush();
            } finally {
                serializer.close();
            }
    		Log.i(TAG,"wifiblacklist, fileoutputstream successful");
    		// onListItemClick shows its toast only on this path.
    		return true;
		} catch (Exception e) {
    		Log.i(TAG,"wifiblacklist, fileoutputstream exception!");
		}
		return false;
	}
	public void editnetworklist() {
		Intent editintent = new Intent(this.getBaseContext(),EditBlacklist.class);
		editintent.putExtra("isRunning", isRunning);
		hankflag=true; // so onUserLeaveHint doesn't restart the service or finish this activity
		startActivity(editintent);
	}
	
	@Override
	public void onResume() {
		// Clears the flag on return from EditBlacklist, so a later exit again restarts the service
		// and finishes.
		hankflag=false;
	    super.onResume();
		Log.i(TAG,"WBL onResume");
	}
	@Override
    public void onUserLeaveHint () {

		Log.i(TAG,"WBL onUserLeaveHint");
		// When the flag is false the user is leaving by other means, so this activity is closed
		// rather than left in the back stack.
		if (!hankflag) {
			Log.i(TAG,"WBL onUserLeaveHint1");
			if (isRunning) {
			// Stop and start the service again
				Intent ss = new Intent(this, SmartScan.class);
				stopService(ss);
				startService(ss);
				Log.i(TAG,"WBL onUserLeaveHint3");
			}
			finish(); // this activity
		}
	    super.onUserLeaveHint();
	}
    @Override
    public void onDestroy() {
    	Log.i(TAG,"WBL onDestroy");
    	super.onDestroy();
    }
	

}
