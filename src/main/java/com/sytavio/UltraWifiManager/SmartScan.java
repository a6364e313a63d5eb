/*
 * Runs in the background and switches Wi-Fi on only long enough to scan, keeping it on when a scan
 * finds an access point that was also in the previous accepted scan. A repeating ALARM broadcast
 * alternates between opening a scan window (Wi-Fi on, scan-only lock held, ALARM2 every 10 s) and
 * closing it (Wi-Fi off unless it was on or connected). Scan-result broadcasts compare BSSIDs
 * against a baseline kept at least a minute old. The receiver keeps its state in fields between
 * broadcasts; onStartCommand resets them. onCreate must set up every manager and PendingIntent
 * before it registers the receiver. An ongoing notification shows battery and Wi-Fi-off time, read
 * through reflection.
 */
package com.sytavio.UltraWifiManager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

// The Service, this will be the thing that does all the work
public class SmartScan extends Service {
	// DEFINE VARS
	private static final String TAG = "UltraWifiManager";
	public static final int STATS_SINCE_CHARGED = 0;
	public static final int STATS_SINCE_UNPLUGGED = 3;
	/**
	 * Static and created only in onCreate; every isHeld() call in the receiver and onDestroy
	 * depends on onCreate having run first.
	 */
	private static WifiManager.WifiLock wifilock;
	/**
	 * NewResults is the latest accepted scan and OldResults the one before it; both times come
	 * from elapsedRealtime in milliseconds.
	 */
	List<ScanResult> NewResults = null;
	long NewResultsTime = 0;
	List<ScanResult> OldResults = null;
	long OldResultsTime = 0;
	/**
	 * Stays true until the first non-null, non-empty scan is stored as the baseline.
	 */
	Boolean firstfix = true;
	/**
	 * Flips on each ALARM or ALARM2: false means the next alarm opens a scan window, true means a
	 * window is open and the next alarm closes it.
	 */
	Boolean shut_down_wifi_scan = false;
	/**
	 * Records whether Wi-Fi was already on or connected, so closing a scan window does not turn
	 * off a link the user had.
	 */
	Boolean wifivar = false;
	int UWM = 1;
	/**
	 * 60,000 ms: the minimum age gap between two compared scans.
	 */
	long MIN_LOCATION_UPDATE_TIME = 1000 * 60 * 1;
	float MIN_LOCATION_UPDATE_DISTANCE = 132.0f;
	/**
	 * 120,000 ms is the ALARM period; WIFI_TIMEOUT (10,000 ms) is the ALARM2 period while a scan
	 * window is open.
	 */
	int LOCATION_TIMEOUT = 1000 * 60 * 2;
	int WIFI_TIMEOUT = 1000 * 10;
	private Object mStats_;
	private Object mBatteryInfo_;
	long TIME_HIDDEN;
	private static String BATTERY_STATS = "com.android.internal.os.BatteryStatsImpl";
	private static String M_BATTERY_INFO_CLASS = "com.android.internal.app.IBatteryStats";
	long WifiMS;
	long BatteryMS;
	Notification notification;
	NotificationManager mNotificationManager;
	Intent notificationIntent;
	PendingIntent contentIntent;
	ConnectivityManager cm;
	NetworkInfo mWifi;
	WifiManager wm;
	AlarmManager am;
	Intent alarm_intent;
	PendingIntent alarm;
	Intent alarm2_intent;
	PendingIntent alarm2;
	PowerManager pm;
	SharedPreferences preferences;
	IntentFilter filter;
	private Runnable locationtimeout = new Runnable() {
		public void run() {
		}
	};

	// BROADCAST CATCHER
	BroadcastReceiver wifi_checker = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			Boolean match = false;
			Boolean blacklist_match = false;
			Log.i(TAG, "wifi_checker");

