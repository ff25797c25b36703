/*
 * Exercises ShowProgram for program 301 of a logged-in client. It covers the rows and the program
 * spinner, the instruction and attachment menus, downloading a phase for offline use, and saving
 * set records and notes online and offline. The rows also open ResultsMain and ShowExercise. The
 * helpers program, open, row and firstSetField are shared with ResultsTest, which depends on the
 * four-row fixture phase used here.
 */
package com.taldarel;

import static com.taldarel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import fitnessportal.Portal;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

	/**
	 * The program id and number are stored in PTDUser before open() builds the activity, so the
	 * screen loads that program. Setting them afterwards would leave the activity showing whatever
	 * was stored before.
	 */
	static ShowProgram program() throws Exception {
		PTDUser user = loggedIn("anna@example.com", "anna123");
		user.setProgramId(301);
		user.setProgramNumber(1);
		return open();
	}

	static ShowProgram open() throws Exception {
		ShowProgram program = Robolectric.buildActivity(ShowProgram.class).setup().get();
		// The load is finished only when all four fixture rows exist and the progress rotator is
		// hidden. Waiting on the row count alone could return while loading is still shown.
		idleUntil(() -> program.progHolder.getChildCount() == 4 && program.progressRotator.getVisibility() != android.view.View.VISIBLE);
		return program;
	}

	static ExerciseView row(ShowProgram program, int index) {
		return (ExerciseView) program.progHolder.getChildAt(index);
	}

	static EditText firstSetField(ExerciseView row) {
		// This relies on the set-row layout: child 1 of the first set row is its value field,
		// child 3 is its save button and child 4 is its waiting marker, as the tests below use
		// them.
		return (EditText) ((android.view.ViewGroup) row.recordsetsHolder.getChildAt(0)).getChildAt(1);
	}

	@Test
	public void thePhaseShowsItsRowsAndPrograms() throws Exception {
		ShowProgram program = program();
		// numLet carries the row's group letter and order, so row 0 is A1 and row 3 is B2.
		assertEquals("A1", row(program, 0).numLet);
		assertEquals("B2", row(program, 3).numLet);
		assertEquals("Back Squat", row(program, 0).exerciseNameText.getText().toString());
		assertTrue(row(program, 0).prescriptionText.getText().toString().contains("Reps 8"));
		assertEquals("62.5", firstSetField(row(program, 0)).getText().toString());
		assertEquals("Depth improving", row(program, 0).noteField.getText().toString());
		assertEquals("Strength Phase 1", program.getSupportActionBar().getTitle().toString());

		Spinner programs = (Spinner) program.findViewById(R.id.prog_spinner);
		// Spinner selection callbacks are posted to the main looper, so the looper is idled before
		// the holder is checked. The second program has a single row.
		programs.setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, program.progHolder.getChildCount());
		assertEquals("Plank", row(program, 0).exerciseNameText.getText().toString());
	}

	@Test
	public void anErrorReplyOnOpeningKeepsTheSavedPhase() throws Exception {
		ShowProgram program = program();
		// An expired token makes the portal answer with an error. The reopened screen must still
		// show the four rows it saved to PTD_program_301.txt on the first load, not clear them.
		new PTDUser(program).setToken("expired");
		ShowProgram reopened = Robolectric.buildActivity(ShowProgram.class).setup().get();
		idleTasks();
		assertEquals(4, reopened.progHolder.getChildCount());
		assertTrue(new FileHelper(reopened).readFromFile("PTD_program_301.txt").contains("Back Squat"));
	}

	@Test
	public void instructionsAndAttachmentsOpen() throws Exception {
		ShowProgram program = program();
		program.menuItemClicked(new RoboMenuItem(R.id.menu_instructions));
		Intent instructions = shadowOf(program).getNextStartedActivity();
		assertEquals("Instructions", instructions.getStringExtra("title"));
		InstNut screen = Robolectric.buildActivity(InstNut.class, instructions).setup().get();
		assertEquals("Instructions", screen.getSupportActionBar().getTitle().toString());
		assertEquals("Warm up for ten minutes before each program.", ((TextView) screen.findViewById(R.id.contentView)).getText().toString().trim());

		// The attachments map by position: 0 opens the PDF URL, 1 opens an mp4 video by MIME type,
		// and 2 opens a titled text screen. Picking position 2 a second time must start it again.
		program.attachmentsSpinner.setSelection(0);
		assertTrue(shadowOf(program).getNextStartedActivity().getDataString().endsWith("warmup.pdf"));
		program.attachmentsSpinner.setSelection(1);
		assertEquals("video/mp4", shadowOf(program).getNextStartedActivity().getType());
		program.attachmentsSpinner.setSelection(2);
		assertEquals("Recovery tips", shadowOf(program).getNextStartedActivity().getStringExtra("title"));
		program.attachmentsSpinner.setSelection(2);
		assertEquals("Recovery tips", shadowOf(program).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void downloadingThePhaseSavesItsMediaAndOpensOffline() throws Exception {
		ShowProgram program = program();
		program.menuItemClicked(new RoboMenuItem(R.id.menu_download));
		// Confirming the download dialog starts the download. It is finished when
		// recordProgramsFor101 lists exactly one program.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FileHelper files = new FileHelper(program);
		idleUntil(() -> files.loadArray("recordProgramsFor101").length == 1);
		File videos = new File(Environment.getExternalStorageDirectory(), "PTDVideos");
		// Exercise videos, their thumbnails and the attachments land in PTDVideos on external
		// storage, but cvd502.mp4 must not be fetched.
		for (String name : new String[] {"vd11mlow.mp4", "vd11m_thumb.png", "cvd501.mp4", "cvd501_thumb_00001.png", "warmup.pdf", "mobility.mp4"}) {
			assertTrue(name, new File(videos, name).exists());
		}
		assertFalse(new File(videos, "cvd502.mp4").exists());
		// After a download the action reports "upload" instead of a fresh download, and it does so
		// offline too.
		assertEquals("upload", program.downloadOrUpdate());

		setOnline(false);
		// Offline, the screen builds its four rows from the saved files during setup, without any
		// idling.
		ShowProgram offline = Robolectric.buildActivity(ShowProgram.class).setup().get();
		assertEquals(4, offline.progHolder.getChildCount());
		assertEquals("upload", offline.downloadOrUpdate());
	}

	@Test
	public void recordsAndNotesSavedOnlineComeBackAsTheLastOnes() throws Exception {
		ShowProgram program = program();
		Portal portal = Portal.current();
		ExerciseView squat = row(program, 0);
		// Opening one row for recording marks it open and shows the dim layer over the other rows.
		squat.findViewById(R.id.recordButton).performClick();
		assertTrue(squat.getIsOpen());
		assertEquals(android.view.View.VISIBLE, row(program, 1).dimLayer.getVisibility());
		firstSetField(squat).setText("70");
		((android.view.ViewGroup) squat.recordsetsHolder.getChildAt(0)).getChildAt(3).performClick();
		squat.noteField.setText("Moved well");
		squat.findViewById(R.id.saveNoteButton).performClick();
		// The note and the record go to the portal separately, so the test waits for each before
		// reopening.
		idleUntil(() -> portal.notes.stream().anyMatch(n -> n.optString("note").equals("Moved well")));
		idleUntil(() -> portal.records.stream().anyMatch(r -> r.optString("record").equals("70")));

		// The values just saved come back as the last record and note, which shows the portal
		// returns them on the next load.
		ShowProgram reopened = open();
		assertEquals("70", firstSetField(row(reopened, 0)).getText().toString());
		assertEquals("Moved well", row(reopened, 0).noteField.getText().toString());
	}

	@Test
	public void aRecordSavedOfflineIsQueuedAndShownAsWaiting() throws Exception {
		ShowProgram program = program();
		setOnline(false);
		ExerciseView bench = row(program, 1);
		firstSetField(bench).setText("50");
		((android.view.ViewGroup) bench.recordsetsHolder.getChildAt(0)).getChildAt(3).performClick();
		// The queue key ends with today's date in yyyyMMdd form, the same key shape that
		// ScheduleTest writes by hand for a queued record.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String[] queued = new FileHelper(program).loadArray("recordsToServer");
		assertArrayEquals(new String[] {"recmaps1e9002exercise0d" + today}, queued);
		// Child 4 of the set row becomes visible to mark the record as waiting for upload.
		assertEquals(android.view.View.VISIBLE, ((android.view.ViewGroup) bench.recordsetsHolder.getChildAt(0)).getChildAt(4).getVisibility());

		ShowProgram reopened = Robolectric.buildActivity(ShowProgram.class).setup().get();
		// Still offline, the reopened screen shows the queued value, so the queue is read back
		// into the rows.
		assertEquals("50", firstSetField(row(reopened, 1)).getText().toString());
	}

	@Test
	public void aRowOpensItsResultsAndItsExercise() throws Exception {
		ShowProgram program = program();
		row(program, 0).findViewById(R.id.resultsButton).performClick();
		Intent results = shadowOf(program).getNextStartedActivity();
		assertEquals(ResultsMain.class.getName(), results.getComponent().getClassName());
		// The results screen is keyed by the row's item id, passed as the string "11".
		assertEquals("11", results.getStringExtra("theId"));

		row(program, 0).thumb.performClick();
		Intent exercise = shadowOf(program).getNextStartedActivity();
		ShowExercise screen = Robolectric.buildActivity(ShowExercise.class, exercise).setup().get();
		assertEquals("Back Squat", screen.getSupportActionBar().getTitle().toString());
		ShadowVideoView video = shadowOf((android.widget.VideoView) screen.findViewById(R.id.exerciseVideo));
		// The exercise screen plays the low-quality mp4 from the media host, and its details
		// include the prescribed weight.
		assertEquals("http://exercise-media.example/vd11mlow.mp4", video.getVideoPath());
		assertTrue(((TextView) screen.findViewById(R.id.exerciseDetails)).getText().toString().contains("Weight: 62.5 kg"));

		row(program, 3).thumb.performClick();
		ShowExercise noVideo = Robolectric.buildActivity(ShowExercise.class, shadowOf(program).getNextStartedActivity()).setup().get();
		// Row 3 has no video, so the no-video image is shown instead.
		assertEquals(android.view.View.VISIBLE, noVideo.findViewById(R.id.noVidImage).getVisibility());
	}
}
