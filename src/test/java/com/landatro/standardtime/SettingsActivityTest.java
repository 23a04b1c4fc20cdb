/*
 * Tests the settings screen opened from the home screen's settings button. Typed values are stored
 * as app settings straight away, shown again when the screen reopens, and accepted by the sync
 * code. A reflective helper counts open SQLite databases to check that writing and reading a
 * setting leaves none open. The rounding dialog is driven through its spinner, minutes field and
 * radio buttons: OK stores and applies the values, Cancel discards them, and an empty minutes
 * field is stored as 15.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	ActivityController<SettingsActivity> openFromHome() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.btnHomeSettings).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The home activity is destroyed before the settings one is built, so only the settings
		// screen is alive in the test body.
		home.destroy();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
	}

	@Test
	public void typedValuesAreStoredShownAgainAndFoundBySync() throws Exception {
		ActivityController<SettingsActivity> settings = openFromHome();
		// Each field in SettingIds gets "value" plus its index. The later checks show that index 0
		// is the user name, 5 the company number and 8 the sync password.
		for (int i = 0; i < SettingsActivity.SettingIds.length; i++)
			((EditText) settings.get().findViewById(SettingsActivity.SettingIds[i])).setText("value" + i);
		((EditText) settings.get().findViewById(R.id.editSTSyncUrl)).setText("127.0.0.1:8080");
		settings.get().findViewById(R.id.checkSTSyncTrustAllCerts).performClick();
		int nPasswordType = ((EditText) settings.get().findViewById(R.id.editSTSyncPassword)).getInputType();
		// Masking with TYPE_MASK_VARIATION compares only the variation bits, whatever class flag
		// is also set.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, nPasswordType & InputType.TYPE_MASK_VARIATION);
		settings.destroy();

		// Reopening reads the values back from storage, not from the destroyed screen.
		settings = openFromHome();
		assertEquals("value0", ((EditText) settings.get().findViewById(R.id.editSTUsername)).getText().toString());
		assertEquals("value5", ((EditText) settings.get().findViewById(R.id.editQBCompanyNum)).getText().toString());
		assertEquals("value8", Globals.GetAppSetting("STSyncPassword"));
		assertTrue(Globals.GetAppSettingBoolean("STSyncTrustAllCerts"));
		// Changing and reading a stored setting leaves no database open
		int nOpen = openDatabases();
		((EditText) settings.get().findViewById(R.id.editSTUsername)).setText("pat");
		// Changing the text stores the value with no separate save step.
		assertEquals("pat", Globals.GetAppSetting("STUsername"));
		assertEquals(nOpen, openDatabases());

		// With a user name and URL the sync goes ahead instead of opening the settings again.
		Sync sync = new Sync();
		// setupSync(true) returns true once a user name and URL are set. The empty next-activity
		// queue shows that it started no settings screen.
		assertTrue(sync.setupSync(true));
		assertNull(shadowOf(settings.get()).getNextStartedActivity());

		// The action bar's home item goes back to the home screen.
		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
		settings.destroy();
	}

	@SuppressWarnings("unchecked")
	static int openDatabases() throws Exception {
		// getActiveDatabases isn't public, so it is reached by reflection and invoked with a null
		// receiver as a static method. Only the databases that are still open are counted.
		Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
		active.setAccessible(true);
		int nOpen = 0;
		for (SQLiteDatabase db : (List<SQLiteDatabase>) active.invoke(null))
			if (db.isOpen())
				nOpen++;
		return nOpen;
	}

	AlertDialog openRoundingDialog(SettingsActivity activity) {
		// The dialog is built on click, and idling lets it show so that the latest dialog is this
		// one.
		activity.findViewById(R.id.btnRoundingOptions).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void roundingOptionsSetAreStoredShownAndAppliedAndCancelDiscards() {
		ActivityController<SettingsActivity> settings = openFromHome();
		TextView txtRounding = (TextView) settings.get().findViewById(R.id.txtRoundingOptions);
		assertEquals(settings.get().getString(R.string.RoundingNone), txtRounding.getText().toString());

		AlertDialog dialog = openRoundingDialog(settings.get());
		((Spinner) dialog.findViewById(R.id.spinRoundingFields)).setSelection(2);
		// Idling lets the spinner's selection handling run before the minutes are typed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.editRoundingMinutes)).setText("30");
		// Round up only is stored as 1 in Round_UpOnly.
		dialog.findViewById(R.id.radioRoundUpOnly).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("2", Globals.GetAppSetting("Round_Fields"));
		assertEquals("30", Globals.GetAppSetting("Round_Minutes"));
		assertEquals("1", Globals.GetAppSetting("Round_UpOnly"));
		// Fields index 2 is described as rounding the duration.
		assertEquals("Round duration, to 30 minutes", txtRounding.getText().toString());
		TimeLogSet timeLog = new TimeLogSet();
		timeLog.Duration = 1000;
		timeLog.checkRoundFields();
		// 1000 seconds is about 16.7 minutes, which rounds up to the next 30-minute step: 1800
		// seconds.
		assertEquals(1800, timeLog.Duration);

		dialog = openRoundingDialog(settings.get());
		((Spinner) dialog.findViewById(R.id.spinRoundingFields)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.editRoundingMinutes)).setText("5");
		// Cancel must leave both the stored settings and the values in Globals at the last saved
		// ones.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("30", Globals.GetAppSetting("Round_Minutes"));
		assertEquals(2, Globals.nRoundFields);
		assertEquals(30, Globals.nRoundMinutes);
		settings.destroy();
	}

	@Test
	public void emptyRoundingMinutesFallBackTo15() {
		ActivityController<SettingsActivity> settings = openFromHome();
		AlertDialog dialog = openRoundingDialog(settings.get());
		((Spinner) dialog.findViewById(R.id.spinRoundingFields)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.editRoundingMinutes)).setText("");
		// An empty minutes field is saved as 15, not as empty or zero.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", Globals.GetAppSetting("Round_Fields"));
		assertEquals("15", Globals.GetAppSetting("Round_Minutes"));
		settings.destroy();
	}
}