			// CLOSE TO SLEEP IF DEVICE IS CONNECTED TO WIFI
			mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Re-arms ALARM on every broadcast of any action, so the next cycle always starts 2
			// minutes after the latest event.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + LOCATION_TIMEOUT,
					LOCATION_TIMEOUT, alarm);
			// When connected and "scanwhileconnected" is off, the receiver only drops the lock and
			// ALARM2 and returns without updating the notification.
			if (mWifi.isConnected()
					&& !preferences.getBoolean("scanwhileconnected", true)) {
				Log.i(TAG, "wifi_checker, wifi is connected");
				if (SmartScan.wifilock.isHeld()) {
					SmartScan.wifilock.release();
				}
				am.cancel(alarm2);
			} else {
				if (preferences.getBoolean("notification", true)) {
					// COLLECT STATS
					try {
						// elapsedRealtime is in milliseconds, so multiplying by 1000 passes
						// microseconds to the stats methods.
						long uSecNow = SystemClock.elapsedRealtime() * 1000;
						Class miBS = Class.forName(M_BATTERY_INFO_CLASS + "$Stub");
						Method m1 = miBS.getDeclaredMethod("asInterface",
								IBinder.class);
						Class sm = Class.forName("android.os.ServiceManager");
						Method m = sm.getMethod("getService", String.class);
						Object asBinder = m.invoke(sm, "batteryinfo");
						mBatteryInfo_ = m1.invoke(null, asBinder);
						Class m2 = Class.forName(M_BATTERY_INFO_CLASS);
						Method getstats = m2.getMethod("getStatistics");
						byte[] data = (byte[]) getstats.invoke(mBatteryInfo_);
						Parcel parcel = Parcel.obtain();
						parcel.unmarshall(data, 0, data.length);
						parcel.setDataPosition(0);
						Class bc = Class.forName(BATTERY_STATS);
						Object o = bc.getField(
								"CREATOR").getType().getMethod("createFromParcel",
								Parcel.class).invoke(bc.getField("CREATOR").get(null), parcel);
						parcel.recycle();
						mStats_ = o;
						Method getwifitime = bc.getMethod("getWifiOnTime",
								long.class, int.class);
						WifiMS = (Long) getwifitime.invoke(mStats_, uSecNow,
								STATS_SINCE_CHARGED);
						Log.i("NotificationTest", WifiMS + " ");
						Method getbatterytime = bc.getMethod(
								"computeBatteryRealtime", long.class, int.class);
						BatteryMS = (Long) getbatterytime.invoke(mStats_, uSecNow,
								STATS_SINCE_CHARGED);
						Log.i("NotificationTest", BatteryMS + " ");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Both values are microseconds, which MsToHMS expects; the difference is
					// battery time without Wi-Fi.
					notification("On battery for " + MsToHMS(BatteryMS)
							+ ", wifi off " + MsToHMS(BatteryMS - WifiMS));
				} else {
					notification("Ultra Wifi Manager is enabled");
				}

				// MAKE SURE CORRECT ACTION IS BEING USED
				if (i.getAction().equals("com.sytavio.UltraWifiManager.ALARM")
						|| i.getAction().equals(
								"com.sytavio.UltraWifiManager.ALARM2")) {
					// If it's been too long since a fix, manage power
					if (shut_down_wifi_scan) {
						Log.i(TAG, "locationtimeout, shut_down_wifi_scan");
						if (mWifi.isConnected()) {
							wifivar = true;
						}
						// Wi-Fi is left on if it was enabled before the window opened or is
						// connected now.
						if (!wifivar) {
							wm.setWifiEnabled(false);
						}
						if (SmartScan.wifilock.isHeld()) {
							SmartScan.wifilock.release();
						}
						am.cancel(alarm2);
						shut_down_wifi_scan = false;
					} else {
						Log.i(TAG, "locationtimeout, wifiscan");
						wifivar = wm.isWifiEnabled();
						if (!wifivar) {
							wm.setWifiEnabled(true);
						}
						if (!SmartScan.wifilock.isHeld()) {
							SmartScan.wifilock.acquire();
						}
						wm.startScan();
						shut_down_wifi_scan = true;
						wifivar = false;
						// ALARM2 fires every 10 s so the window closes on its next tick unless a
						// BSSID match cancels it first.
						am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
								SystemClock.elapsedRealtime() + WIFI_TIMEOUT,
								WIFI_TIMEOUT, alarm2);
					}
				} else {
					if (i.getAction().equals(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
						Log.i(TAG, "wifi_checker, SCAN_RESULTS_AVAILABLE");
						if (SmartScan.wifilock.isHeld()) {
							SmartScan.wifilock.release();
						}

						if (wm.isWifiEnabled()) {
							Log.i(TAG, "wifi_checker, wifi is enabled too.");

							// The first usable scan becomes the baseline without any comparison; a
							// null or empty result triggers a rescan while the window is open.
							if (firstfix) {
								Log.i(TAG, "wifi_checker, firstfix");
								NewResults = wm.getScanResults();
								NewResultsTime = SystemClock.elapsedRealtime();
								if (NewResults == null) {
									Log.i(TAG, "wifi_checker, firstfix, null result!");
									if (shut_down_wifi_scan) {
										wm.startScan();
									}
									return;
								} else {
									if (NewResults.isEmpty()) {
										Log.i(TAG, "wifi_checker, firstfix, result is empty!");
										if (shut_down_wifi_scan) {
											wm.startScan();
										}
										return;
									} else {
										firstfix = false;
										return;
									}
								}
							} else {
								OldResults = NewResults;
								OldResultsTime = NewResultsTime;

								// get near access points
								NewResults = wm.getScanResults();
								NewResultsTime = SystemClock.elapsedRealtime();
								Log.i(TAG, "wifi_checker, " + NewResults);

								// skip results that are too recent
								if ((NewResultsTime - OldResultsTime) < MIN_LOCATION_UPDATE_TIME) {
									NewResults = OldResults;
									NewResultsTime = OldResultsTime;
									Log.i(TAG, "wifi_checker, result too recent");
									return;
								}
								if (NewResults == null) {
									NewResults = OldResults;
									NewResultsTime = OldResultsTime;
									Log.i(TAG, "wifi_checker, results are null!");
									if (shut_down_wifi_scan) {
										wm.startScan();
									}
									return;
								} else {
									if (NewResults.isEmpty()) {
										NewResults = OldResults;
										NewResultsTime = OldResultsTime;
										Log.i(TAG, "wifi_checker, result is empty!");
										if (shut_down_wifi_scan) {
											wm.startScan();
										}
										return;
									} else {
										// compare new and old results
										for (ScanResult iNew : NewResults) {
											for (ScanResult iOld : OldResults) {
												Log.i(TAG, "wifi_checker, "
														+ iNew.BSSID + " " + iOld.BSSID);
												if (iNew.BSSID.equals(iOld.BSSID)
														&& !blacklist_match) {
													wm.setWifiEnabled(true);
													wifivar = true;
													shut_down_wifi_scan = false;
													match = true;
													// we have ourselves a match!
													Log.i(TAG,
															"wifi_checker, network match found!");
													am.cancel(alarm2);
												}
												if (match || blacklist_match) {
													break;
												}
											}
											if (match) {
												break;
											}
										}
										// With no match and no connection Wi-Fi is turned off
										// here, even while the scan window is still open.
										if (blacklist_match
												|| (!match && !mWifi.isConnected())) {
											wm.setWifiEnabled(false);
											wifivar = false;
											Log.i(TAG,
													"wifi_checker, no network match found.");
										}
									}
								}
							}
						}
					}
					if (SmartScan.wifilock.isHeld()) {
						SmartScan.wifilock.release();
					}
					// While the window is open and Wi-Fi is on, each result broadcast requests
					// another scan, so results keep arriving until ALARM2 closes the window.
					if (shut_down_wifi_scan && wm.isWifiEnabled()
							&& !blacklist_match) {
						wm.startScan();
					}
				}
			}
		}
	};

	// UNUSED
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// INITIALIZATION
	public void onCreate() {
		// DEFINE VARIABLES
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// STARTING NOTIFICATION
		if (preferences.getBoolean("notification", true)) {
			notification("Ultra Wifi Manager is running!");
		} else {
			mNotificationManager.cancel(UWM);
		}

		Log.i(TAG, "start");

		// PendingIntents to cancel alarms
		alarm_intent = new Intent();
		alarm_intent.setAction("com.sytavio.UltraWifiManager.ALARM");
		// Both PendingIntents use request code 0 but different actions, so they stay distinct and
		// can be cancelled separately.
		alarm = PendingIntent.getBroadcast(this, 0, alarm_intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		alarm2_intent = new Intent();
		alarm2_intent.setAction("com.sytavio.UltraWifiManager.ALARM2");
		alarm2 = PendingIntent.getBroadcast(this, 0, alarm2_intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// WifiLock for scanning
		SmartScan.wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY,
				"UltraWifiManagerWifiLock");

		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + LOCATION_TIMEOUT,
				LOCATION_TIMEOUT, alarm);

		// Clears any ALARM2 still set from an earlier run, so a stale tick cannot close a window
		// that was never opened.
		am.cancel(alarm2);

		// SET INTENT FILTERS FOR BROADCASTS
		filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("com.sytavio.UltraWifiManager.WIFI_OFF");
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction("com.sytavio.UltraWifiManager.ALARM");
		filter.addAction("com.sytavio.UltraWifiManager.ALARM2");
		// Registered last, because onReceive uses cm, am, wm, preferences, both alarms and the
		// lock.
		registerReceiver(wifi_checker, filter);

		mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) {
			Log.i(TAG, "Wifi is up");
		} else {
			Log.i(TAG, "Wifi is down");
			// The self-sent WIFI_OFF broadcast reaches the receiver at once, which refreshes the
			// notification and re-arms ALARM.
			Intent i = new Intent();
			i.setAction("com.sytavio.UltraWifiManager.WIFI_OFF");
			sendBroadcast(i);
		}
	}

	// Formats a microsecond duration as H:MM:SS
	public String MsToHMS(long ms) {
		long time = ms / 1000000;
		String ret;
		double hours = Math.floor(time / 3600);
		ret = (int) hours + ":";
		time = (long) (time - (hours * 3600));
		double minutes = Math.floor(time / 60);
		if (minutes < 10) {
			ret = ret + "0" + (int) minutes;
		} else {
			ret = ret + (int) minutes;
		}
		time = (long) (time - (minutes * 60));
		double seconds = Math.floor(time);
		if ((int) seconds < 10) {
			ret = ret + ":0" + (int) seconds;
		} else {
			ret = ret + ":" + (int) seconds;
		}
		return ret;
	}

	/**
	 * Each call builds a new ongoing, non-clearable notification that opens the activity; reusing
	 * id UWM replaces the earlier text instead of adding another entry.
	 */
	public void notification(String text) {
		notificationIntent = new Intent(this, UltraWifiManagerActivity.class);
		notification = new Notification(R.drawable.ic_launcher, "Ultra Wifi Manager", 0);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		CharSequence contentTitle = "Ultra Wifi Manager";
		CharSequence contentText = text;
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			TIME_HIDDEN = -Long.MAX_VALUE;
		} else {
			TIME_HIDDEN = Long.MAX_VALUE;
		}

		notification.when = TIME_HIDDEN;
		notification.icon = R.drawable.onepix;
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(UWM, notification);
	}

	// UNREGISTER AND CANCEL STUFF
	public void onDestroy() {
		Log.i(TAG, "onDestroy called");
		am.cancel(alarm);
		am.cancel(alarm2);
		unregisterReceiver(wifi_checker);
		mNotificationManager.cancel(UWM);
		if (SmartScan.wifilock.isHeld()) {
			SmartScan.wifilock.release();
		}
		super.onDestroy();
	}

	// START MONITORING
	public int onStartCommand(Intent intent, int flags, int startId) {
		// RESET VARIABLES
		firstfix = true;
		Log.i(TAG, "OnStartCommand " + firstfix.toString());
		NewResults = null;
		if (NewResults == null) {
			Log.i(TAG, "OnStartCommand " + "NewResults empty");
		} else {
			Log.i(TAG, "OnStartCommand " + NewResults.toString());
		}
		NewResultsTime = 0;
		Log.i(TAG, "OnStartCommand " + NewResultsTime);
		OldResults = null;
		if (OldResults == null) {
			Log.i(TAG, "OnStartCommand " + "OldResults empty");
		} else {
			Log.i(TAG, "OnStartCommand " + OldResults.toString());
		}
		OldResultsTime = 0;
		Log.i(TAG, "OnStartCommand " + OldResultsTime);
		wifivar = false;
		Log.i(TAG, "OnStartCommand " + wifivar.toString());
		shut_down_wifi_scan = false;
		Log.i(TAG, "OnStartCommand " + shut_down_wifi_scan.toString());
		return START_STICKY;
	}
}
