/*
 * Exercises the export screens reached from Home's Export popup: the Standard Time CSV sent by
 * e-mail or Dropbox, the QuickBooks IIF sent by e-mail, and the settings checks that block an
 * export. setUp stores three time logs and two expenses with fixed starts, and one log and one
 * expense lie in April. Each test first puts the settings its export needs into Globals, then
 * opens the screen. The sent file is read back through the chooser intent's stream URI, and the
 * not exported radio shows which records an export flagged.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	/**
	 * Gives the Dropbox test a fresh folder that JUnit deletes after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<HomeActivity> home;
	/**
	 * Holds whichever export screen openExport built last, so tearDown can destroy it.
	 */
	ActivityController<? extends Activity> export;
	// March 2024 is the chosen range; the April record lies outside it.
	Date inMarch1 = new Date(124, 2, 5, 10, 0), inMarch2 = new Date(124, 2, 20, 9, 0), inApril = new Date(124, 3, 2, 8, 0);

	@Before
	public void setUp() {
		// A device has its storage mounted; Robolectric reports it removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// DlgDropbox uploads on an AsyncTask: run it at once on the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		addTimeLog("Alpha", inMarch1);
		addTimeLog("Beta", inMarch2);
		addTimeLog("Gamma", inApril);
		ExpenseSet expense = new ExpenseSet();
		expense.Start = inMarch1;
		// The Start set just before decides which month the expense falls in.
		expense.newRecord("Lunch", 12.5, 0, "");
		expense = new ExpenseSet();
		expense.Start = inApril;
		expense.newRecord("Taxi", 30, 0, "");
	}

	@After
	public void tearDown() {
		// Only the last export screen is destroyed here, so a test that opens two must destroy the
		// first itself; the folder property is cleared so it cannot reach later tests.
		if (export != null) export.destroy();
		home.destroy();
		System.clearProperty("dropbox.folder");
	}

	/**
	 * Each log gets 1.5 as its second argument, which the QuickBooks line shows as 1.50.
	 */
	void addTimeLog(String sNotes, Date start) {
		TimeLogSet timeLog = new TimeLogSet();
		timeLog.Start = start;
		timeLog.newRecord(sNotes, 1.5, "");
	}

	/** Home > Export, then the popup item with this title, as the user clicks it. */
	<T extends Activity> T openExport(int nTitle, Class<T> cls) {
		home.get().findViewById(R.id.btnHomeExport).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		String sTitle = home.get().getString(nTitle);
		// The item whose title matches is clicked through the popup's own listener, as a tap would
		// be; if none matches, nothing is started and the lines below fail.
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getTitle().toString().equals(sTitle)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() carries the screen through create, start and resume, so its fields and counts
		// are ready when it returns.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		export = controller;
		return controller.get();
	}

	/** Types March 2024 into the date fields, as the date dialog would. */
	void chooseMarch(ExportSTActivity st) {
		// Setting the text alone is enough for the screen's counts to follow, as the first test's
		// count check shows.
		st.editExportStart.setText(Globals.DateShortFormat(new Date(124, 2, 1)));
		st.editExportEnd.setText(Globals.DateShortFormat(new Date(124, 2, 31)));
	}

	/** Takes the e-mail intent out of the started chooser, checks its fields and returns the attached file's lines. */
	String[] sentLines(Activity activity, String sTo, int nSubject) throws Exception {
		// The send goes through a chooser wrapping an ACTION_SEND intent; the file arrives as
		// EXTRA_STREAM and the body must name it by its last path segment.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { sTo }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(activity.getString(nSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String sBody = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(sBody, sBody.contains(uri.getLastPathSegment()));
		// Lines are split on CRLF, so a file using other line ends would come back as one line and
		// fail the counts.
		return new String(Files.readAllBytes(new File(uri.getPath()).toPath())).split("\r\n");
	}

	@Test
	public void stExportSendsCsvOfTheRangeByEmailAndSetsTheFlags() throws Exception {
		// Without both settings the click shows a toast and opens Settings instead of sending, as
		// the settings test shows.
		Globals.SetAppSetting("STUsername", "pat");
		Globals.SetAppSetting("STExportEmail", "office@example.com");
		ExportSTActivity st = openExport(R.string.menuExportStandardTime, ExportSTActivity.class);
		chooseMarch(st);
		// Alpha and Beta fall in the range; Gamma, from April, does not.
		assertEquals("2", st.txtExportTimeNum.getText().toString());

		st.btnExportTime.performClick();
		String[] sLines = sentLines(st, "office@example.com", R.string.subjectExportTimeLogs);
		// A header plus one line per March log gives 3 lines.
		assertEquals(3, sLines.length);
		assertTrue(sLines[0], sLines[0].startsWith("Start,Stop,Actual work,Notes"));
		assertTrue(sLines[1], sLines[1].contains(",Alpha,"));
		assertTrue(sLines[2], sLines[2].contains(",Beta,"));

		st.btnExportExpenses.performClick();
		sLines = sentLines(st, "office@example.com", R.string.subjectExportExpenses);
		// A header plus the March lunch; the April taxi is left out.
		assertEquals(2, sLines.length);
		assertTrue(sLines[1], sLines[1].contains(",Lunch,"));

		// Only the exported records are flagged: "not exported" now finds the April ones alone.
		st.radioNotExported.performClick();
		assertEquals("1", st.txtExportTimeNum.getText().toString());
		assertEquals("1", st.txtExportExpenseNum.getText().toString());
	}

	@Test
	public void withNoDatesStoredTheRangeIsThisMonthForTheCountTheFileAndTheFlags() throws Exception {
		Globals.SetAppSetting("STUsername", "pat");
		Globals.SetAppSetting("STExportEmail", "office@example.com");
		// The first and the last day of this month: one of them is not today
		addTimeLog("Delta", Globals.AddHours(Globals.DateThisMonth(), 10));
		addTimeLog("Omega", Globals.AddHours(Globals.DateThisMonthEnd(), 10));
		// No dates are typed here, so the screen's default range must be the one that counts these
		// two logs.
		ExportSTActivity st = openExport(R.string.menuExportStandardTime, ExportSTActivity.class);
		assertEquals("2", st.txtExportTimeNum.getText().toString());

		st.btnExportTime.performClick();
		String[] sLines = sentLines(st, "office@example.com", R.string.subjectExportTimeLogs);
		assertEquals(3, sLines.length);
		// The test does not fix the order of the two lines, so both are searched together.
		assertTrue(sLines[1] + sLines[2], (sLines[1] + sLines[2]).contains(",Delta,") && (sLines[1] + sLines[2]).contains(",Omega,"));
		st.radioNotExported.performClick();
		// Not exported ignores the range; with Delta and Omega flagged, the three setUp logs
		// remain.
		assertEquals("3", st.txtExportTimeNum.getText().toString());
	}

	@Test
	public void qbExportWritesIifWithTheCompanySettings() throws Exception {
		Globals.SetAppSetting("QBExportEmail", "books@example.com");
		Globals.SetAppSetting("QBEmployee", "Pat Doe");
		Globals.SetAppSetting("QBCompanyName", "Acme");
		Globals.SetAppSetting("QBCompanyNum", "4711");
		ExportQBActivity qb = openExport(R.string.menuExportQuickBooks, ExportQBActivity.class);
		qb.editExportStart.setText(Globals.DateShortFormat(new Date(124, 2, 1)));
		qb.editExportEnd.setText(Globals.DateShortFormat(new Date(124, 2, 31)));

		qb.btnExportTime.performClick();
		String[] sLines = sentLines(qb, "books@example.com", R.string.subjectExportQBTime);
		assertEquals("TIMERHDR\t100\t0\tAcme\tN\tY\t4711", sLines[1]);
		assertEquals(6, sLines.length);
		// The pattern pins the log's fields: the employee from the settings, the value 1.5 as 1.50
		// and the notes Alpha, with only the field after TIMEACT left free.
		assertTrue(sLines[4], sLines[4].matches("TIMEACT\t[^\t]*\t\tPat Doe\t\t\t1.50\t\tAlpha\tN\t1"));
		assertTrue(sLines[5], sLines[5].contains("\tBeta\t"));

		// "Not exported" goes by the QuickBooks flag: an export to Standard Time of every record
		// leaves the April one for QuickBooks.
		new TimeLogSet().SetSTExportedFlag(false, false, true, new Date(), new Date());
		// With the radio on, only the April log is sent, so a single record line follows the same
		// four leading lines.
		qb.radioNotExported.performClick();
		qb.btnExportTime.performClick();
		sLines = sentLines(qb, "books@example.com", R.string.subjectExportQBTime);
		assertEquals(5, sLines.length);
		assertTrue(sLines[4], sLines[4].contains("\tGamma\t"));
	}

	@Test
	public void dropboxSignsInOnceAndUploadsTheFile() throws Exception {
		// Sends the Dropbox upload to a temporary folder, where the sent file is compared byte for
		// byte with the exported one.
		File folder = tmp.newFolder();
		System.setProperty("dropbox.folder", folder.getPath());
		// Timer threads are counted first, so the end can wait until the sends' timers are gone.
		int nTimers = SyncTest.timerThreads();
		Globals.SetAppSetting("STUsername", "pat");
		Globals.SetAppSetting("STExportEmail", "office@example.com");
		ExportSTActivity st = openExport(R.string.menuExportStandardTime, ExportSTActivity.class);
		// This test takes position 1 of the export method spinner as the Dropbox choice.
		st.spinExportMethod.setSelection(1);

		// No token yet: the click signs in, and the screen's onResume after sign-in sends the file.
		st.btnExportTime.performClick();
		// pause then resume replays the return from sign-in, which is when the held upload is
		// sent.
		export.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Sign-in stores an access token in the app settings.
		String sToken = Globals.GetAppSetting("DropboxAccessToken");
		assertFalse(sToken.isEmpty());
		assertEquals("Successfully sent", ShadowToast.getTextOfLatestToast());
		File sent = new File(folder, st.ExportFile.getName());
		assertArrayEquals(Files.readAllBytes(st.ExportFile.toPath()), Files.readAllBytes(sent.toPath()));

		// A later export reuses the stored token and sends at once.
		st.btnExportExpenses.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		sent = new File(folder, st.ExportFile.getName());
		assertTrue(sent.getName(), sent.getName().startsWith("Expenses"));
		assertArrayEquals(Files.readAllBytes(st.ExportFile.toPath()), Files.readAllBytes(sent.toPath()));
		assertEquals(sToken, Globals.GetAppSetting("DropboxAccessToken"));
		// No sign-in screen is started the second time.
		assertEquals(null, shadowOf(st).getNextStartedActivity());
		// Each send's status timer ends with its upload
		SyncTest.waitFor(() -> SyncTest.timerThreads() <= nTimers);
	}

	@Test
	public void missingSettingsShowTheirToastAndOpenSettings() {
		ExportSTActivity st = openExport(R.string.menuExportStandardTime, ExportSTActivity.class);
		// The checks run in order, the username first and the export e-mail next; each failure
		// shows its own toast and starts Settings.
		st.btnExportTime.performClick();
		assertSettingsOpened(st, R.string.errorNoSTUsername);
		Globals.SetAppSetting("STUsername", "pat");
		st.btnExportTime.performClick();
		assertSettingsOpened(st, R.string.errorNoExportEmail);
		// Destroyed here because openExport below replaces the export field that tearDown
		// destroys.
		export.destroy();

		Globals.SetAppSetting("QBExportEmail", "books@example.com");
		Globals.SetAppSetting("QBEmployee", "Pat Doe");
		Globals.SetAppSetting("QBCompanyName", "Acme");
		ExportQBActivity qb = openExport(R.string.menuExportQuickBooks, ExportQBActivity.class);
		// The company number is the only QuickBooks setting left out, so its error is the one
		// shown.
		qb.btnExportTime.performClick();
		assertSettingsOpened(qb, R.string.errorNoQBCompanyNum);
	}

	/**
	 * Checks the latest toast's text and that the screen's next started activity is Settings.
	 */
	void assertSettingsOpened(Activity activity, int nToast) {
		assertEquals(activity.getString(nToast), ShadowToast.getTextOfLatestToast());
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
