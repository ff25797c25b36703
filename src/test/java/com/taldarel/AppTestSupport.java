package com.taldarel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import fitnessportal.Portal;

/**
 * What the tests share: the stand-in portal, waiting for background work as the main thread
 * would, and logging in through the login form.
 */
public class AppTestSupport {

	public static Portal portal() throws Exception {
		return Portal.start();
	}

	/** Runs the main thread until the condition holds, for at most 20 seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the main thread until the app's background tasks are all done. */
	public static void idleTasks() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Types the email and password into the login form and taps Login. */
	public static Authenticate submitLogin(String email, String password) {
		Authenticate login = Robolectric.buildActivity(Authenticate.class).setup().get();
		((EditText) login.findViewById(R.id.emailField)).setText(email);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** Waits for the activity to start another one and gives that Intent. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Logs in through the form and gives the PTDUser the app then holds. */
	public static PTDUser loggedIn(String email, String password) throws Exception {
		portal();
		nextStarted(submitLogin(email, password));
		return new PTDUser(RuntimeEnvironment.getApplication());
	}

	/** Draws the activity's window into target/NAME.png, a picture of the screen. */
	public static File picture(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Turns the device's network off or on, as ConnectivityManager reports it. */
	public static void setOnline(boolean online) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED) : null);
	}
}
