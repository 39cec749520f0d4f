package com.melvovia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovia.app.session.DataManager;
import com.melvovia.stub.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the backend stand-in, plays the host's part (native library folder, granted
 * permissions), starts activities as the system would and lets the app's threads settle.
 */
public class AppRun {

	/** Starts the stand-in before Global is loaded, so the app points at it. */
	public static Application host() {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File("target/native");
		dir.mkdirs();
		app.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
		shadowOf(app).grantPermissions(Global.PERMISSIONS);
		return app;
	}

	/** Starts the manifest's MAIN/LAUNCHER activity and follows what it opens. */
	public static Activity launch() {
		return follow(start(launcher()));
	}

	public static Intent launcher() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the launcher and the one screen it opens. */
	public static Activity restart() {
		start(launcher());
		return start(next());
	}

	/** Starts the app with the terms agreed, ending on the home screen. */
	public static Activity home() {
		host().getSharedPreferences("MyPreferences", 0).edit().putInt("agree", 1).commit();
		Activity home = restart();
		assertEquals(MainActivity.class, home.getClass());
		return home;
	}

	/** The launcher's start (database, default links, config), then the member, if any, signed in. */
	public static Application member(String lang, String card, String password) {
		Application app = host();
		start(launcher());
		next();
		if (card != null) {
			DataManager.fetchProfileList(lang, card, password);
		}
		return app;
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Settles, then starts each activity that was opened, until one opens nothing more. */
	public static Activity follow(Activity activity) {
		for (Intent next = next(); next != null; next = next()) {
			activity = start(next);
		}
		return activity;
	}

	/** The next activity the app opened within a few seconds, or null. */
	public static Intent next() {
		long end = System.currentTimeMillis() + 3000;
		do {
			settle(100);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				return intent;
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Runs what the main looper holds, giving the app's threads the time given to post to it. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the condition holds, for at most 5 s; whether it holds. */
	public static boolean await(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			settle(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Runs the looper for the time given, destroys the activity and runs it as long again; whether
	 * the value changed in the first run and stood still in the second.
	 */
	public static boolean movesUntilDestroyed(ActivityController<?> activity, Supplier<Object> value, Duration time) {
		Object start = value.get();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		Object moved = value.get();
		activity.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		return !start.equals(moved) && moved.equals(value.get());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts a person sees on the activity. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
