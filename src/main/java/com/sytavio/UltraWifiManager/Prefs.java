/*
 * Preference screen that pauses SmartScan while it is open and restarts it afterwards if it was
 * running before. onCreate records the service state, stops the service, switches wifi on and
 * starts a scan, then wires two preference clicks: one opens the Elite app's store listing, and
 * the other opens WifiBlacklist. hankflag marks that leave as internal, so onUserLeaveHint neither
 * finishes this screen nor restarts the service.
 */
package com.sytavio.UltraWifiManager;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Prefs extends PreferenceActivity {
	String TAG = "UltraWifiManager";
	Boolean isRunning;
	WifiManager wm;
	Boolean hankflag=false;
	Log log;
	private Intent ss;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
		// Read before the stopService below, so it records whether SmartScan ran when this screen
		// opened.
		this.isRunning = isMyServiceRunning();
		ss = new Intent(this, SmartScan.class);
		stopService(ss);
		wm=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		wm.startScan();
		Preference elite = this.findPreference("notice");
		elite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
		
			try { 
				// Tries the store app's market: URI first; if no activity handles it, the same
				// listing opens as a web page.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sytavio.UltraWifiManagerElite"))); 
			} catch (ActivityNotFoundException anfe) { 
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sytavio.UltraWifiManagerElite"))); 
			}
			return true; 
			}
		}
		);
		Preference blacklist = this.findPreference("blacklist");
		blacklist.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			hankflag=true;
		
		Intent blacklistintent= new Intent(getBaseContext(), WifiBlacklist.class);
		blacklistintent.putExtra("isRunning",isRunning);
		startActivity(blacklistintent);
			  return true; }
		}
		);
	}

	@Override
	public void onResume() {
		hankflag=false;
		Log.i(TAG, "Prefs onResume");
		// Stopped again on each return, since a child screen may have restarted SmartScan when the
		// user left it.
		stopService(ss);
		super.onResume();
	}

	@Override
	public void onUserLeaveHint()
	{
		Log.i(TAG, "Prefs onUserLeaveHint0");
		if(!hankflag){
			Log.i(TAG, "Prefs onUserLeaveHint1");
			if (isRunning) {
			stopService(ss);
			startService(ss);
			Log.i(TAG, "Prefs onUserLeaveHint2");
			}
		finish();
		}
		super.onUserLeaveHint();
	}

	@Override
		public void onDestroy(){
			// Runs on any destruction, including leaving with Back, which does not call
			// onUserLeaveHint.
			if (isRunning) {
				stopService(ss);
				startService(ss);
			}
		super.onDestroy();
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on how many services are returned, and matching is by
		// fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.sytavio.UltraWifiManager.SmartScan".equals(service.service.getClassName())) {
				return true;
				}
		}
		return false;
	}
	
}
