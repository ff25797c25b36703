/*
 * Opens the food diary, adherence chart and progress photo sheet through the intents their
 * schedule entries produce. It checks that each screen saves to the fake portal and shows the
 * saved data again in a fresh activity. Both screen loads and saves finish on the main looper, so
 * each check waits with idleUntil or idleTasks.
 */
package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.taldarel.views.FoodDiaryMealView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import fitnessportal.Portal;

@RunWith(RobolectricTestRunner.class)
public class ProgressUpdateTest {

	/**
	 * Logs in, loads the schedule and runs the entry's view action, so each screen gets the same
	 * intent a tap on that schedule entry would produce.
	 */
	static Intent fromSchedule(int entry) throws Exception {
		loggedIn("anna@example.com", "anna123");
		return ScheduleTest.view(ScheduleTest.schedule(), entry);
	}

	@Test
	public void foodDiaryMealsAreSavedAndComeBack() throws Exception {
		Intent open = fromSchedule(6);
		Portal portal = Portal.current();
		FoodDiary diary = Robolectric.buildActivity(FoodDiary.class, open).setup().get();
		idleTasks();
		((FoodDiaryMealView) diary.findViewById(R.id.breakfast)).setDescription("Porridge");
		((FoodDiaryMealView) diary.findViewById(R.id.dinner)).setDescription("Fish and rice");
		diary.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		idleUntil(() -> "Food diary saved".equals(ShadowToast.getTextOfLatestToast()));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The portal keys food diaries by client id and day, for example "101/" plus today's
		// yyyy-MM-dd date.
		assertEquals("Porridge", portal.foodDiaries.get("101/" + today).getString("breakfast"));

		FoodDiary again = Robolectric.buildActivity(FoodDiary.class, open).setup().get();
		// Dinner is filled last during loading, so waiting on it covers the whole reload. A meal
		// never entered comes back as an empty string.
		idleUntil(() -> ((FoodDiaryMealView) again.findViewById(R.id.dinner)).getDescription().equals("Fish and rice"));
		assertEquals("Porridge", ((FoodDiaryMealView) again.findViewById(R.id.breakfast)).getDescription());
		assertEquals("", ((FoodDiaryMealView) again.findViewById(R.id.lunch)).getDescription());
	}

	@Test
	public void anAdherenceScoreShowsAsItsBarAndIsKept() throws Exception {
		Intent open = fromSchedule(7);
		Adherence chart = Robolectric.buildActivity(Adherence.class, open).setup().get();
		// The chart shows seven days, and bar index 6 is the one the saved score appears in.
		idleUntil(() -> chart.chartHolder.getChildCount() == 7);
		((EditText) chart.findViewById(R.id.scoreField)).setText("80");
		chart.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		idleUntil(() -> "80".equals(((android.widget.TextView) ((ViewGroup) chart.chartHolder.getChildAt(6)).getChildAt(0)).getText().toString()));

		Adherence again = Robolectric.buildActivity(Adherence.class, open).setup().get();
		idleUntil(() -> again.chartHolder.getChildCount() == 7);
		ViewGroup today = (ViewGroup) again.chartHolder.getChildAt(6);
		assertEquals("80", ((android.widget.TextView) today.getChildAt(0)).getText().toString());
		int fullHeight = (int) CustomColors.dpToPx(again, 160);
		// The bar height is the full 160dp height in pixels times the score over 100, using
		// integer math. If 160dp were 160 pixels, a score of 80 would give 160 * 80 / 100 = 128. A
		// day with no score gets height 0.
		assertEquals(fullHeight * 80 / 100, today.getChildAt(1).getLayoutParams().height);
		assertEquals(0, ((ViewGroup) again.chartHolder.getChildAt(5)).getChildAt(1).getLayoutParams().height);
	}

	@Test
	public void aPickedPhotoShowsAtOnceThenFromThePortal() throws Exception {
		Intent open = fromSchedule(8);
		Portal portal = Portal.current();
		ProgressPhotoSheet sheet = Robolectric.buildActivity(ProgressPhotoSheet.class, open).setup().get();
		GridView grid = (GridView) sheet.findViewById(R.id.photoGrid);
		// Two photos already exist for this client, and the first is named "Front".
		idleUntil(() -> sheet.photos.size() == 2);
		assertEquals("Front", sheet.photos.get(0).getName());

		sheet.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_photo));
		Intent pick = shadowOf(sheet).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		}
		// The file's Uri is passed back as the result of the GET_CONTENT pick.
		shadowOf(sheet).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The picked photo is added at once and flagged for upload. The flag clears only after the
		// upload, and then the portal holds three photos for client 101.
		assertEquals(3, sheet.photos.size());
		assertTrue(sheet.photos.get(2).getToUpload());
		idleUntil(() -> sheet.photos.size() == 3 && !sheet.photos.get(2).getToUpload());
		assertEquals(3, portal.photos.stream().filter(p -> p.optInt("client") == 101).count());
		assertEquals("me.png", sheet.photos.get(2).getName());

		// The adapter's cell for position 0 is built directly. Its first child opens the
		// fullscreen view with the photo's portal URL.
		ViewGroup cell = (ViewGroup) sheet.adapter.getView(0, null, grid);
		cell.getChildAt(0).performClick();
		Intent full = shadowOf(sheet).getNextStartedActivity();
		assertTrue(full.getStringExtra("url").endsWith("/progress_photos/p101_front.png"));
		ProgressPhotoFullscreen screen = Robolectric.buildActivity(ProgressPhotoFullscreen.class, full).setup().get();
		ImageView image = (ImageView) screen.findViewById(R.id.fullscreenImage);
		// The fullscreen image is loaded in the background, so the test waits until a bitmap
		// drawable is set.
		idleUntil(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
	}
}
