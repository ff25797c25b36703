package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.views.ScheduleEntryView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selected client's schedule, one ScheduleEntryView per entry. Saves queued offline are
 * uploaded first when there is a network; without one the schedule saved last is shown.
 */
public class MainActivity extends LogoutActivity implements CalendarEntry.Communicator {

	Context mContext;
	PTDUser user;
	FileHelper fileHelper;
	CustomColors colors;
	ViewGroup progressRotator;
	ViewGroup scheduleHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		user = new PTDUser(mContext);
		fileHelper = new FileHelper(mContext);
		colors = new CustomColors(mContext);
		setContentView(R.layout.main_layout);
		setTitle(user.getClientUserName());
		progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
		scheduleHolder = (ViewGroup) findViewById(R.id.scheduleHolder);
		colors.updateActionBar(getSupportActionBar());
		colors.setOverflowButtonColor(this);
		colors.updateBackgroundImage(findViewById(R.id.mainBackground));
		colors.updateProgressRotator(progressRotator);
		if (fileHelper.haveNetworkConnection()) {
			new UploadSavedTask().execute();
			new LoadScheduleTask().execute();
		} else {
			String saved = fileHelper.readFromFile(scheduleFileName());
			if (!saved.equals("prob")) {
				showSchedule(saved);
			} else {
				Toast.makeText(getBaseContext(), "You need an internet connection to load the schedule", Toast.LENGTH_LONG).show();
			}
		}
	}

	String scheduleFileName() {
		return "PTD_schedule_" + Integer.toString(user.getClientId()) + ".txt";
	}

	/**
	 * Stores what the schedule's entries and the tracking sheet read, then shows an entry view
	 * for each item, with the date bar on the first entry of each day.
	 */
	void showSchedule(String reply) {
		scheduleHolder.removeAllViews();
		try {
			JSONObject scheduleObject = new JSONObject(reply);
			fileHelper.writeToFile(scheduleObject.getJSONArray("text_attachments").toString(),
					"PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt");
			getSharedPreferences("com.taldarel", MODE_PRIVATE).edit()
					.putInt("RTIdForUser" + Integer.toString(user.getClientId()), scheduleObject.optInt("results_tracking_id")).commit();
			JSONArray schedule = scheduleObject.getJSONArray("schedule");
			String lastDate = "";
			ScheduleEntryView entryView = null;
			for (int i = 0; i < schedule.length(); i++) {
				CalendarEntry entry = new CalendarEntry(this, schedule.getJSONObject(i));
				entry.setCommunicator(this);
				entryView = new ScheduleEntryView(this, entry);
				if (!entry.getDateText().equals(lastDate)) {
					entryView.showDate();
					lastDate = entry.getDateText();
				}
				scheduleHolder.addView(entryView);
			}
			if (entryView != null) {
				entryView.removeBottomSpace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startProgress() {
		progressRotator.setVisibility(View.VISIBLE);
	}

	public void stopProgress() {
		progressRotator.setVisibility(View.GONE);
	}

	public void viewCompanion(Intent goToTransferedActivity) {
		startActivity(goToTransferedActivity);
	}

	public PTDUser getPTDUser() {
		return user;
	}

	private class LoadScheduleTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> postData = new LinkedHashMap<String, String>();
			postData.put("rtype", "getSchedule");
			postData.put("uid", Integer.toString(user.getUserId()));
			postData.put("token", user.getToken());
			postData.put("cuid", Integer.toString(user.getClientId()));
			postData.put("truid", Integer.toString(user.getTrainerId()));
			return fileHelper.postToServer(postData);
		}

		@Override
		protected void onPostExecute(String reply) {
			stopProgress();
			if (reply.equals("noInternet")) {
				Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
			} else if (!fileHelper.hasErrors(reply)) {
				fileHelper.writeToFile(reply, scheduleFileName());
				showSchedule(reply);
			}
		}
	}

	/**
	 * Posts each save queued under recordsToServer and keeps listed only those the portal did not
	 * take.
	 */
	private class UploadSavedTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			List<String> notSent = new ArrayList<String>();
			for (String filename : fileHelper.loadArray("recordsToServer")) {
				String reply = fileHelper.postToServer(fileHelper.readMapFromFile(filename));
				if (reply.equals("noInternet") || fileHelper.hasErrors(reply)) {
					notSent.add(filename);
				}
			}
			fileHelper.saveArray(notSent.toArray(new String[notSent.size()]), "recordsToServer");
			return "";
		}
	}
}
