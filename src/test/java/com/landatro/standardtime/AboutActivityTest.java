package com.landatro.standardtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheVersionOpensTheVideoAndTheSettings() {
		HomeActivity.bStartServices = false;
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.btnHomeAbout).performClick();
		ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		AboutActivity a = c.get();
		// versionName of the manifest through version_fmt.
		assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.txtVersionNum)).getText().toString());

		a.findViewById(R.id.btnYouTube).performClick();
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(a.getString(R.string.youtube), video.getDataString());
		assertTrue(video.hasCategory(Intent.CATEGORY_BROWSABLE));

		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
