/*
 * Models one scheduled calendar item built from a server JSON object and turns user actions on it
 * into navigation or a server request. The constructor parses the JSON fields, then derives the
 * Date and the display strings for day and time. Check-in and undo post a form on a background
 * task that drives the host's progress indicator through Communicator, while viewCompanion
 * dispatches on the entry type to open a program, a progress sheet, an attachment or an alert. The
 * Communicator supplies the current user and launches activities, so setCommunicator must be
 * called before any check-in or viewing call.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.taldarel.Adherence;
import com.taldarel.FoodDiary;
import com.taldarel.InstNut;
import com.taldarel.PTDUser;
import com.taldarel.ProgressPhotoSheet;
import com.taldarel.ResultsTrackingSheet;
import com.taldarel.ShowProgram;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarEntry {
	FileHelper fileHelper;
	Communicator communicator;
	TimeHelper timeHelper = new TimeHelper();
	
	Context mContext;
	
	String title = "";
	String dateString = "", notes = "", type = "", attachmentType = "";
	String filePath = "";
	/**
	 * Ids parsed from JSON strings; scheduledId serves as the program id for Program entries and
	 * as the id to match for text attachments.
	 */
	int eventId = 0, scheduledId = 0, progNum = 0;
	/**
	 * Check-in time in seconds since the epoch; zero after checkInUndo.
	 */
	long checkInTime = 0;
	
	Date date = new Date();
	String dateText = "", timeText = "";
	
	List<Exception> exceptions = new ArrayList<Exception>();
	
	/**
	 * Implemented by the host screen: progress start and stop around the server call, launching
	 * the prepared Intent, and access to the signed-in user whose ids and token go into requests.
	 */
	public interface Communicator {
		public void startProgress();
		public void stopProgress();
		public void viewCompanion(Intent goToTransferedActivity);
		public PTDUser getPTDUser();
	}
	
	/**
	 * Field parsing must run before dealWithTime, which reads dateString; a failure in either
	 * propagates out of the constructor.
	 */
	public CalendarEntry(Context context, JSONObject objectEntry) {
		mContext = context;
		
		fileHelper = new FileHelper(mContext);
		
		processJSONObject(objectEntry);
		
		
		dealWithTime();
	}

	public Date getDate() {
		return date;
	}
	public String getType() {
		return type;
	}
	
	public String getDateText() {
		return dateText;
	}

	public String getTimeText() {
		return timeText;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDateString() {
		return dateString;
	}
	
	public String getNotes() {
		return notes;
	}

	public double getCheckInTime() {
		return this.checkInTime;
	}

	/**
	 * Returns a fresh formatter on every call, so callers never share one SimpleDateFormat
	 * instance; the pattern gives weekday abbreviation, two-digit day and month abbreviation.
	 */
	public static SimpleDateFormat getSimpleDateFormatForDateString() {
		return new SimpleDateFormat("EEE dd MMM");
	}
	
	private void processJSONObject(JSONObject obj) {
		title = obj.optString("title");
		type = obj.optString("type");
		dateString = obj.optString("date_string");
		notes = obj.optString("notes");
		// optString yields an empty string for a missing key and Integer.parseInt throws
		// NumberFormatException on it, so event_id, scheduled_id, prog_num and check_in_time must
		// all be present and numeric.
		eventId = Integer.parseInt(obj.optString("event_id"));
		scheduledId = Integer.parseInt(obj.optString("scheduled_id"));
		progNum = Integer.parseInt(obj.optString("prog_num"));
		checkInTime = Long.parseLong(obj.optString("check_in_time"));
		attachmentType = obj.optString("attachment_type");
		filePath = obj.optString("file_path");
	}

	/**
	 * Derives date from date_string via TimeHelper, then formats it twice: dateText with the
	 * weekday/day/month pattern and timeText in 12-hour form with an am/pm marker, so 14:30 shows
	 * as 02:30 followed by PM.
	 */
	private void dealWithTime() {
		date = timeHelper.scheduleDateStringToDate(getDateString());
		SimpleDateFormat formatter = getSimpleDateFormatForDateString();
		dateText = formatter.format(date);
		formatter = new SimpleDateFormat("hh:mm aaa");
		timeText = formatter.format(date);
		
	}

	/**
	 * The server receives the current moment formatted by TimeHelper, while checkInTime holds the
	 * entry's scheduled date in milliseconds divided by 1000, i.e. seconds.
	 */
	public void checkIn() {
		Date dateNow = new Date();
		String checkInTimeString = timeHelper.scheduleDatetoString(dateNow);
		checkInTime = (date.getTime())/1000;
		checkInToServer(checkInTimeString);
	}
	
	/**
	 * Zeroes the local check-in and posts the same request with an empty time string.
	 */
	public void checkInUndo() {
		checkInTime = 0;
		String checkInTimeString = "";
		checkInToServer(checkInTimeString);
	}

	/**
	 * Builds the checkIn form in insertion order from the user's id, token, client and trainer ids
	 * plus this entry's event id; a new CheckInTask is made per call because an AsyncTask instance
	 * can execute only once.
	 */
	private void checkInToServer(String checkInTimeString) {
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("rtype", "checkIn");
		postData.put("uid", Integer.toString(communicator.getPTDUser().getUserId()));
		postData.put("token", communicator.getPTDUser().getToken());
		postData.put("event_id", Integer.toString(eventId));
		postData.put("check_in_time_string", checkInTimeString);
		postData.put("cuid", Integer.toString(communicator.getPTDUser().getClientId()));
		postData.put("truid", Integer.toString(communicator.getPTDUser().getTrainerId()));
		
		CheckInTask checkIn = new CheckInTask();
		checkIn.execute(postData);
	}

	/**
	 * Program stores scheduledId, progNum and an empty title on the shared user before launching
	 * ShowProgram; Assessment and Fill Form only show an alert. Update Progress sits in a separate
	 * if, but the type strings are distinct so at most one branch runs; any other type does
	 * nothing.
	 */
	public void viewCompanion() {
		PTDUser user = communicator.getPTDUser();
		if (type.equals("Program")) {
			Intent goViewCompanionIntent = new Intent(mContext,
					ShowProgram.class);
			user.setProgramId(scheduledId);
			user.setProgramNumber(progNum);
			user.setProgramTitle("");
            communicator.viewCompanion(goViewCompanionIntent);
		} else if (type.equals("Assessment")) {
			String title = "Assessments";
			String message = "Assessments must be completed on the main website";
			alertMessage(message, title);
			
		} else if (type.equals("Fill Form")) {
			String title = "Forms";
			String message = "Forms must be viewed on the main website";
			alertMessage(message, title);
		} else if (type.equals("View Attachment")) {
			goAttachment();
		} 
		if (type.equals("Update Progress")) {
			goUpdateProgress();
		}
	}
	
	/**
	 * Expects a title with at least one colon: the text between the first and second colon is
	 * split on slashes and trimmed, so Update: Food Diary / Progress Photos gives two names and a
	 * chooser dialog, while a single name opens directly. Without a colon, titleCuts[1] throws.
	 */
	private void goUpdateProgress() {
		String[] titleCuts = title.split(":");
		String[] thingsArrayNotTrimmed = titleCuts[1].split("/");
		String[] thingsArray = new String[thingsArrayNotTrimmed.length];
		
		for (int i = 0; i < thingsArrayNotTrimmed.length; i++) {
			thingsArray[i] = thingsArrayNotTrimmed[i].trim();
		}
	
		if (thingsArray.length == 1) {
			goUpdateThing(thingsArray[0]);
		} else {
			List<String> thingList = Arrays.asList(thingsArray);
			// cs is final so the click listener can read it; which is the tapped row index into
			// the same array.
			final CharSequence[] cs = thingList.toArray(new CharSequence[thingList.size()]);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Update");
			builder.setItems(cs, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		            	goUpdateThing(cs[which].toString());
		           }
			});
			builder.show();
		}
	}


	/**
	 * Names must match exactly after trimming; an unrecognised name is ignored.
	 */
	public void goUpdateThing(String toUpdate) {
		if (toUpdate.equals("Food Diary")) {
			openFoodDiary();
			
		} else if (toUpdate.equals("Adherence Chart")) {
			openAdherenceChart();
		} else if (toUpdate.equals("Progress Photos")) {
			openProgressPhotos();
		} else if (toUpdate.equals("Results Tracking")) {
			openResultsTracking();
		}
	}
	

	public void openFoodDiary() {
		Intent foodIntent = new Intent(mContext, FoodDiary.class);
		foodIntent.putExtra("dateSet", "no");
		communicator.viewCompanion(foodIntent);
	}
	
	public void openAdherenceChart() {
		Intent adherenceIntent = new Intent(mContext, Adherence.class);
		adherenceIntent.putExtra("dateSet", "no");
		communicator.viewCompanion(adherenceIntent);
	}
	
	public void openProgressPhotos() {
		Intent photosIntent = new Intent(mContext, ProgressPhotoSheet.class);
		communicator.viewCompanion(photosIntent);
	}
	
	public void openResultsTracking() {
		Intent resultsIntent = new Intent(mContext, ResultsTrackingSheet.class);
		communicator.viewCompanion(resultsIntent);
	}

	/**
	 * Opens the attachment according to attachmentType; any other type does nothing.
	 */
	private void goAttachment() {
		PTDUser user = communicator.getPTDUser();
		if (attachmentType.equals("pdf")) {
			// The last path segment of filePath is the name searched for in the local PTDVideos
			// folder, which is also used for PDFs.
			String[] parts = FileHelper.splitPath(filePath);
			String PDFFileName = parts[parts.length - 1];
			
			ArrayList<String> PDFFiles = getVideoFileList();
			String PDFOnSD = "no";
			for (String pd : PDFFiles) {
				if (pd.equals(PDFFileName)) {
					PDFOnSD = "yes";
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (PDFOnSD.equals("yes")) {
				File sdCard = Environment.getExternalStorageDirectory();
				intent.setDataAndType(Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + PDFFileName)),"application/pdf");
			} else {
				// Not found locally: the remote filePath, encoded as a query value, is appended to a
				// web document viewer address and opened as HTML.
				String url = filePath;
				intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(url)), "text/html");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Any exception from launching, such as no app able to handle the Intent, is reported
			// as a missing PDF viewer.
			try {
				communicator.viewCompanion(intent);    
			} catch (Exception e) {
				String tMess = "You need to install a PDF viewer app to read PDF's";
				Toast.makeText(mContext, tMess, Toast.LENGTH_SHORT).show();
			}
				
		} else if (attachmentType.equals("text")) {
			// Text attachments come from a JSON array cached in a file named after the client id;
			// every element whose id equals scheduledId launches InstNut, so duplicate ids would
			// open several screens.
			String fileName = "PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
			String textAttachmentData = fileHelper.readFromFile(fileName);
			try {
				JSONArray textDataArray = new JSONArray(textAttachmentData);
				for (int i = 0; i < textDataArray.length(); i++) {
					JSONObject jsonObject = textDataArray.getJSONObject(i);
					TextAttachment attach = new TextAttachment();
					attach.setTitle(jsonObject.optString("title"));
					attach.setContent(jsonObject.optString("content"));
					attach.setAttachmentId(Integer.parseInt(jsonObject.optString("id")));
					
					if (attach.getAttachmentId() == scheduledId) {
						Intent InstrIntent = new Intent(mContext, InstNut.class);
						InstrIntent.putExtra("title", attach.getTitle());
						InstrIntent.putExtra("data", attach.getContent());
						InstrIntent.putExtra("backTo", "sched");
						communicator.viewCompanion(InstrIntent);
					}
				}
			} catch (Exception e) {
				// Empty or malformed file content and non-numeric ids all end here with the same
				// toast.
				String tMess = "There was a problem loading the text";
				Toast.makeText(mContext, tMess, Toast.LENGTH_SHORT).show();
			}
			
		} else if (attachmentType.equals("video")) {
			
			
			String[] parts = FileHelper.splitPath(filePath);
			String vFileName = parts[parts.length - 1];
			
            ArrayList<String> videoFiles = this.getVideoFileList();
            String vidOnSD = "no";
            for (String vd : videoFiles) {
            	if (vd.equals(vFileName)) {
            		vidOnSD = "yes";
            	}
            }
            if (vidOnSD.equals("yes")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File sdCard = Environment.getExternalStorageDirectory(); 
                intent.setDataAndType(Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + vFileName)),"video/mp4");
                // Videos launch straight through mContext rather than Communicator, and launch
                // failures are not caught here.
                mContext.startActivity(intent);   
            } else {
            	String url = filePath;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Otherwise filePath is handed to the player as a remote mp4 stream.
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                mContext.startActivity(intent);
            }
		}
	}
	
	/**
	 * Returns bare names, not paths; listFiles gives null when the folder is missing or
	 * unreadable, which yields an empty list.
	 */
	public ArrayList<String> getVideoFileList(){
        ArrayList<String> fileNames = new ArrayList<String>();
        
        String path = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
        // Collect the names of all files in the folder
        File f = new File(path);
        File[] file = f.listFiles();
        if (file != null) {
            for (File aFile : file) {
            	fileNames.add(aFile.getName());
            }
        }
			
		return fileNames;
	}
	
	/**
	 * The single OK button has an empty listener, so tapping it only dismisses the dialog.
	 */
	private void alertMessage(String message, String title) {
		new AlertDialog.Builder(mContext)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	/**
	 * Runs the POST off the UI thread; onPreExecute and onPostExecute run on the UI thread, so
	 * startProgress and stopProgress bracket the request.
	 */
	private class CheckInTask extends AsyncTask<Map<String, String>, String, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String returnString = "";
			
			Map<String, String> postData = params[0];
			
			try {
				returnString = fileHelper.postToServer(postData);
			} catch (Exception e) {
				e.printStackTrace();
				returnString = "noInternet";
			}
			return returnString;
		}
		@Override
		protected void onPostExecute(String result) {
	        for (Exception e : exceptions) {
	            Log.e("Exception", "File write failed: " + e.toString());
	        }
	        
	        communicator.stopProgress();
	        
	        if(result.equals("noInternet")) {
	        	String TMess = "There was a problem with your intenet connection";
				Toast.makeText(mContext, TMess, Toast.LENGTH_LONG).show();
	        }
			
	    }
		@Override
		protected void onPreExecute() {
			communicator.startProgress();
		}
		
		@Override
		protected void onProgressUpdate(String... text) {
	       
	    }
		
		
	}

	/**
	 * Must precede checkIn, checkInUndo and viewCompanion, which all dereference communicator.
	 */
	public void setCommunicator(Communicator c) {
		this.communicator = c;
		
	}

}
