package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.taldarel.support.FileHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One exercise or tracked item: thumbnail, name and prescription, and a results panel with a field
 * for each recordset and a note field. The host screen saves what the panel sends through
 * Communicator.
 */
public class ExerciseView extends LinearLayout {

	public interface Communicator {
		void resultsOpened(String numLet, String type, int theId);
		void resultsClosed(String numLet, String type, int theId);
		void playExercise(Intent goExercise);
		void goResults(Intent resultsIntent);
		void saveRecord(Map<String, String> saveData);
		void saveNote(Map<String, String> saveData);
	}

	Context mContext;
	Communicator communicator;
	FileHelper fileHelper;

	String numLet = "";
	String type = "exercise";
	String entryId = "0";
	String exerciseId = "0";
	int extraId = 0;
	String custom = "0";
	String customVid = "0";
	String presetId = "0";
	JSONObject extraClientData;
	boolean onTrackingResults = false;
	boolean isOpen = false;
	Intent goExerciseIntent;
	Intent goResultsIntent;
	String sets = "", reps = "", tempo = "", rest = "", intensity = "";

	ImageView thumb;
	TextView numberLetterText;
	TextView exerciseNameText;
	TextView prescriptionText;
	ViewGroup resultsPanel;
	ViewGroup recordsetsHolder;
	EditText noteField;
	TextView noteWaiting;
	ViewGroup dimLayer;
	Space bottomSpace;

	public ExerciseView(Context context) {
		super(context);
		mContext = context;
		fileHelper = new FileHelper(context);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.exercise_view_layout, this, true);
		thumb = (ImageView) findViewById(R.id.exerciseThumb);
		numberLetterText = (TextView) findViewById(R.id.numberLetterText);
		exerciseNameText = (TextView) findViewById(R.id.exerciseNameText);
		prescriptionText = (TextView) findViewById(R.id.prescriptionText);
		resultsPanel = (ViewGroup) findViewById(R.id.resultsPanel);
		recordsetsHolder = (ViewGroup) findViewById(R.id.recordsetsHolder);
		noteField = (EditText) findViewById(R.id.noteField);
		noteWaiting = (TextView) findViewById(R.id.noteWaiting);
		dimLayer = (ViewGroup) findViewById(R.id.exerciseDimLayer);
		bottomSpace = (Space) findViewById(R.id.exerciseBottomSpace);

