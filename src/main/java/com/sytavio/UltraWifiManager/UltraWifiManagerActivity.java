/*
 * Main screen for controlling the SmartScan service: a toggle button starts or stops it, and
 * buttons and menu items open the Prefs and Help screens. On creation the toggle is checked if the
 * service is found among the running services. The menu can also close just this screen or stop
 * the service and close it.
 */
package com.sytavio.UltraWifiManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

// The activity, this is what users will see...
public class UltraWifiManagerActivity extends Activity {
	private ToggleButton toggleButton;
	private Intent serviceIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		serviceIntent = new Intent(this, SmartScan.class);
		toggleButton = (ToggleButton) this.findViewById(R.id.toggleButton1);

		if (isMyServiceRunning()) {
			toggleButton.setChecked(true);
		}
	}

	/**
	 * Reads the toggle's new state: starting the service resets its scan state through
	 * onStartCommand, and unchecking stops it, which cancels its alarms and notification.
	 */
	public void servicetoggle(View view) {
		boolean isChecked = ((ToggleButton) view).isChecked();
		if (isChecked) {
			startService(serviceIntent);
		} else {
			stopService(serviceIntent);
		}
	}

	public void preferences(View view) {
		Intent prefintent = new Intent(UltraWifiManagerActivity.this,
				Prefs.class);
		prefintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(prefintent);
	}

	public void help(View view) {
		Intent helpintent = new Intent(UltraWifiManagerActivity.this, Help.class);
		helpintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(helpintent);
	}

	public void onDestroy() {
		System.out.println("UltraWifiManagerActivity onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	// Handles the options menu items
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent prefintent;
		switch (item.getItemId()) {
		case R.id.exit:
			finish();
			return true;
		case R.id.prefs:
			prefintent = new Intent(UltraWifiManagerActivity.this, Prefs.class);
			prefintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(prefintent);
			return true;
		// Stops the service before finishing, unlike the exit item, which only closes the screen
		// and leaves scanning running.
		case R.id.total_shutdown:
			stopService(serviceIntent);
			finish();
			return true;
		case R.id.help:
			Intent helpintent = new Intent(UltraWifiManagerActivity.this,
					Help.class);
			helpintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(helpintent);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Small helper method which checks if your service is running (to get the
	// current state)
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.sytavio.UltraWifiManager.SmartScan"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
