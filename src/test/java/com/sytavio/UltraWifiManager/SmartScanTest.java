/*
 * Runs the SmartScan service under Robolectric and drives it with two alarm actions, scan-result
 * broadcasts and faked wifi connectivity. ALARM repeats every 120000 ms and opens a scan window
 * that turns wifi on and holds one wifi lock. ALARM2 closes the window, turning wifi off unless
 * wifi is connected. Scan results are compared with an earlier baseline: in these tests a shared
 * BSSID 61 s later keeps wifi on, while none shared turns it off. Helpers idle the main looper
 * after each broadcast so receivers have run before assertions.
 */
package com.sytavio.UltraWifiManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SmartScanTest {
	static final String ALARM = "com.sytavio.UltraWifiManager.ALARM";
	static final String ALARM2 = "com.sytavio.UltraWifiManager.ALARM2";
	Application app = RuntimeEnvironment.getApplication();
	WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	void connected(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Fakes the TYPE_WIFI network info as connected or disconnected; subtype 0 and "available"
		// stay fixed.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	void setPref(String key, boolean value) {
		// commit() writes synchronously, so the value is stored before start() creates the
		// service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	ServiceController<SmartScan> start() {
		// Flags 0 and start id 1; startCommandResetsTheBaseline later sends id 2.
		return Robolectric.buildService(SmartScan.class).create().startCommand(0, 1);
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so idling it runs the service's receivers
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers scan results after the clock moves on by the given seconds; null delivers null. */
	void scan(int seconds, String... bssids) {
		// Advancing the clock first sets how old the previous result set is, for example 61 s
		// against 30 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		List<ScanResult> results = null;
		// With no bssids the service gets an empty list; with a null array it gets null.
		if (bssids != null) {
			results = new ArrayList<ScanResult>();
			for (String bssid : bssids) {
				ScanResult r = new ScanResult();
				r.SSID = "net";
				r.BSSID = bssid;
				results.add(r);
			}
		}
		shadowOf(wm).setScanResults(results);
		send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	}

	ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Matches alarms by the action of the intent saved in the PendingIntent; null means no
			// alarm with that action is scheduled.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	String notificationText() {
		// Looks up notification id 1; null means nothing is posted under that id.
		Notification n = shadowOf(nm).getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void createSetsUpAndDestroyCleansUp() {
		connected(true);
		ServiceController<SmartScan> service = start();
		assertEquals("Ultra Wifi Manager is running!", notificationText());
		assertEquals(120000, alarm(ALARM).interval);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ALARM2)));

		service.destroy();
		// Destroy must cancel every alarm, unregister the ALARM receiver and remove the
		// notification.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ALARM)));
		assertNull(notificationText());
	}

	@Test
	public void wifiDownAtStartBroadcastsWifiOffAndShowsStats() {
		connected(false);
		start();
		// With wifi down at start, the first broadcast is WIFI_OFF and the notification shows
		// battery and wifi-off times, both zero here.
		assertEquals("com.sytavio.UltraWifiManager.WIFI_OFF", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("On battery for 0:00:00, wifi off 0:00:00", notificationText());
	}

	@Test
	public void notificationOffShowsEnabledText() {
		// With the notification preference off, nothing is posted at start, yet the first ALARM
		// posts the "enabled" text.
		setPref("notification", false);
		connected(true);
		start();
		assertNull(notificationText());
		send(ALARM);
		assertEquals("Ultra Wifi Manager is enabled", notificationText());
	}

	@Test
	public void alarmsOpenThenCloseAScanWindow() {
		connected(false);
		start();
		wm.setWifiEnabled(false);
		send(ALARM);
		assertTrue(wm.isWifiEnabled());
		assertEquals(1, shadowOf(wm).getActiveLockCount());
		// The window is closed by ALARM2, scheduled at a 10000 ms interval.
		assertEquals(10000, alarm(ALARM2).interval);

		send(ALARM2);
		assertFalse(wm.isWifiEnabled());
		assertEquals(0, shadowOf(wm).getActiveLockCount());
		assertNull(alarm(ALARM2));
	}

	@Test
	public void closingWindowKeepsWifiOnWhenConnected() {
		connected(false);
		start();
		send(ALARM);
		connected(true);
		// A later ALARM while connected leaves wifi on and no ALARM2 scheduled.
		send(ALARM);
		assertTrue(wm.isWifiEnabled());
		assertNull(alarm(ALARM2));
	}

	@Test
	public void sharedBssidKeepsWifiOnAndEndsWindow() {
		connected(false);
		start();
		send(ALARM);
		// The baseline is {aa, bb}; 61 s later {bb, cc} shares bb, so wifi stays on and ALARM2 is
		// cancelled.
		scan(0, "aa", "bb");
		scan(61, "bb", "cc");
		assertTrue(wm.isWifiEnabled());
		assertNull(alarm(ALARM2));
	}

	@Test
	public void noSharedBssidTurnsWifiOffUnlessConnected() {
		connected(false);
		start();
		scan(0, "aa");
		// {aa} and then {cc} 61 s later share nothing, so wifi goes off; the same check while
		// connected keeps it on.
		scan(61, "cc");
		assertFalse(wm.isWifiEnabled());

		wm.setWifiEnabled(true);
		connected(true);
		scan(61, "dd");
		assertTrue(wm.isWifiEnabled());
	}

	@Test
	public void recentNullAndEmptyResultsKeepTheBaseline() {
		connected(false);
		start();
		// The empty list is ignored and "aa" becomes the baseline. "cc" only 30 s later, the null
		// set and the later empty set leave it alone, so "aa" 61 s on still matches. "cc" 61 s
		// after that shares nothing, and wifi goes off.
		scan(0);
		scan(0, "aa");
		scan(30, "cc");
		// The cast passes a null array rather than an array holding one null.
		scan(31, (String[]) null);
		scan(61);
		assertTrue(wm.isWifiEnabled());
		scan(61, "aa");
		assertTrue(wm.isWifiEnabled());
		scan(61, "cc");
		assertFalse(wm.isWifiEnabled());
	}

	@Test
	public void startCommandResetsTheBaseline() {
		connected(false);
		ServiceController<SmartScan> service = start();
		scan(0, "aa");
		// A new start command drops the "aa" baseline, so "cc" has nothing to be compared with and
		// wifi stays on.
		service.startCommand(0, 2);
		scan(61, "cc");
		assertTrue(wm.isWifiEnabled());
	}

	@Test
	public void dormantWhileConnectedWithoutScanWhileConnected() {
		// With scanwhileconnected off while connected, ALARM neither enables wifi nor schedules
		// ALARM2, and the notification keeps its running text.
		setPref("scanwhileconnected", false);
		connected(true);
		start();
		wm.setWifiEnabled(false);
		send(ALARM);
		assertFalse(wm.isWifiEnabled());
		assertNull(alarm(ALARM2));
		assertEquals("Ultra Wifi Manager is running!", notificationText());
	}

	@Test
	public void msToHmsFormatsMicroseconds() {
		SmartScan s = new SmartScan();
		// The argument is in microseconds: 3725000000 / 1000000 = 3725 s = 1 h 2 min 5 s. Minutes
		// and seconds are zero-padded, but the hour is not.
		assertEquals("1:02:05", s.MsToHMS(3725000000L));
		assertEquals("10:10:10", s.MsToHMS(36610000000L));
	}
}
