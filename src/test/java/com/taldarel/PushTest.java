/*
 * Sends a broadcast shaped like a push message that carries new colours, a background file name, a
 * notify flag and a message text. It then checks that a CustomColors read afterwards sees the new
 * values and that the background image is downloaded. A notification must be posted only when
 * notify is "1". A separate test checks the two background states CustomColors gives a restyled
 * button.
 */
package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Every extra is a string, flags included ("1" or "0"), just as the receiver gets them. Only
	 * the notify flag varies between tests.
	 */
	static Intent message(String notify) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("com.taldarel")
				.putExtra("red_color", "#1565C0").putExtra("green_color", "#F9A825").putExtra("action_bar_bg", "#4A148C")
				.putExtra("action_bar_text", "#FFFFFF").putExtra("background_filename_android", "ocean_blue.png")
				.putExtra("using_custom_background_android", "1").putExtra("notify", notify)
				.putExtra("clients_can_update_android", "1").putExtra("message", "Your trainer changed the app's colours");
	}

	@Test
	public void pushedColoursReachTheNextScreenAndNotify() throws Exception {
		loggedIn("anna@example.com", "anna123");
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(message("1"));
		File background = new File(Environment.getExternalStorageDirectory(), "PTDVideos/ocean_blue.png");
		// The background image is saved under PTDVideos on external storage. The test waits for
		// the file, which also gives the notification time to post.
		idleUntil(background::exists);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("Your trainer changed the app's colours", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

		// A CustomColors built after the push reads the stored values, so any screen created later
		// uses the new colours.
		CustomColors next = new CustomColors(app);
		assertEquals(Color.parseColor("#1565C0"), next.getPTDRedCust());
		assertEquals(Color.parseColor("#4A148C"), next.getActionBarBgColor());
		assertTrue(next.getUsingCustomBackground());
	}

	@Test
	public void aRestyledButtonIsClearAndTurnsLightGreyWhenPressed() {
		Button button = new Button(RuntimeEnvironment.getApplication());
		new CustomColors(RuntimeEnvironment.getApplication()).updateElButton(button);
		// getCurrent() returns the gradient for the button's current state: both gradient colours
		// are transparent normally and become 0xFFDDDDDD once pressed.
		assertArrayEquals(new int[] {Color.TRANSPARENT, Color.TRANSPARENT}, ((GradientDrawable) button.getBackground().getCurrent()).getColors());
		button.setPressed(true);
		assertArrayEquals(new int[] {0xFFDDDDDD, 0xFFDDDDDD}, ((GradientDrawable) button.getBackground().getCurrent()).getColors());
	}

	@Test
	public void withoutNotifyNoneIsPosted() throws Exception {
		loggedIn("anna@example.com", "anna123");
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(message("0"));
		// Waiting for the new colour proves the message has been handled. Without that wait, the
		// zero-notification check could pass before the receiver had run.
		idleUntil(() -> new CustomColors(app).getPTDRedCust() == Color.parseColor("#1565C0"));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
