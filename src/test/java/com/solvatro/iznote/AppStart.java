package com.solvatro.iznote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start command (README, "Start"): starts the stand-in server and the app the way Android does, from the
 * launcher activity of the manifest, through the first-run guide and the splash to the main screen; prints what
 * the main screen shows and writes a PNG of it. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// the server offers the version the app has, so the update check finds nothing newer
		TestServer.setVersion("1.0", 1, null);
		System.out.println("Stand-in server: " + System.getProperty("iznote.web.url"));
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(intent);
		// the first-run guide: to its last page, then its Enter button
		ViewPager guide = (ViewPager) screen.findViewById(R.id.viewPager);
		guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < guide.getChildCount(); i++) {
			View enter = guide.getChildAt(i).findViewById(R.id.enter);
			if (enter.isShown()) {
				System.out.println(screen.getClass().getSimpleName() + ": " + ((TextView) enter).getText());
				enter.performClick();
			}
		}
		// the splash, until it opens the main screen; its background pulses for ever, so frames come only as the clock moves
		ShadowChoreographer.setPaused(true);
		while (!screen.getClass().getSimpleName().equals("MainActivity")) {
			Intent next = shadowOf(screen).getNextStartedActivity();
			for (int i = 0; i < 600 && next == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				next = shadowOf(screen).getNextStartedActivity();
			}
			screen = open(next);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("Main screen (" + screen.getActionBar().getTitle() + ") shows:");
		print(screen.getWindow().getDecorView(), "  ");
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/iznote-main.png").getAbsoluteFile();
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		System.out.println("Starting " + intent.getComponent().getClassName());
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The texts of the views that are shown, one a line. */
	private static void print(View v, String indent) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}
