/*
 * Plays an exercise's video and lists its prescription, its note and its last records, all from
 * the intent's extras. The video comes from a local file when one exists at the name ShowProgram's
 * naming gives, otherwise it streams from the URL that the same naming gives. A custom exercise
 * flagged with no video shows a placeholder image in its place.
 */
package com.taldarel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The exercise a program row's thumbnail opens: its video, from the PTDVideos folder once the
 * phase is downloaded, else from its URL, then the prescription, the note and the last records.
 */
public class ShowExercise extends HomeLogoutActivity {

	CustomColors colors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colors = new CustomColors(this);
		setContentView(R.layout.show_exercise_layout);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("excersiseName"));
		colors.updateActionBar(getSupportActionBar());
		colors.updateBackgroundImage(findViewById(R.id.mainBackground));

		String exerciseId = intent.getStringExtra("exerciseId");
		VideoView video = (VideoView) findViewById(R.id.exerciseVideo);
		// Only "custom" equal to "1" together with "customVid" equal to "0" hides the video; every
		// other pair tries to play one.
		if (intent.getStringExtra("custom").equals("1") && intent.getStringExtra("customVid").equals("0")) {
			video.setVisibility(View.GONE);
			findViewById(R.id.noVidImage).setVisibility(View.VISIBLE);
		} else {
			// the same names as ShowProgram's download gives the videos
			String exId = (intent.getStringExtra("custom").equals("1") ? "c" : "n") + exerciseId;
			// The instance is made only to reach makeFileNameOrUrl, which turns the prefixed id
			// into both the file name and the URL.
			ShowProgram names = new ShowProgram();
			String path = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos"
					+ File.separator + names.makeFileNameOrUrl(exId, "filename");
			// If the file is absent, the same id's URL is streamed, so the screen still plays a
			// video before the phase is downloaded.
			if (new FileHelper(this).fileExists(path)) {
				video.setVideoPath(path);
			} else {
				video.setVideoPath(names.makeFileNameOrUrl(exId, "url"));
			}
			video.start();
		}

		StringBuilder details = new StringBuilder();
		details.append("Sets ").append(intent.getStringExtra("sets"))
				.append("\nReps ").append(intent.getStringExtra("reps"))
				.append("\nTempo ").append(intent.getStringExtra("tempo"))
				.append("\nRest ").append(intent.getStringExtra("rest"))
				.append("\nIntensity ").append(intent.getStringExtra("intensity"))
				.append("\n\n").append(intent.getStringExtra("note"));
		try {
			// The prescription is already in the builder, so a failure parsing these extras still
			// shows it, plus whatever record lines were added before the failure.
			JSONArray recordsets = new JSONArray(intent.getStringExtra("recordsetsJSON"));
			JSONObject lastRecords = new JSONObject(intent.getStringExtra("lastRecordsJSON"));
			details.append("\n\nLast records");
			for (int i = 0; i < recordsets.length(); i++) {
				JSONObject recordset = recordsets.getJSONObject(i);
				// Last records are keyed by each recordset's set_id; a set with none still gets
				// its name and units, with an empty value between them.
				JSONObject lastRecord = lastRecords.optJSONObject(recordset.optString("set_id"));
				details.append("\n").append(recordset.optString("name")).append(": ")
						.append(lastRecord == null ? "" : lastRecord.optString("record"))
						.append(" ").append(recordset.optString("units"));
			}
			// The last record's note goes after every set line.
			details.append("\n").append(new JSONObject(intent.getStringExtra("lastRecordNoteJSON")).optString("note"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.exerciseDetails)).setText(details.toString());
	}
}
