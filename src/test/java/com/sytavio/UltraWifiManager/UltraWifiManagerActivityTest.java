/*
 * Tests the main screen: its toggle shows and changes whether SmartScan runs, and its buttons and
 * menu open Prefs and Help or exit. It also holds two helpers used by the other test classes.
 * serviceRunning fakes ActivityManager's list of running services, and component reads an intent's
 * target class name.
 */
package com.sytavio.UltraWifiManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ToggleButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UltraWifiManagerActivityTest {
	Application app = RuntimeEnvironment.getApplication();

	UltraWifiManagerActivity launch() {
		// Each call builds and resumes a new activity.
		return Robolectric.buildActivity(UltraWifiManagerActivity.class).setup().get();
	}

	/** Lists SmartScan among the running services, as ActivityManager reports them. */
	static void serviceRunning(Context context) {
		// Replaces the shadow's service list with this one entry, dropping any earlier list.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context, SmartScan.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
	}

	static String component(Intent intent) {
		// Needs an explicit intent; without a component, getComponent() returns null and this
		// throws NullPointerException.
		return intent.getComponent().getClassName();
	}

	@Test
	public void toggleShowsWhetherSmartScanRuns() {
		// A launch with no service reported shows the toggle off; a fresh launch after
		// serviceRunning shows it on.
		assertFalse(((ToggleButton) launch().findViewById(R.id.toggleButton1)).isChecked());
		serviceRunning(app);
		assertTrue(((ToggleButton) launch().findViewById(R.id.toggleButton1)).isChecked());
	}

	@Test
	public void toggleStartsAndStopsSmartScan() {
		UltraWifiManagerActivity activity = launch();
		// The first click from the unchecked state starts SmartScan, and the second click stops
		// it.
		activity.findViewById(R.id.toggleButton1).performClick();
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStartedService()));
		activity.findViewById(R.id.toggleButton1).performClick();
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStoppedService()));
	}

	@Test
	public void buttonsOpenPreferencesAndHelp() {
		UltraWifiManagerActivity activity = launch();
		activity.findViewById(R.id.preferences).performClick();
		assertEquals(Prefs.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
		activity.findViewById(R.id.helpbutton).performClick();
		assertEquals(Help.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void menuOpensScreensAndExits() {
		UltraWifiManagerActivity activity = launch();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.prefs));
		assertEquals(Prefs.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals(Help.class.getName(), component(shadowOf(activity).getNextStartedActivity()));
		// Exit only finishes the screen and leaves SmartScan alone, while total_shutdown below
		// also stops the service.
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStoppedService());

		activity = launch();
		shadowOf(activity).clickMenuItem(R.id.total_shutdown);
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStoppedService()));
		assertTrue(activity.isFinishing());
	}
}
