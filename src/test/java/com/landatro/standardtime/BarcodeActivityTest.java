package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {

	static final String SCAN = "com.google.zxing.client.android.SCAN";
	ActivityController<HomeActivity> home;

	@Before
	public void setUp() {
		// Starting an activity that nothing answers fails, as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		HomeActivity.bStartServices = false;
		home = Robolectric.buildActivity(HomeActivity.class).setup();
	}

	ActivityController<BarcodeActivity> open() {
		home.get().findViewById(R.id.btnHomeBarcode).performClick();
		return Robolectric.buildActivity(BarcodeActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
	}

	/** Scan, and let the scanner answer with sText. */
	static void scan(BarcodeActivity a, String sText) {
		a.findViewById(R.id.btnBarcodeScan).performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		assertEquals(SCAN, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", sText));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int nId) {
		return ((TextView) a.findViewById(nId)).getText().toString();
	}

	/** The device's scanner app. */
	void addScanner() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(home.get().getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(home.get().getPackageManager()).addIntentFilterForActivity(scanner, filter);
	}

	@Test
	public void scansChooseClientProjectCategoryOrQuickTaskAndStartOrStopTheTimer() {
		// The device's scanner app and its notification sound.
		addScanner();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home.get(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String sClient = new ClientSet().newRecord("Acme Corp", "", new Date());
		String sProject = new ProjectSet().newRecord("Build", "", new Date(), "");
		String sCategory = new CategorySet().newRecord("Design", "", new Date());
		QuickTaskSet qts = new QuickTaskSet();
		qts.newRecord("");
		qts.setValue("name", "Inspection");
		qts.setValue("projectid", sProject);
		qts.setValue("projecttaskid", "task-7");
		qts.setValue("billable", "0");
		qts.updateRecord();
		qts.close();

		ActivityController<BarcodeActivity> c = open();
		BarcodeActivity a = c.get();
		scan(a, "Acme Corp");
		scan(a, "build");
		assertEquals("Acme Corp", text(a, R.id.txtBarcodeClient));
		assertEquals("Build", text(a, R.id.txtBarcodeProject));
		assertFalse(Globals.isTimerRunning());

		// Project and category make a full choice: the timer starts and the choice is cleared.
		scan(a, "Design");
		TimeLogSet running = new TimeLogSet();
		assertTrue(running.isRunning());
		assertEquals(sClient + sProject + sCategory, running.sClientId + running.sProjectId + running.sCategoryId);
		assertEquals(a.getString(R.string.statusRunning) + "\nClient Acme Corp\nProject Build\nCategory Design", text(a, R.id.txtBarcodeResults));
		assertEquals(a.getString(R.string.txtBarcodeProject), text(a, R.id.txtBarcodeProject));
		assertEquals(1, players.size());

		scan(a, "STOP");
		assertFalse(Globals.isTimerRunning());
		assertEquals(a.getString(R.string.txtBarcodeResults) + "\n" + a.getString(R.string.statusNotRunning), text(a, R.id.txtBarcodeResults));
		assertEquals(2, players.size());

		// A quick task alone starts a timer with its own values.
		scan(a, "Inspection");
		running = new TimeLogSet();
		assertTrue(running.isRunning());
		assertEquals("Inspection", running.sNotes);
		assertEquals("task-7", running.sProjectTaskId);
		assertFalse(running.bBillable);
		assertEquals(3, players.size());
		// Each sound's player is released once it has played
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, player.getState());

		a.findViewById(R.id.btnBarcodeStop).performClick();
		assertFalse(Globals.isTimerRunning());
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void withoutANotificationSoundScansStillStartAndStopTheTimer() {
		addScanner();
		new ProjectSet().newRecord("Build", "", new Date(), "");
		new CategorySet().newRecord("Design", "", new Date());
		ActivityController<BarcodeActivity> c = open();
		scan(c.get(), "Build");
		scan(c.get(), "Design");
		assertTrue(Globals.isTimerRunning());
		scan(c.get(), "STOP");
		assertFalse(Globals.isTimerRunning());
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void withoutAScannerTheScanButtonSaysSo() {
		ActivityController<BarcodeActivity> c = open();
		c.get().findViewById(R.id.btnBarcodeScan).performClick();
		String sMsg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(sMsg, sMsg.startsWith(c.get().getString(R.string.errBarcode)));
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
