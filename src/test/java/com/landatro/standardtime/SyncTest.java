/*
 * Runs the app's sync against a local SyncServer, started on a free port before each test, with
 * the sync URL, user name and password set to match it. Server rows stand for another device's
 * records. The tests sync from the sync screen, the home dialog and the scheduled service, then
 * compare row counts on both sides, the status text and the last-sync display. Because sync work
 * runs on background threads, waitFor polls a condition while idling the main looper. Each test's
 * home activity is destroyed and the server stopped afterwards.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import syncserver.SyncServer;

/** Sync against the replacement server on 127.0.0.1, started fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private SyncServer server;
	private ActivityController<HomeActivity> home;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer("ann", "secret");
		// Port 0 lets the server pick a free port, which start returns for use in the URL.
		int nPort = server.start(0);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		Globals.SetAppSetting("STSyncUrl", "http://127.0.0.1:" + nPort);
		Globals.SetAppSetting("STSyncUsername", "ann");
		Globals.SetAppSetting("STSyncPassword", "secret");
	}

	@After
	public void tearDown() {
		home.destroy();
		server.stop();
	}

	@Test
	public void syncScreenSyncsBothWaysThenOnlyChangesAndClearShowsNever() throws Exception {
		// These rows are already on the server, so the first sync has records to fetch as well as
		// to send.
		addOtherDeviceRows();
		// Home > Time makes the sample records; the list menu's Sync opens the sync screen
		home.get().findViewById(R.id.btnHomeTime).performClick();
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class, next()).setup();
		shadowOf(tabs.get()).clickMenuItem(R.id.syncST);
		ActivityController<SyncSTActivity> screen = Robolectric.buildActivity(SyncSTActivity.class, next()).setup();
		SyncSTActivity sync = screen.get();
		// A device that has never synced shows the never text.
		assertEquals(sync.getString(R.string.sync_never), text(sync, R.id.textLastSync));

		String sStatus = syncNow(sync);
		// The first sync fetches the one server client and sends the four sample time logs and
		// three sample expenses.
		assertTrue(sStatus, sStatus.contains("Getting clients: 1 records\n"));
		assertTrue(sStatus, sStatus.contains(sync.getString(R.string.sync_get_quicktasks) + records(1)));
		assertTrue(sStatus, sStatus.contains(sync.getString(R.string.sync_send_timelogs) + records(4)));
		assertTrue(sStatus, sStatus.contains(sync.getString(R.string.sync_send_expenses) + records(3)));
		assertEquals(lastSync(), text(sync, R.id.textLastSync));
		assertTrue(!lastSync().equals(sync.getString(R.string.sync_never)));
		// Both sides now hold the same rows: the device's samples and the other device's
		for (String sTable : new String[] { "clients", "projects", "categories", "accounts", "vehicles", "timelogs", "expenses" })
			assertEquals(sTable, count(sTable), server.getRows(sTable).size());
		// The account and vehicle from the server can be found by name after the sync.
		assertTrue(new AccountSet().getRecordByName("Fuel card") && new VehicleSet().getRecordByName("Van"));
		// The time log shows in the list with its client, project and category; the project task is a quick task
		TimeLogSet log = new TimeLogSet();
		String sRow = "";
		for (RecordItem item : log.getAllRecordListItems())
			if (item.sGuid.equals("t-gutters"))
				sRow = item.sText2 + "|" + item.sText3;
		// For the list row, the client, project and category names are looked up from their ids.
		assertEquals("Acme, Roof, Survey|Fitted gutters", sRow);
		assertTrue(log.getRecord("t-gutters") && log.Duration == 7200);
		ExpenseSet expense = new ExpenseSet();
		assertTrue(expense.getRecord("e-ladder") && expense.dAmount == 45.5 && expense.sAccountId.equals("a-fuel"));
		// The project task from the server is stored as a quick task under its project.
		QuickTaskListItem task = new QuickTaskSet().queryQuickTaskList("p-roof").get(0);
		// An empty value (no subproject) arrives empty, not as the SOAP client's "anyType{}"
		assertEquals("Inspect roof|c-acme|", task.sName + "|" + task.sClientId + "|" + task.sSubProjectId);

		// Edited a second later: the next sync sends that one record and nothing else
		Thread.sleep(1100);
		// Picks a log by its position among the server's rows and edits it on the device.
		String sGuid = server.getRows("timelogs").get(1).get("guid");
		assertTrue(log.getRecord(sGuid));
		log.sNotes = "Edited on the device";
		log.updateRecord();
		sStatus = syncNow(sync);
		assertTrue(sStatus, sStatus.contains(sync.getString(R.string.sync_send_timelogs) + records(1)));
		assertTrue(sStatus, sStatus.contains(sync.getString(R.string.sync_send_expenses) + records(0)));
		assertTrue(sStatus, sStatus.contains(sync.getString(R.string.sync_send_categories) + records(0)));
		// On the server, the desc column carries the log's notes.
		assertEquals("Edited on the device", server.getRows("timelogs").get(1).get("desc"));

		// Clearing resets the last-sync time, so the screen shows never again.
		sync.findViewById(R.id.btnClearSyncTime).performClick();
		assertEquals(sync.getString(R.string.sync_never), text(sync, R.id.textLastSync));
		screen.destroy();
		tabs.destroy();
	}

	@Test
	public void homeSyncOpensDialogThatLogsTheSyncAndClearSyncsAgain() throws Exception {
		addOtherDeviceRows();
		new ClientSet().newRecord("Bakery", "", new Date());
		// Counts Timer threads before the dialog opens, so the test can tell later when its status
		// timer has ended.
		int nTimers = timerThreads();
		home.get().findViewById(R.id.btnHomeSync).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText log = (EditText) dialog.findViewById(R.id.editSyncStatus);
		String sFinished = home.get().getString(R.string.sync_finished);
		// The sync writes its log into the dialog's edit text, and the finished text marks the
		// end.
		waitFor(() -> log.getText().toString().contains(sFinished));
		// Once the log stops changing, the status timer leaves the text and the cursor where the user put them
		log.setSelection(0);
		// Waits through a few status timer ticks, so a rewrite of the text would have moved the
		// cursor.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, log.getSelectionStart());
		String sGetClients = home.get().getString(R.string.sync_get_clients) + records(1);
		assertTrue(log.getText().toString(), log.getText().toString().contains(sGetClients));
		// The device's own client is sent as well, so the server now holds two.
		assertEquals(2, server.getRows("clients").size());
		assertTrue(!lastSync().equals(home.get().getString(R.string.sync_never)));

		// Clear empties the log and syncs again from the start: the server's client comes again
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> log.getText().toString().contains(sFinished));
		String sLog = log.getText().toString();
		// The clients line appears only once, which shows that Clear emptied the log before
		// syncing again.
		assertEquals(sLog, sLog.indexOf(sGetClients), sLog.lastIndexOf(sGetClients));
		// The second run starts from a cleared last-sync time, so it logs never.
		assertTrue(sLog, sLog.contains(home.get().getString(R.string.sync_lastsync) + " " + home.get().getString(R.string.sync_never)));
		// Closing the dialog ends its status timer
		close(dialog);
		// Timer threads end asynchronously, so the count is polled.
		waitFor(() -> timerThreads() <= nTimers);
	}

	@Test
	public void wrongPasswordShowsTheFailureAndExchangesNothing() throws Exception {
		addOtherDeviceRows();
		new ClientSet().newRecord("Bakery", "", new Date());
		// The server was started with a different password, so sign-in fails.
		Globals.SetAppSetting("STSyncPassword", "wrong");
		home.get().findViewById(R.id.btnHomeSync).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView log = (TextView) dialog.findViewById(R.id.editSyncStatus);
		waitFor(() -> log.getText().toString().contains(home.get().getString(R.string.sync_authfailed)));
		// Nothing moved in either direction: the server keeps its one client and the device keeps
		// its one.
		assertEquals(1, server.getRows("clients").size());
		assertEquals(1, count("clients"));
		assertTrue(log.getText().toString(), !log.getText().toString().contains(home.get().getString(R.string.sync_get_clients)));
		close(dialog);
	}

	@Test
	public void missingUserNameOrUrlOpensTheSettingsScreen() {
		// An empty user name, and then an empty URL, each send the user to settings instead of
		// syncing, and no sync dialog opens.
		Globals.SetAppSetting("STSyncUsername", "");
		home.get().findViewById(R.id.btnHomeSync).performClick();
		assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
		Globals.SetAppSetting("STSyncUsername", "ann");
		Globals.SetAppSetting("STSyncUrl", "");
		home.get().findViewById(R.id.btnHomeSync).performClick();
		assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serviceSchedulesCompleteSyncEvery15MinutesWithinSyncHours() throws Exception {
		new ClientSet().newRecord("Bakery", "", new Date());
		// The service's timer is swapped for one that hands over its task instead of waiting
		final List<Object[]> Scheduled = new ArrayList<Object[]>();
		// create() alone starts nothing, so the timer can be replaced before startCommand
		// schedules anything.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
		// The private timer field is replaced by reflection with a daemon Timer that only records
		// each schedule call.
		Field timer = SyncService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		timer.set(service.get(), new Timer(true) {
			@Override
			public void schedule(TimerTask task, long lDelay, long lPeriod) {
				Scheduled.add(new Object[] { task, lDelay, lPeriod });
			}
		});
		service.startCommand(0, 1);
		// Started again, the service keeps its one repeating task
		service.startCommand(0, 2);
		assertEquals(1, Scheduled.size());
		// Both the first delay and the period are 15 minutes in milliseconds.
		assertEquals(15 * 60 * 1000L, Scheduled.get(0)[1]);
		assertEquals(15 * 60 * 1000L, Scheduled.get(0)[2]);

		// The sync hours are local: the task syncs where it is now noon, and not where it is 2 am
		TimeZone zone = TimeZone.getDefault();
		try {
			// At 2 am local time the task runs but syncs nothing, and the one-second wait gives
			// any background sync time to show up.
			setLocalHour(2);
			assertFalse(SyncService.isInSyncSchedule());
			((TimerTask) Scheduled.get(0)[0]).run();
			Thread.sleep(1000);
			assertEquals(0, server.getRows("clients").size());

			setLocalHour(12);
			assertTrue(SyncService.isInSyncSchedule());
			((TimerTask) Scheduled.get(0)[0]).run();
			waitFor(() -> server.getRows("clients").size() == 1 && !lastSync().equals(home.get().getString(R.string.sync_never)));
		} finally {
			// The default time zone is process-wide, so it is restored even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
		service.destroy();
	}

	@Test
	public void aStepThatFailsKeepsTheLastSyncTimeSoTheNextSyncRetries() throws Exception {
		new ClientSet().newRecord("Bakery", "", new Date());
		Sync sync = new Sync();
		// The steps are called one at a time, so the server can be stopped between sign-in and the
		// first exchange.
		sync.startSync();
		assertTrue(sync.setupSync(false) && sync.Authenticate());
		// The connection drops after sign-in
		server.stop();
		sync.GetClients();
		sync.SendClients();
		sync.endSync();
		// The failed step writes an error into the status, and endSync leaves the last-sync time
		// unset.
		assertTrue(sync.sStatus, sync.sStatus.contains("Error: "));
		assertEquals(home.get().getString(R.string.sync_never), lastSync());
	}

	// ----------------------------------------------------------------

	// Another device's records, already on the server
	private void addOtherDeviceRows() {
		// Field names are the server's and differ per table, such as "Company name" for clients
		// and projectuid on expenses.
		server.addRow("clients", row("guid", "c-acme", "Company name", "Acme"));
		server.addRow("projects", row("guid", "p-roof", "name", "Roof", "clientid", "c-acme"));
		server.addRow("categories", row("guid", "k-survey", "Name", "Survey"));
		server.addRow("accounts", row("guid", "a-fuel", "name", "Fuel card", "acttype", "2"));
		server.addRow("vehicles", row("guid", "v-van", "name", "Van"));
		server.addRow("timelogs", row("guid", "t-gutters", "desc", "Fitted gutters", "starttime", "2024-05-02 09:00:00",
			"endtime", "2024-05-02 11:00:00", "duration", "7200", "projectid", "p-roof", "clientid", "c-acme",
			"categoryid", "k-survey", "billable", "1"));
		server.addRow("expenses", row("guid", "e-ladder", "description", "Ladder hire", "startdate", "2024-05-02 12:00:00",
			"amount", "45.5", "projectuid", "p-roof", "clientuid", "c-acme", "accountid", "a-fuel", "billable", "1"));
		server.addRow("projecttasks", row("guid", "q-inspect", "name", "Inspect roof", "clientid", "c-acme",
			"projectid", "p-roof", "categoryid", "k-survey", "billable", "1"));
	}

	/**
	 * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	private static Map<String, String> row(String... Pairs) {
		Map<String, String> Row = new HashMap<String, String>();
		for (int i = 0; i < Pairs.length; i += 2)
			Row.put(Pairs[i], Pairs[i + 1]);
		return Row;
	}

	private static int count(String sTable) {
		// Counts the device's rows in the table directly with SQL.
		Cursor cursor = new UpdateDbSet().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + sTable, null);
		cursor.moveToFirst();
		int nCount = cursor.getInt(0);
		cursor.close();
		return nCount;
	}

	private static String lastSync() {
		// A new Sync reads the stored last-sync time each time, giving the text the screens show.
		return new Sync().getLastSyncDisplayText();
	}

	private static String records(int nRecords) {
		// Formats the count with the same string resource the sync status uses, so the checks
		// follow its wording.
		return String.format(Globals.Context.getString(R.string.sync_records), nRecords);
	}

	private Intent next() {
		return shadowOf(home.get()).getNextStartedActivity();
	}

	private static String text(Activity activity, int nId) {
		return ((TextView) activity.findViewById(nId)).getText().toString();
	}

	// Sync now, then the status once the background sync has finished
	private static String syncNow(SyncSTActivity sync) throws Exception {
		// Clicking starts the sync, and the status holds the finished text once the sync is done.
		sync.findViewById(R.id.syncST).performClick();
		waitFor(() -> text(sync, R.id.editSyncStatus).contains(sync.getString(R.string.sync_finished)));
		return text(sync, R.id.editSyncStatus);
	}

	// The sync runs on a background thread; its results reach the screen through the main looper
	private static void setLocalHour(int nHour) {
		// Gives the offset that makes the local hour nHour. With a GMT hour of 20 and nHour 2, (2
		// - 20) % 24 is -18; adding 24 and taking % 24 gives 6, and 20 + 6 wraps to 2.
		int nOffset = ((nHour - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
		// Offsets over 12 are written as negative, keeping the zone between -11 and +12; for
		// example, 13 becomes GMT-11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", nOffset > 12 ? nOffset - 24 : nOffset)));
	}

	// The Close button, as the user leaves the dialog; ticks already posted run before the next test
	private static void close(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Live java.util.Timer threads, which the dialogs' status timers run on
	static int timerThreads() {
		int nTimers = 0;
		// Counts threads by the "Timer-" name prefix that java.util.Timer gives its threads by
		// default.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				nTimers++;
		return nTimers;
	}

	static void waitFor(Callable<Boolean> Done) throws Exception {
		// Polls up to 400 times, 50 ms apart, so about 20 seconds, and idles the main looper each
		// round so that posted updates reach the views.
		for (int i = 0; i < 400 && !Done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A last idle and check lets a condition met right at the limit pass; otherwise the test
		// fails with "timed out".
		assertTrue("timed out", Done.call());
	}
}
