/*
 * Opens ResultsMain from a program row and from ResultsTrackingSheet and checks its two fragments.
 * Records are listed newest first, each with its lines of values, and notes are listed separately.
 * Each fragment shows a no-data message when there is nothing to list. The tracking sheet is also
 * checked offline, where it works only after one successful online load.
 */
package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fitnessportal.Portal;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	/**
	 * The wait ends once both fragment views exist and the records fragment has either some
	 * records or its no-data message. That way the helper works for items with and without
	 * history.
	 */
	static ResultsMain results(Intent intent) throws Exception {
		ResultsMain results = Robolectric.buildActivity(ResultsMain.class, intent).setup().get();
		idleUntil(() -> results.recordsFragment.getView() != null && results.notesFragment.getView() != null
				&& (results.recordsFragment.records.size() > 0 || results.recordsFragment.noDataMessage.getVisibility() == View.VISIBLE));
		return results;
	}

	static ResultsTrackingSheet sheet() throws Exception {
		ResultsTrackingSheet sheet = Robolectric.buildActivity(ResultsTrackingSheet.class).setup().get();
		// The fixture sheet has two children, and child 1 is the waist measurement row.
		idleUntil(() -> sheet.contentView.getChildCount() == 2);
		return sheet;
	}

	@Test
	public void aProgramRowsResultsListRecordsAndNotes() throws Exception {
		ShowProgram program = ProgramTest.program();
		ProgramTest.row(program, 0).findViewById(R.id.resultsButton).performClick();
		ResultsMain results = results(shadowOf(program).getNextStartedActivity());
		assertEquals("Back Squat", results.getSupportActionBar().getTitle().toString());
		ViewGroup records = results.recordsFragment.recordsHolder;
		// Row 0 is the newest record. Its child 1 and child 2 hold the weight and reps lines.
		idleUntil(() -> records.getChildCount() == 2);
		ViewGroup newest = (ViewGroup) records.getChildAt(0);
		assertEquals("Weight: 62.5 kg", ((TextView) newest.getChildAt(1)).getText().toString());
		assertEquals("Reps: 8 reps", ((TextView) newest.getChildAt(2)).getText().toString());
		assertEquals(1, results.notesFragment.notesHolder.getChildCount());
	}

	@Test
	public void aRecordWithASetLeftOutStillShowsWithTheOthers() throws Exception {
		ShowProgram program = ProgramTest.program();
		Portal portal = Portal.current();
		ExerciseView squat = ProgramTest.row(program, 0);
		squat.findViewById(R.id.recordButton).performClick();
		ProgramTest.firstSetField(squat).setText("70");
		((ViewGroup) squat.recordsetsHolder.getChildAt(0)).getChildAt(3).performClick();
		idleUntil(() -> portal.records.stream().anyMatch(r -> r.optString("record").equals("70")));
		squat.findViewById(R.id.resultsButton).performClick();
		ResultsMain results = results(shadowOf(program).getNextStartedActivity());
		ViewGroup records = results.recordsFragment.recordsHolder;
		// The new record joins the two existing ones, so three rows appear.
		idleUntil(() -> records.getChildCount() == 3);
		ViewGroup newest = (ViewGroup) records.getChildAt(0);
		assertEquals("Weight: 70 kg", ((TextView) newest.getChildAt(1)).getText().toString());
		// Only the weight set was saved, so the reps value is empty and the line keeps both
		// spaces. The older record below still shows its 8 reps.
		assertEquals("Reps:  reps", ((TextView) newest.getChildAt(2)).getText().toString());
		assertEquals("Reps: 8 reps", ((TextView) ((ViewGroup) records.getChildAt(1)).getChildAt(2)).getText().toString());
	}

	@Test
	public void anItemWithNoneShowsTheNoDataMessage() throws Exception {
		ShowProgram program = ProgramTest.program();
		ProgramTest.row(program, 3).findViewById(R.id.resultsButton).performClick();
		ResultsMain results = results(shadowOf(program).getNextStartedActivity());
		// Row 3 has neither records nor notes, so both fragments show their no-data message.
		assertEquals(View.VISIBLE, results.recordsFragment.noDataMessage.getVisibility());
		assertEquals(View.VISIBLE, results.notesFragment.noDataMessage.getVisibility());
	}

	@Test
	public void aRecordSavedOnTheSheetShowsInResults() throws Exception {
		loggedIn("anna@example.com", "anna123");
		Portal portal = Portal.current();
		// Loading the schedule first stores the RTIdForUser101 preference, which ScheduleTest
		// checks after a schedule load.
		ScheduleTest.schedule();
		ResultsTrackingSheet sheet = sheet();
		ExerciseView waist = (ExerciseView) sheet.contentView.getChildAt(1);
		// Sheet rows reuse ExerciseView, with type "measurement" and the item id 21. Their first
		// set field is filled with the last value, 82.
		assertEquals("measurement", waist.getType());
		assertEquals(21, waist.getTheId());
		EditText field = (EditText) ((ViewGroup) waist.recordsetsHolder.getChildAt(0)).getChildAt(1);
		assertEquals("82", field.getText().toString());
		field.setText("80");
		((ViewGroup) waist.recordsetsHolder.getChildAt(0)).getChildAt(3).performClick();
		idleUntil(() -> portal.records.stream().anyMatch(r -> r.optString("record").equals("80")));

		waist.findViewById(R.id.resultsButton).performClick();
		ResultsMain results = results(shadowOf(sheet).getNextStartedActivity());
		idleUntil(() -> results.recordsFragment.recordsHolder.getChildCount() == 2);
		ViewGroup newest = (ViewGroup) results.recordsFragment.recordsHolder.getChildAt(0);
		// Measurement records are labelled and shown in the measurement's unit, cm here, not in
		// kg.
		assertEquals("Waist: 80 cm", ((TextView) newest.getChildAt(1)).getText().toString());
	}

	@Test
	public void theSheetOpensOfflineAfterOneOnlineVisit() throws Exception {
		loggedIn("anna@example.com", "anna123");
		ScheduleTest.schedule();
		setOnline(false);
		// Offline, with no saved copy yet, the sheet only shows the "Unable to load results"
		// toast.
		Robolectric.buildActivity(ResultsTrackingSheet.class).setup();
		assertEquals("Unable to load results", ShadowToast.getTextOfLatestToast());
		setOnline(true);
		sheet();
		setOnline(false);
		ResultsTrackingSheet offline = Robolectric.buildActivity(ResultsTrackingSheet.class).setup().get();
		// After one online load, the offline sheet builds its two rows from the saved copy during
		// setup.
		assertEquals(2, offline.contentView.getChildCount());
	}
}
