/*
 * Drives the tab screen under Robolectric the way a user reaches it. Each test starts the home
 * screen, clicks a button, and builds the tab activity from the intent that click started. Helpers
 * then find the list of a pager page by its fragment tag, read row GUIDs and icons, and check the
 * intent of the next started editor. The tests cover opening each tab, keeping tabs and pager in
 * step, the options and context menus, the running timer's icon, and speech commands answered
 * through a faked recognizer result.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	/**
	 * Set by open(). The null checks in tearDown cover a test that fails before open() builds
	 * these.
	 */
	ActivityController<HomeActivity> home;
	ActivityController<MainTabActivity> tabs;
	/**
	 * Holds the tab activity from tabs, so the helpers don't need to call tabs.get() each time.
	 */
	MainTabActivity activity;

	@Before
	public void setUp() {
		// The lists load through AsyncTask; run its background part at once so rows are there on idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		if (tabs != null)
			tabs.destroy();
		if (home != null)
			home.destroy();
	}

	/** Home > Time (R.id.btnHomeTime) or Home > Expenses, then the screen the button started. */
	void open(int nButton) {
		// setup() runs the whole create, start and resume sequence, so the home buttons are laid
		// out and can be clicked.
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(nButton).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
		// Building from the captured intent passes on the extras the home button set, and these
		// decide which tab opens: ViewMode 0 for time and 1 for expenses, as the tests check.
		tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
		activity = tabs.get();
		// Idling runs queued main-looper work, such as posted list loads, before the test reads
		// the lists.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pager fragments are found by the tag a FragmentPagerAdapter gives its pages:
	 * "android:switcher:" plus the pager id and the page index. Page 0 is the time log list and
	 * page 1 the expense list, and the fragment must already have a view.
	 */
	ListView list(int nPage) {
		return (ListView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + nPage).getView().findViewById(android.R.id.list);
	}

	static String guid(ListView lv, int nRow) {
		return ((RecordItem) lv.getItemAtPosition(nRow)).sGuid;
	}

	static int icon(ListView lv, int nRow) {
		// Builds the row afresh through the adapter instead of reading a child view, so the check
		// doesn't depend on which rows are laid out.
		ImageView img = (ImageView) lv.getAdapter().getView(nRow, null, lv).findViewById(R.id.imgRecordType);
		// Compares resource ids, since the shadow remembers which drawable resource the image was
		// created from.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	Intent nextEditor(Class<? extends Activity> cls, String sGuid) {
		// Each call takes one start off the shadow's queue. A null sGuid skips the Guid check, for
		// new records whose id isn't known yet.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		if (sGuid != null)
			assertEquals(sGuid, intent.getStringExtra("Guid"));
		return intent;
	}

	@Test
	public void timeOpensTheTimeLogTabWithTheSamplesAndARowOpensItsEditor() {
		open(R.id.btnHomeTime);
		assertEquals("0", Globals.GetAppSetting("ViewMode"));
		assertEquals(0, activity.mActionBar.getSelectedNavigationIndex());
		assertEquals(0, activity.mPager.getCurrentItem());
		assertEquals(11, new CategorySet().getRecordCount());
		ListView lv = list(0);
		// There are four sample time logs and none is running, so every row shows the plain timer
		// icon.
		assertEquals(4, lv.getCount());
		for (int i = 0; i < 4; i++)
			assertEquals(R.drawable.timer, icon(lv, i));

		// Clicking row 1 must start the time log editor for that row's record, matched by the Guid
		// extra.
		shadowOf(lv).performItemClick(1);
		nextEditor(TimeLogEditActivity.class, guid(lv, 1));
	}

	@Test
	public void expensesOpensTheExpenseTabAndTabsAndPagerFollowEachOther() {
		open(R.id.btnHomeExpenses);
		assertEquals("1", Globals.GetAppSetting("ViewMode"));
		assertEquals(1, activity.mActionBar.getSelectedNavigationIndex());
		assertEquals(1, activity.mPager.getCurrentItem());
		ListView lv = list(1);
		assertEquals(3, lv.getCount());
		// The sample with a distance is the mileage one.
		for (int i = 0; i < 3; i++)
			assertEquals(((RecordItem) lv.getItemAtPosition(i)).sText3.contains("mileage") ? R.drawable.mileage : R.drawable.expense, icon(lv, i));

		shadowOf(lv).performItemClick(2);
		nextEditor(ExpenseEditActivity.class, guid(lv, 2));

		// Selecting a tab moves the pager, and moving the pager selects the tab; both directions
		// are checked.
		activity.mActionBar.selectTab(activity.mActionBar.getTabAt(0));
		assertEquals(0, activity.mPager.getCurrentItem());
		activity.mPager.setCurrentItem(1);
		assertEquals(1, activity.mActionBar.getSelectedNavigationIndex());
	}

	@Test
	public void listMenusOpenEditorsRunTheTimerAndSwitchTheView() {
		open(R.id.btnHomeTime);
		// The new record exists before its editor starts, so the Guid in the intent can already be
		// loaded.
		shadowOf(activity).clickMenuItem(R.id.newTimeLog);
		String sGuid = nextEditor(TimeLogEditActivity.class, null).getStringExtra("Guid");
		assertTrue(new TimeLogSet().getRecord(sGuid));

		shadowOf(activity).clickMenuItem(R.id.newExpense);
		sGuid = nextEditor(ExpenseEditActivity.class, null).getStringExtra("Guid");
		assertTrue(new ExpenseSet().getRecord(sGuid));
		// Making a new expense also moves the pager to the expense page.
		assertEquals(1, activity.mPager.getCurrentItem());

		// Starting the timer switches back to the time log page and opens the editor on the
		// running log.
		shadowOf(activity).clickMenuItem(R.id.startTimer);
		assertEquals(0, activity.mPager.getCurrentItem());
		String sRunning = new TimeLogSet().queryRunningTimeLog();
		nextEditor(TimeLogEditActivity.class, sRunning);
		// Back from the editor: the list is rebuilt on resume.
		tabs.pause().resume();
		idle();
		ListView lv = list(0);
		// Six rows: the four samples, the log from the New item and the running one.
		assertEquals(6, lv.getCount());
		for (int i = 0; i < lv.getCount(); i++)
			assertEquals(guid(lv, i), guid(lv, i).equals(sRunning) ? R.drawable.timer_running : R.drawable.timer, icon(lv, i));

		// Stopping opens the editor again on the same log, which is now stopped.
		shadowOf(activity).clickMenuItem(R.id.stopTimer);
		assertFalse(new TimeLogSet().isRunning());
		nextEditor(TimeLogEditActivity.class, sRunning);

		// Switching the view stores ViewMode as 1 for expenses and 0 for time logs.
		shadowOf(activity).clickMenuItem(R.id.expenseView);
		assertEquals("1", Globals.GetAppSetting("ViewMode"));
		shadowOf(activity).clickMenuItem(R.id.timeLogView);
		assertEquals("0", Globals.GetAppSetting("ViewMode"));
	}

	/** Long-presses a row as the user does and picks the context menu's item nItem. */
	static void contextItem(ListView lv, int nRow, int nItem) {
		// The child index is used as the row index, which holds while the list is scrolled to the
		// top. performLongClick returns true only when the long press was handled.
		assertTrue(lv.getChildAt(nRow).performLongClick());
		// The context menu shows as an alert dialog, so its item is clicked through the latest
		// dialog's shadow.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nItem);
		idle();
	}

	static void answerYes() {
		// Confirms the latest dialog, such as the delete question, then lets the deletion and the
		// list refresh run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void timeLogContextMenuEditsDeletesAndStartsALikeTask() {
		open(R.id.btnHomeTime);
		ListView lv = list(0);
		String sGuid = guid(lv, 0);
		// Item 0 edits the row, item 1 deletes it after a question, and item 2 starts a new
		// running log like it.
		contextItem(lv, 0, 0);
		nextEditor(TimeLogEditActivity.class, sGuid);

		contextItem(lv, 0, 1);
		// The record is still there until the answer, so the question comes before any delete.
		assertTrue(new TimeLogSet().getRecord(sGuid));
		answerYes();
		assertFalse(new TimeLogSet().getRecord(sGuid));
		// The list is looked up again after the delete, because the page may have rebuilt its
		// view.
		lv = list(0);
		assertEquals(3, lv.getCount());

		// Loads the source row's record so its Guid and category can be compared with the new
		// running log.
		TimeLogSet source = new TimeLogSet();
		source.getRecord(guid(lv, 2));
		contextItem(lv, 2, 2);
		TimeLogSet running = new TimeLogSet();
		assertTrue(running.isRunning());
		// The new log gets its own Guid but keeps the category of the row it copies.
		assertNotEquals(source.sGuid, running.sGuid);
		assertEquals(source.sCategoryId, running.sCategoryId);
		nextEditor(TimeLogEditActivity.class, running.sGuid);
	}

	@Test
	public void expenseContextMenuEditsAndDeletes() {
		open(R.id.btnHomeExpenses);
		ListView lv = list(1);
		String sGuid = guid(lv, 1);
		contextItem(lv, 1, 0);
		nextEditor(ExpenseEditActivity.class, sGuid);

		contextItem(lv, 1, 1);
		answerYes();
		assertFalse(new ExpenseSet().getRecord(sGuid));
		// Three sample expenses less the deleted one.
		assertEquals(2, list(1).getCount());
	}

	/** The speak item, then the recognizer's answer. */
	void speak(String sText) {
		shadowOf(activity).clickMenuItem(R.id.menuSpeakCmds);
		// The menu item starts the recognizer for a result. Its request intent is needed to route
		// the faked answer back to the activity.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		// The result list holds the one phrase, as the best match.
		ArrayList<String> results = new ArrayList<String>(Arrays.asList(sText));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
		idle();
	}

	@Test
	public void speechCommandsRunTheTimerAndOpenNewRecords() {
		open(R.id.btnHomeTime);
		shadowOf(activity).clickMenuItem(R.id.menuSpeakCmds);
		// With no recognizer installed, the item shows the no-speech toast.
		assertEquals(activity.getString(R.string.no_speech), ShadowToast.getTextOfLatestToast());

		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.recognizer";
		info.activityInfo.name = "Recognizer";
		// Registering an activity for the recognize action lets the speech item find and start
		// one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);

		speak("start timer");
		assertTrue(new TimeLogSet().isRunning());
		speak("stop timer");
		assertFalse(new TimeLogSet().isRunning());

		// A client is made first, so the name in the phrase can be matched to its id regardless of
		// case.
		String sClientId = new ClientSet().newRecord("Acme Corp", "", new java.util.Date());
		// From the phrase, 12.50 becomes the amount, the client is found by name, and "travel"
		// becomes the Travel category.
		speak("new expense 12.50 for acme corp travel");
		ExpenseSet expense = new ExpenseSet();
		assertTrue(expense.getRecord(nextEditor(ExpenseEditActivity.class, null).getStringExtra("Guid")));
		assertEquals(12.5, expense.dAmount, 0.001);
		assertEquals(sClientId, expense.sClientId);
		assertEquals(new CategorySet().getGuidByName("Travel"), expense.sCategoryId);

		speak("new time log 2 hours research");
		TimeLogSet timeLog = new TimeLogSet();
		assertTrue(timeLog.getRecord(nextEditor(TimeLogEditActivity.class, null).getStringExtra("Guid")));
		// Two hours are stored as 7200 seconds.
		assertEquals(7200, timeLog.Duration);
		assertEquals(new CategorySet().getGuidByName("Research"), timeLog.sCategoryId);

		// A phrase that is not a command brings up the help dialog, which lists the commands.
		speak("what now");
		String sHelp = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(sHelp, sHelp.contains("new expense") && sHelp.contains("start timer"));
	}
}
