/*
 * Checks the help screen's text and scrolling, and the preference screen's handling of SmartScan,
 * wifi and its clickable rows. Opening Prefs stops SmartScan and switches wifi on. Leaving or
 * destroying Prefs restarts SmartScan only when ActivityManager reported the service as running;
 * serviceRunning from UltraWifiManagerActivityTest fakes that report.
 */
package com.sytavio.UltraWifiManager;

import static com.sytavio.UltraWifiManager.UltraWifiManagerActivityTest.component;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpPrefsTest {
	Application app = RuntimeEnvironment.getApplication();
	WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	ActivityController<Prefs> open() {
		ActivityController<Prefs> prefs = Robolectric.buildActivity(Prefs.class).setup();
		// Idling the main looper runs work the screen posted during setup, so that work has run
		// before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return prefs;
	}

	/** Clicks a row of the preference list, as a tap does. */
	static void click(Prefs prefs, int row) {
		prefs.getListView().performItemClick(null, row, row);
	}

	@Test
	public void helpShowsScrollingText() {
		TextView text = Robolectric.buildActivity(Help.class).setup().get().findViewById(R.id.TextView01);
		assertTrue(text.getText().toString().startsWith("Congratulations on your download"));
		assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
	}

	@Test
	public void openingStopsSmartScanAndLeavingRestartsIt() {
		// Reports SmartScan as running; closingRestartsSmartScanOnlyWhenItRan shows that the
		// restart depends on this.
		UltraWifiManagerActivityTest.serviceRunning(app);
		wm.setWifiEnabled(false);
		ActivityController<Prefs> prefs = open();
		// Both boxes read checked with no stored preferences, so their default is true.
		assertTrue(((CheckBoxPreference) prefs.get().findPreference("notification")).isChecked());
		assertTrue(((CheckBoxPreference) prefs.get().findPreference("scanwhileconnected")).isChecked());
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStoppedService()));
		assertTrue(wm.isWifiEnabled());
		// Opening stops the service without starting it again; the restart waits until the user
		// leaves.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.userLeaving();
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStartedService()));
		assertTrue(prefs.get().isFinishing());
	}

	@Test
	public void closingRestartsSmartScanOnlyWhenItRan() {
		// With no running service reported, a full close starts nothing.
		open().pause().stop().destroy();
		assertNull(shadowOf(app).getNextStartedService());
		UltraWifiManagerActivityTest.serviceRunning(app);
		open().pause().stop().destroy();
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void noticeOpensStoreAddress() {
		Prefs prefs = open().get();
		// Row 3, the notice row, sends a market: URI by default.
		click(prefs, 3);
		assertEquals("market://details?id=com.sytavio.UltraWifiManagerElite",
				shadowOf(prefs).getNextStartedActivity().getDataString());
	}

	@Test
	public void noticeFallsBackToWebWithoutStoreApp() {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.sytavio.UltraWifiManagerElite"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the web address gets a resolving activity, and checkActivities(true) makes
		// Robolectric refuse intents that nothing resolves, so the market: intent fails and Prefs
		// must fall back to the web address.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(app).checkActivities(true);
		Prefs prefs = open().get();
		click(prefs, 3);
		assertEquals(web.getDataString(), shadowOf(prefs).getNextStartedActivity().getDataString());
	}

	@Test
	public void blacklistOpensPickerAndStaysOpen() {
		UltraWifiManagerActivityTest.serviceRunning(app);
		ActivityController<Prefs> prefs = open();
		// Row 2 opens the picker, which gets isRunning true because SmartScan was reported
		// running.
		click(prefs.get(), 2);
		Intent picker = shadowOf(prefs.get()).getNextStartedActivity();
		assertEquals(WifiBlacklist.class.getName(), component(picker));
		assertTrue(picker.getBooleanExtra("isRunning", false));
		prefs.userLeaving();
		// Leaving after starting the picker does not finish Prefs, unlike leaving in
		// openingStopsSmartScanAndLeavingRestartsIt.
		assertFalse(prefs.get().isFinishing());
	}
}
