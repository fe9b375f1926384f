package com.lorrolor.contraband;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrolor.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the README's start command: Robolectric stands in for the device. It starts the
 * stand-in content server, launches the launcher activity as Android would, lets it load its feeds,
 * then prints what the screen shows and writes target/launcher.png. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LauncherHost {

	@Test
	public void run() throws Exception {
		StandInServer.startOnce();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Run time in seconds comes from the host.seconds system property, 8 if unset; 8 gives a
		// deadline 8000 ms ahead.
		long end = System.currentTimeMillis() + Long.getLong("host.seconds", 8) * 1000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs whatever is queued on the main looper, then sleeps 50 ms so work on
			// other threads can post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		Toolbar toolbar = activity.findViewById(R.id.toolbarCommon);
		System.out.println("== toolbar: " + (toolbar != null ? toolbar.getTitle() : ""));
		TabLayout tabs = activity.findViewById(R.id.tabs);
		for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
			TabLayout.Tab tab = tabs.getTabAt(i);
			// A tab with null text falls back to the activity's aTabNames list, read by reflection
			// at the same index.
			System.out.println("== tab " + i + ": " + (tab.getText() != null ? tab.getText() : ((java.util.List<?>) ReflectionHelpers.getField(activity, "aTabNames")).get(i)));
		}
		System.out.println("== texts on screen:");
		printTexts(root);
		// Measuring and laying out at exactly 1080 by 2340 pixels gives the view tree the same
		// size as the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2340);
		Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The host.png system property overrides the output path.
		File png = new File(System.getProperty("host.png", "target/launcher.png"));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Views that are not VISIBLE are skipped together with all their children, so text inside
		// an INVISIBLE or GONE group is never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
