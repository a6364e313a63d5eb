/*
 * Drives the blacklist picker and editor screens under Robolectric. It feeds fake scan results
 * into the shadow WifiManager and reads and writes the private "blacklist" file directly to check
 * what the screens store. Helpers open a screen with an "isRunning" extra, read its list rows as
 * strings and tap rows by position. The file helpers use the app's two-object format, so a test
 * can seed the file before a screen opens and inspect it after a tap.
 */
package com.sytavio.UltraWifiManager;

import static com.sytavio.UltraWifiManager.UltraWifiManagerActivityTest.component;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListAdapter;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {
	Application app = RuntimeEnvironment.getApplication();

	<T extends Activity> ActivityController<T> open(Class<T> screen, boolean isRunning) {
		Intent intent = new Intent(app, screen).putExtra("isRunning", isRunning);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/**
	 * Rows are compared through each adapter item's toString(), including any embedded newlines.
	 */
	static List<String> rows(ListActivity screen) {
		ListAdapter adapter = screen.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getItem(i).toString());
		}
		return rows;
	}

	static void tap(ListActivity screen, int row) {
		// Passes a null view and uses the row index as both position and id.
		screen.getListView().performItemClick(null, row, row);
	}

	/**
	 * Arguments come in SSID, BSSID pairs; an odd count throws ArrayIndexOutOfBoundsException, and
	 * no arguments installs an empty result list.
	 */
	void networks(String... ssidBssid) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < ssidBssid.length; i += 2) {
			ScanResult r = new ScanResult();
			r.SSID = ssidBssid[i];
			r.BSSID = ssidBssid[i + 1];
			results.add(r);
		}
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
	}

	/** The blacklist file as the app stores it: bssids, then ssids. */
	List<Object> stored() throws Exception {
		ObjectInputStream in = new ObjectInputStream(app.openFileInput("blacklist"));
		// The two reads match store()'s two writes; a file holding only one object makes the
		// second read throw.
		List<Object> lists = Arrays.asList(in.readObject(), in.readObject());
		in.close();
		return lists;
	}

	void store(List<String> bssids, List<String> ssids) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, so any earlier file is overwritten rather than appended
		// to.
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("blacklist", 0));
		out.writeObject(new ArrayList<String>(bssids));
		out.writeObject(new ArrayList<String>(ssids));
		out.close();
	}

	@Test
	public void pickerListsNetworksAndAppendsTappedOnes() throws Exception {
		networks("home", "00:01", "cafe", "00:02");
		WifiBlacklist picker = open(WifiBlacklist.class, true).get();
		// The rescan and edit rows come first, so scanned network i sits at row i + 2.
		assertEquals(Arrays.asList("Rescan wifi networks", "Edit existing blacklist\nor add to blacklist --v",
				"home 00:01", "cafe 00:02"), rows(picker));
		// Tapping "cafe" (row 3) before "home" (row 2) checks that entries are appended in tap
		// order, with the BSSID and SSID lists index-aligned.
		tap(picker, 3);
		tap(picker, 2);
		assertEquals(Arrays.asList(Arrays.asList("00:02", "00:01"), Arrays.asList("cafe", "home")), stored());
	}

	@Test
	public void pickerWithoutNetworksShowsMessage() {
		networks();
		WifiBlacklist picker = open(WifiBlacklist.class, true).get();
		// With no networks, the first row becomes a retry message and the edit row loses its "add
		// to blacklist" suffix.
		assertEquals(Arrays.asList("No networks are visible!\n Click here to try again.", "Edit existing blacklist"), rows(picker));
	}

	@Test
	public void pickerRescansAndOpensEditor() {
		networks("home", "00:01");
		// Opened with isRunning false to check that the flag reaches the editor unchanged.
		WifiBlacklist picker = open(WifiBlacklist.class, false).get();
		tap(picker, 1);
		Intent edit = shadowOf(picker).getNextStartedActivity();
		assertEquals(EditBlacklist.class.getName(), component(edit));
		assertFalse(edit.getBooleanExtra("isRunning", true));
		// Row 0 rescans by finishing this picker and starting a new one.
		tap(picker, 0);
		assertTrue(picker.isFinishing());
		assertEquals(WifiBlacklist.class.getName(), component(shadowOf(picker).getNextStartedActivity()));
	}

	@Test
	public void editorRemovesTappedEntryAndRelaunches() throws Exception {
		store(Arrays.asList("00:01", "00:02"), Arrays.asList("home", "cafe"));
		EditBlacklist editor = open(EditBlacklist.class, true).get();
		// Row 0 is the clear action, so blacklist entry i appears at row i + 1.
		assertEquals(Arrays.asList("Clear the blacklist\n\nor remove from blacklist --v", "home 00:01", "cafe 00:02"), rows(editor));
		// Row 2 is "cafe 00:02"; index 1 must leave both lists, then the editor finishes and
		// starts itself again.
		tap(editor, 2);
		assertEquals(Arrays.asList(Arrays.asList("00:01"), Arrays.asList("home")), stored());
		assertTrue(editor.isFinishing());
		assertEquals(EditBlacklist.class.getName(), component(shadowOf(editor).getNextStartedActivity()));
	}

	@Test
	public void editorClearsAllAndShowsEmptyMessage() throws Exception {
		assertEquals(Arrays.asList("The blacklist is empty."), rows(open(EditBlacklist.class, true).get()));
		store(Arrays.asList("00:01", "00:02"), Arrays.asList("home", "cafe"));
		// Row 0 leaves both stored lists empty, and the file still exists.
		tap(open(EditBlacklist.class, true).get(), 0);
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList()), stored());
	}

	@Test
	public void truncatedFileKeepsListsParallel() throws Exception {
		// Writes only the BSSID list, like a file cut short after its first object.
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("blacklist", 0));
		out.writeObject(new ArrayList<String>(Arrays.asList("00:01")));
		out.close();
		assertEquals(Arrays.asList("The blacklist is empty."), rows(open(EditBlacklist.class, true).get()));
		networks("cafe", "00:02");
		// After tapping "cafe 00:02", the stray "00:01" is gone and both lists hold one entry
		// each.
		tap(open(WifiBlacklist.class, true).get(), 2);
		assertEquals(Arrays.asList(Arrays.asList("00:02"), Arrays.asList("cafe")), stored());
	}

	@Test
	public void leavingRestartsSmartScanOnlyWhenItRan() {
		ActivityController<WifiBlacklist> picker = open(WifiBlacklist.class, true);
		picker.userLeaving();
		assertEquals(SmartScan.class.getName(), component(shadowOf(app).getNextStartedService()));
		assertTrue(picker.get().isFinishing());

		ActivityController<EditBlacklist> editor = open(EditBlacklist.class, false);
		editor.userLeaving();
		// With isRunning false, leaving starts no service but still finishes the screen.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(editor.get().isFinishing());
	}
}
