package com.landatro.standardtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: resolves the launcher activity from the manifest as a launcher does, starts it under
 * Robolectric, prints the views on its screen and writes a PNG of it (target/screenshots/home.png,
 * or the folder in -Dscreenshot.dir). Runs as `mvn -q test-compile exec:java`; its name keeps it
 * out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, PackageManager.MATCH_ALL);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("launched " + activity.getClass().getName() + " title=" + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		dump(root, "  ");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		File file = new File(dir, "home.png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("screenshot " + file.getAbsolutePath());
	}

	static void dump(View v, String sIndent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String sText = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String sId = "";
		if (v.getId() > 0) {
			try {
				sId = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				sId = " #" + Integer.toHexString(v.getId());
			}
		}
		System.out.println(sIndent + v.getClass().getSimpleName() + sId + sText);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), sIndent + "  ");
		}
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(LaunchApp.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		// Robolectric's main thread is not a daemon, so without exit() exec:java would never return.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