		thumb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (goExerciseIntent != null) {
					communicator.playExercise(goExerciseIntent);
				}
			}
		});
		findViewById(R.id.resultsButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				communicator.goResults(goResultsIntent);
			}
		});
		findViewById(R.id.recordButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isOpen) {
					closeSesameInBackground();
					communicator.resultsClosed(numLet, type, getTheId());
				} else {
					isOpen = true;
					resultsPanel.setVisibility(View.VISIBLE);
					communicator.resultsOpened(numLet, type, getTheId());
				}
			}
		});
		findViewById(R.id.saveNoteButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Map<String, String> saveData = idsAndDate();
				saveData.put("note", noteField.getText().toString());
				communicator.saveNote(saveData);
				checkForSaveLaters();
			}
		});
	}

	public void setCommunicator(Communicator communicator) {
		this.communicator = communicator;
	}

	public void setNumberLetter(String numLet) {
		this.numLet = numLet;
		numberLetterText.setText(numLet);
	}

	public void setExerciseName(String name, boolean showName) {
		exerciseNameText.setText(name);
		exerciseNameText.setVisibility(showName ? View.VISIBLE : View.GONE);
	}

	public void setThumbResource(int resId) {
		thumb.setImageResource(resId);
	}

	public void setThumbBitmap(Bitmap bitmap) {
		thumb.setImageBitmap(bitmap);
	}

	public void setThumbFromUrl(String url, String file) {
		Ion.with(mContext).load(url).withBitmap().placeholder(R.drawable.thumbnail_placeholder).intoImageView(thumb);
	}

	public void setShowDefaultImage(boolean showDefault) {
		if (showDefault) {
			thumb.setImageResource(R.drawable.thumbnail_placeholder);
		}
	}

	private void showPrescription() {
		prescriptionText.setText("Sets " + sets + "  Reps " + reps + "  Tempo " + tempo + "  Rest " + rest
				+ "  Intensity " + intensity);
	}

	public void setSets(String sets) { this.sets = sets; showPrescription(); }
	public void setReps(String reps) { this.reps = reps; showPrescription(); }
	public void setTempo(String tempo) { this.tempo = tempo; showPrescription(); }
	public void setRest(String rest) { this.rest = rest; showPrescription(); }
	public void setIntensity(String intensity) { this.intensity = intensity; showPrescription(); }

	public void setHasBottomSpace(boolean hasBottomSpace) {
		bottomSpace.setVisibility(hasBottomSpace ? View.VISIBLE : View.GONE);
	}

	public void setEntryIdExerciseId(String entryId, String exerciseId) {
		this.entryId = entryId;
		this.exerciseId = exerciseId;
	}

	public void setExtraId(int extraId) { this.extraId = extraId; }

	public void setType(String type) { this.type = type; }
	public String getType() { return type; }

	/**
	 * The exercise id for an exercise row, else the extra id.
	 */
	public int getTheId() {
		return type.equals("exercise") ? Integer.parseInt(exerciseId) : extraId;
	}

	public void setCustom(String custom, String customVid) {
		this.custom = custom;
		this.customVid = customVid;
	}

	public void setPresetId(String presetId, JSONObject extraClientData) {
		this.presetId = presetId;
		this.extraClientData = extraClientData;
	}

	public void setOnTrackingResults(boolean onTrackingResults) {
		this.onTrackingResults = onTrackingResults;
		numberLetterText.setVisibility(onTrackingResults ? View.GONE : View.VISIBLE);
	}

	public void setGoExerciseIntent(Intent goExerciseIntent) { this.goExerciseIntent = goExerciseIntent; }
	public void setGoResultsIntent(Intent goResultsIntent) { this.goResultsIntent = goResultsIntent; }

	/**
	 * A row for each recordset: its name, a field holding the last record and its units.
	 */
	public void setRecordsFromJSON(JSONObject lastRecords, JSONArray recordsets) {
		recordsetsHolder.removeAllViews();
		for (int i = 0; i < recordsets.length(); i++) {
			final JSONObject recordset = recordsets.optJSONObject(i);
			final String setId = recordset.optString("set_id");
			LinearLayout setRow = new LinearLayout(mContext);
			setRow.setTag(setId);
			TextView name = new TextView(mContext);
			name.setTextColor(Color.WHITE);
			name.setText(recordset.optString("name"));
			setRow.addView(name);
			final EditText recordField = new EditText(mContext);
			recordField.setTextColor(Color.WHITE);
			recordField.setMinEms(4);
			JSONObject lastRecord = lastRecords.optJSONObject(setId);
			if (lastRecord != null) {
				recordField.setText(lastRecord.optString("record"));
			}
			setRow.addView(recordField);
			TextView units = new TextView(mContext);
			units.setTextColor(Color.WHITE);
			units.setText(recordset.optString("units"));
			setRow.addView(units);
			Button save = new Button(mContext);
			save.setText("Save");
			save.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Map<String, String> saveData = idsAndDate();
					saveData.put("set_id", setId);
					saveData.put("record", recordField.getText().toString());
					communicator.saveRecord(saveData);
					checkForSaveLaters();
				}
			});
			setRow.addView(save);
			TextView waiting = new TextView(mContext);
			waiting.setTextColor(getResources().getColor(R.color.ptd_light_grey));
			waiting.setText("Waiting to upload");
			waiting.setVisibility(View.GONE);
			setRow.addView(waiting);
			recordsetsHolder.addView(setRow);
		}
	}

	public void setRecordNote(JSONObject lastRecordNote) {
		noteField.setText(lastRecordNote.optString("note"));
	}

	private Map<String, String> idsAndDate() {
		Map<String, String> saveData = new LinkedHashMap<String, String>();
		saveData.put("date", new SimpleDateFormat("dd MMM yyyy").format(new Date()));
		saveData.put("entry_id", entryId);
		saveData.put("type", type);
		saveData.put("extra_id", Integer.toString(extraId));
		saveData.put("exercise_id", exerciseId);
		saveData.put("preset_id", presetId);
		return saveData;
	}

	public boolean getIsOpen() {
		return isOpen;
	}

	/**
	 * Closes the results panel without telling the host.
	 */
	public void closeSesameInBackground() {
		isOpen = false;
		resultsPanel.setVisibility(View.GONE);
	}

	public void dim() {
		dimLayer.setVisibility(View.VISIBLE);
	}

	public void unDim() {
		dimLayer.setVisibility(View.GONE);
	}

	/**
	 * Shows this row's saves that wait in the recordsToServer list for upload, marked as waiting.
	 */
	public void checkForSaveLaters() {
		String rowPart = "e" + entryId + type + extraId + "d";
		for (String filename : fileHelper.loadArray("recordsToServer")) {
			if (filename.startsWith("notemap" + rowPart)) {
				noteField.setText(fileHelper.readMapFromFile(filename).get("note"));
				noteWaiting.setVisibility(View.VISIBLE);
			}
			for (int i = 0; i < recordsetsHolder.getChildCount(); i++) {
				ViewGroup setRow = (ViewGroup) recordsetsHolder.getChildAt(i);
				if (filename.startsWith("recmaps" + setRow.getTag() + rowPart)) {
					((EditText) setRow.getChildAt(1)).setText(fileHelper.readMapFromFile(filename).get("record"));
					setRow.getChildAt(4).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
