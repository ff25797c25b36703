/*
 * Covers the MainActivity schedule for trainers and clients. A trainer picks a client first, while
 * a client is forwarded straight to the schedule. Check-in and undo reach the portal, and the view
 * action opens the screen each entry type needs. The last saved schedule is shown offline, and the
 * queue of records saved offline is flushed on the next start. schedule() and view() are shared
 * with ProgressUpdateTest and ResultsTest.
 */
package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taldarel.support.FileHelper;
import com.taldarel.views.ScheduleEntryView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fitnessportal.Portal;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	static MainActivity schedule() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Entries are added after a background load, so the helper waits until at least one is in
		// the holder.
		idleUntil(() -> main.scheduleHolder.getChildCount() > 0);
		return main;
	}

	static Toolbar entryBar(MainActivity main, int index) {
		return (Toolbar) main.scheduleHolder.getChildAt(index).findViewById(R.id.checkInToolbar);
	}

	@Test
	public void trainerChoosesAClientAndSeesTheSchedule() throws Exception {
		loggedIn("tom@example.com", "tom123");
		TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class).setup().get();
		ListView clients = (ListView) selector.findViewById(R.id.clientList);
		// The client list adapter is set only when the list arrives, so the wait checks for null
		// before counting the two clients.
		idleUntil(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 2);
		assertEquals("Anna Kay", clients.getAdapter().getItem(0));
		// Picking position 0 stores that client's id, 101, before MainActivity starts.
		clients.performItemClick(null, 0, 0);
		assertEquals(MainActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		assertEquals(101, new PTDUser(selector).getClientId());

		MainActivity main = schedule();
		ViewGroup entries = main.scheduleHolder;
		assertEquals(12, entries.getChildCount());
		// Of the first two entries, only entry 0 shows a date bar. Entry 11, the last of the
		// twelve, has its bottom spacer hidden.
		assertEquals(ViewGroup.VISIBLE, entries.getChildAt(0).findViewById(R.id.dateToolbar).getVisibility());
		assertEquals(ViewGroup.GONE, entries.getChildAt(1).findViewById(R.id.dateToolbar).getVisibility());
		assertEquals(ViewGroup.GONE, entries.getChildAt(11).findViewById(R.id.bottomSpace).getVisibility());
		// The schedule load stores the id 401 under RTIdForUser101 in the "com.taldarel"
		// preferences.
		assertEquals(401, main.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).getInt("RTIdForUser101", 0));
	}

	@Test
	public void clientGoesStraightToTheirSchedule() throws Exception {
		loggedIn("anna@example.com", "anna123");
		TrainerSelector selector = Robolectric.buildActivity(TrainerSelector.class).setup().get();
		// A client has no client to choose, so the selector forwards at once and finishes.
		assertEquals(MainActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		assertTrue(selector.isFinishing());
	}

	@Test
	public void checkInAndUndoReachThePortal() throws Exception {
		loggedIn("anna@example.com", "anna123");
		Portal portal = Portal.current();
		MainActivity main = schedule();
		// The same menu item toggles the check-in. The first action makes the portal store a
		// nonzero value for entry "1" and changes the title to undo. The second action sets the
		// stored value back to 0.
		entryBar(main, 0).getMenu().performIdentifierAction(R.id.schedCheckIn, 0);
		idleUntil(() -> portal.checkIns.getOrDefault("1", 0L) > 0);
		assertEquals(main.getString(R.string.undo_check_in), entryBar(main, 0).getMenu().findItem(R.id.schedCheckIn).getTitle());
		entryBar(main, 0).getMenu().performIdentifierAction(R.id.schedCheckIn, 0);
		idleUntil(() -> portal.checkIns.get("1") == 0L);

		MainActivity reloaded = schedule();
		// After a reload, entry 0 offers check-in again, while entry 11 is already checked in from
		// the fixture data.
		assertEquals(main.getString(R.string.check_in), entryBar(reloaded, 0).getMenu().findItem(R.id.schedCheckIn).getTitle());
		assertEquals(main.getString(R.string.undo_check_in), entryBar(reloaded, 11).getMenu().findItem(R.id.schedCheckIn).getTitle());
	}

	static Intent view(MainActivity main, int index) {
		// Runs the entry's view menu action and returns the activity it started. When the entry
		// shows a dialog instead, the result is null.
		entryBar(main, index).getMenu().performIdentifierAction(R.id.schedView, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void viewOpensWhatEachEntryTypeSetsOut() throws Exception {
		loggedIn("anna@example.com", "anna123");
		MainActivity main = schedule();
		assertEquals(ShowProgram.class.getName(), view(main, 0).getComponent().getClassName());
		assertEquals(301, new PTDUser(main).getProgramId());
		// An assessment entry starts nothing and explains in a dialog that it must be done on the
		// website.
		assertNull(view(main, 1));
		assertEquals("Assessments must be completed on the main website",
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		Intent pdf = view(main, 3);
		// The PDF opens through the Google Docs viewer, with the file URL percent-encoded into its
		// url parameter.
		assertEquals("http://docs.google.com/viewer?url=http%3A%2F%2Fcustom-media.example%2Fattachments%2Fwarmup.pdf", pdf.getDataString());
		Intent text = view(main, 4);
		assertEquals("Welcome", text.getStringExtra("title"));
		assertEquals("video/mp4", view(main, 5).getType());
		assertEquals(FoodDiary.class.getName(), view(main, 6).getComponent().getClassName());
		assertEquals(Adherence.class.getName(), view(main, 7).getComponent().getClassName());
		assertEquals(ProgressPhotoSheet.class.getName(), view(main, 8).getComponent().getClassName());
		assertEquals(ResultsTrackingSheet.class.getName(), view(main, 9).getComponent().getClassName());
		// Entry 10 offers a chooser of two items instead of starting anything, and picking item 1
		// opens Adherence.
		assertNull(view(main, 10));
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		chooser.getListView().performItemClick(null, 1, 1);
		assertEquals(Adherence.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Entry 11's view action is hidden, so nothing can be opened from it.
		assertFalse(entryBar(main, 11).getMenu().findItem(R.id.schedView).isVisible());
	}

	@Test
	public void offlineItShowsTheScheduleSavedLast() throws Exception {
		loggedIn("anna@example.com", "anna123");
		schedule();
		setOnline(false);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Offline, setup builds all twelve entries from the saved copy, without any idling.
		assertEquals(12, offline.scheduleHolder.getChildCount());
	}

	@Test
	public void aSaveQueuedOfflineReachesThePortalOnTheNextStart() throws Exception {
		PTDUser user = loggedIn("anna@example.com", "anna123");
		Portal portal = Portal.current();
		FileHelper files = new FileHelper(org.robolectric.RuntimeEnvironment.getApplication());
		Map<String, String> save = new LinkedHashMap<>();
		save.put("date", "15 Dec 2026");
		save.put("entry_id", "9002");
		save.put("type", "exercise");
		save.put("extra_id", "0");
		save.put("exercise_id", "12");
		save.put("preset_id", "0");
		save.put("set_id", "1");
		save.put("record", "47.5");
		save.put("rtype", "saveTrackingRecord");
		save.put("uid", Integer.toString(user.getUserId()));
		save.put("token", user.getToken());
		// The map is written under its queue key, and the key is added to recordsToServer, just as
		// an offline save would do. The next schedule start must send it to the portal and empty
		// the queue.
		files.writeMapToFile(save, "recmaps1e9002exercise0d20261215");
		files.addToSavedArrayNoDuplicate("recmaps1e9002exercise0d20261215", "recordsToServer");
		schedule();
		idleUntil(() -> files.loadArray("recordsToServer").length == 0);
		// The portal stores the record under the exercise id 12, which the map sent as
		// exercise_id.
		assertTrue(portal.records.stream().anyMatch(r -> r.optString("record").equals("47.5") && r.optString("id").equals("12")));
	}
}
