/*
 * Starts Home with services on and checks what a start leaves behind: nine visible buttons next to
 * the time button, a database at the current version holding nine named tables, and the sync
 * service started.
 */
package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startShowsNineButtonsAndCreatesTheDatabase() {
		// Static, so an earlier test in this JVM may have cleared it.
		HomeActivity.bStartServices = true;
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = controller.get();
		// The buttons are counted among the time button's siblings, and only visible Button
		// children count.
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.btnHomeTime).getParent();
		int nButtons = 0;
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (buttons.getChildAt(i) instanceof Button && buttons.getChildAt(i).getVisibility() == View.VISIBLE)
				nButtons++;
		assertEquals(9, nButtons);

		// The version must equal the schema constant, and each table is looked up by name in
		// sqlite_master.
		SQLiteDatabase db = new UpdateDbSet().getReadableDatabase();
		assertEquals(UpdateDbSet.DATABASE_VERSION, db.getVersion());
		for (String sTable : new String[] { "timelogs", "expenses", "clients", "projects", "categories", "accounts", "vehicles", "quicktasks", "appsettings" })
			assertTrue(sTable, db.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[] { sTable }).moveToFirst());
		// With bStartServices true, Home starts the sync service.
		assertEquals(SyncService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		controller.destroy();
	}
}
