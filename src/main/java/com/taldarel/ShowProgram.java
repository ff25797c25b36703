/*
 * Shows one training program phase for a client: it reads a cached copy of the server's JSON reply
 * from internal storage, draws it, then refreshes from the server when online. The reply is parsed
 * into instructions, a program count, attachment lists and nested exercise groups, and the
 * selected program is drawn as a column of exercise rows. A menu action starts a chain of
 * background tasks: program data first, then exercise videos and thumbnails, then attachments.
 * Each task starts the next only on success, and the last one records the phase as downloaded.
 * Tracking records and notes are posted to the server, or written to files for later upload when
 * there is no connection. Flag fields and the attachment lists are shared state that ties these
 * steps together.
 */
package com.taldarel;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity that also takes callbacks from the exercise rows it builds, because fillProgramTable
 * gives each row this object as its communicator.
 */
public class ShowProgram extends AppCompatActivity implements ExerciseView.Communicator {

	Context mContext;
	PTDUser user;
	FileHelper fileHelper;
	/**
	 * A drop-down that lists the attachments. It has no button of its own and is opened from the
	 * options menu through performClick.
	 */
	NDSpinner attachmentsSpinner;
	CustomColors colors;

	/**
	 * Holds the busy indicator that startProgress shows and stopProgress hides.
	 */
	ViewGroup progressRotator;
	/**
	 * The container that fillProgramTable empties and refills with exercise rows. resultsOpened
	 * and resultsClosed walk its children.
	 */
	ViewGroup progHolder;
	Toolbar progToolBar;
	AppBarLayout toolbarAppBarLayout;
	NestedScrollView programScroll;

	/**
	 * Set to 1 when the opening refresh gets a reply without errors, and 0 while it runs or after
	 * it fails.
	 */
	int dataRetrievedOk = 0;
	/**
	 * Flags holding 0 or 1 for the three download steps. Each task sets its flag to 0 before
	 * starting and to 1 on success. downloadOrUpdate reads the data and video flags.
	 */
	int dataDownloadedOk = 0;
	int vidsDownloadedOk = 0;
	int attachDownloadedOk = 0;
	/**
	 * Count of save tasks still running. It is shared so that the busy indicator stays on until
	 * the last save ends.
	 */
	int savingRecordsInProgress = 0;
	/**
	 * Becomes "yes" when this program's id is in the client's saved list of downloaded programs;
	 * onCreate checks this once.
	 */
	String hasBeenDownloaded = "no";
	/**
	 * Instructions text from the last parsed reply. The menu offers an Instructions item only when
	 * this is not empty.
	 */
	String instructions = "";
	/**
	 * Number of programs in the phase, taken from the reply's "ppw" field. It sets how many
	 * entries the program spinner gets.
	 */
	int ppw = 1;
	/**
	 * The "exercises" JSON string from the last parsed reply. It is kept so that a spinner change
	 * can redraw another program without parsing the whole reply again.
	 */
	String justProgram = null;
	/**
	 * Attachment lists rebuilt by parseAttachments. attachmentSpinnerItems flattens them in the
	 * order PDFs, videos, texts.
	 */
	ArrayList<attachment> Pdfs = new ArrayList<attachment>();
	ArrayList<attachment> Videos = new ArrayList<attachment>();
	ArrayList<textAttachment> Texts = new ArrayList<textAttachment>();
	ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList<attachmentSpinnerItem>();
	/**
	 * Stays false until the attachments spinner has absorbed its first selection callback, so that
	 * callback does not open an attachment.
	 */
	boolean attachmentsSpinnerSet = false;
	/**
	 * The full reply fetched by the download chain. getExerciseIds reads it to decide which videos
	 * to fetch.
	 */
	String progDownload = null;
	/**
	 * Exceptions collected on background threads and logged later in the tasks' onPostExecute.
	 */
	List<Exception> exceptions = new ArrayList<Exception>();
	List<Exception> downloadExceptions = new ArrayList<Exception>();
	/**
	 * Messages shown as toasts when the attachment download finishes.
	 */
	List<String> idsAfter = new ArrayList<String>();
	/**
	 * Counts selection callbacks from the program spinner. The first one is ignored, so only later
	 * selections reload the table.
	 */
	int flagitemselected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All of the setup sits in one try block, so any failure here is only logged and leaves
		// the screen in whatever state it had reached.
		try {
			super.onCreate(savedInstanceState);
			mContext = this;
			user = new PTDUser(mContext);
			fileHelper = new FileHelper(mContext);
			colors = new CustomColors(mContext);
			setContentView(R.layout.show_program_layout);
			// The views are looked up before setUpToolbar, setColors and the later updateUI,
			// because all of them use these fields.
			attachmentsSpinner = (NDSpinner) findViewById(R.id.attachments_spinner);
			progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
			progHolder = (ViewGroup) findViewById(R.id.prog_holder);
			progToolBar = (Toolbar) findViewById(R.id.progToolbar);
			toolbarAppBarLayout = (AppBarLayout) findViewById(R.id.toolbarAppBarLayout);
			setUpToolbar();
			programScroll = (NestedScrollView) findViewById(R.id.programScroll);
			updateTitle();
			setColors();

			//Check if the program in question has been downloaded previously
			String arrayName = "recordProgramsFor" + Integer.toString(user.getClientId());
			// Marks the phase as already downloaded when its id is in the client's list.
			// downloadOrUpdate uses this mark to choose the label of the download menu item.
			String[] idsOfRecProgsForClient = fileHelper.loadArray(arrayName);
			for (String pid : idsOfRecProgsForClient) {
				if (pid.equals(Integer.toString(user.getProgramId()))) {
					hasBeenDownloaded = "yes";
				}
			}
			//Load program from file if downloaded previously
			String fileName = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";
			// The cached reply is drawn first so the screen works offline. readFromFile returns
			// "prob" when there is no cached copy or it cannot be read, and then nothing is drawn
			// here.
			String loadedprogram = readFromFile(fileName);
			if (!loadedprogram.equals("prob")) {
				updateUI(loadedprogram);
			}
			//Get the program from the server when online
			if (fileHelper.haveNetworkConnection()) {
				// Refreshes from the server even after the cache has been drawn. On a reply
				// without errors, AsyncTaskRunner redraws the screen and overwrites the cached
				// file.
				AsyncTaskRunner runner = new AsyncTaskRunner();
				runner.execute();
			} else {
				String TMess = "You need an internet connection to load the program phase";
				Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
				TMess = "When you get online you can download the program to your device to use at anytime";
				toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//dynamically add options
		getMenuInflater().inflate(R.menu.show_prog_menu, menu);
		// These items depend on state filled in by updateUI, so populateMenu invalidates the menu
		// after each parse to rebuild it here.
		String dOrU = downloadOrUpdate();
		if (!instructions.equals("")) {
			// The order values 2, 6 and 10 place Attachments before Instructions, and both before
			// the download item.
			menu.add(Menu.NONE, R.id.menu_instructions, 6, R.string.instructions)
					.setIcon(R.drawable.ic_menu_paste_holo_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty()) {
			menu.add(Menu.NONE, R.id.menu_attachments, 2, R.string.attachments)
					.setIcon(R.drawable.ic_action_attachment)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		// downloadOrUpdate returns either "download" or "upload". Anything other than "download"
		// shows the update label.
		if (dOrU.equals("download")) {
			menu.add(Menu.NONE, R.id.menu_download, 10, R.string.download_phase)
					.setIcon(R.drawable.ic_menu_save)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			menu.add(Menu.NONE, R.id.menu_download, 10, R.string.update_phase)
					.setIcon(R.drawable.ic_menu_save)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		MenuItem item = menu.findItem(R.id.action_home);
		colors.menuItemColor(item);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A true result from menuItemClicked overrides the superclass result.
		boolean returnBool = super.onOptionsItemSelected(item);
		boolean fromFunction = menuItemClicked(item);
		if (fromFunction) {
			returnBool = true;
		}
		return returnBool;
	}

	public void setUpToolbar()
	{
		// The second toolbar holds one item that opens the hidden program spinner. Its title is
		// later replaced with the selected program label by setSpinnerButtonText.
		progToolBar.setTitle(R.string.program1);
		progToolBar.inflateMenu(R.menu.choose_program_number_toolbar);
		progToolBar.setOnMenuItemClickListener(
				new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						boolean handled=false;
						if (item.getItemId() == R.id.choose_program_number) {
							workSpinner();
							handled=true;
						}
						return handled;
					}
				});
	}

	public void populateMenu()
	{
		// Makes onCreateOptionsMenu run again so that items depending on the parsed reply appear
		// or disappear.
		invalidateOptionsMenu();
	}

	/**
	 * Handles the fixed items and the items added dynamically. It returns true for the home,
	 * instructions and download items and falls back to the superclass for ids it does not know.
	 */
	public boolean menuItemClicked(MenuItem item) {
		int itemId = item.getItemId();
		boolean returnBool = false;
		try {
			if (itemId == R.id.action_home) {
				goHome();
				returnBool = true;
			} else if (itemId == R.id.action_logout) {
				// Logout starts the intent from user.resetAndReauth and then finishes this screen.
				startActivity(user.resetAndReauth());
				finish();
			} else if (itemId == R.id.menu_attachments) {
				// The attachment list is shown by opening the spinner's drop-down. Selections are
				// handled by the listener set in attachmentsSpinnerListenAndLoad.
				workAttachmentsSpinner();
			} else if (itemId == R.id.menu_instructions) {
				// Instructions open in InstNut with the text passed as "data" and "prog" passed as
				// "backTo".
				Intent InstrIntent = new Intent(this, InstNut.class);
				InstrIntent.putExtra("title", getString(R.string.instructions));
				InstrIntent.putExtra("data", instructions);
				InstrIntent.putExtra("backTo", "prog");
				startActivity(InstrIntent);
				returnBool = true;
			} else if (itemId == R.id.menu_download) {
				// Both branches show a confirm dialog that differs only in wording. The network is
				// checked again when Ok is pressed, because the connection may have changed while
				// the dialog was open.
				if (downloadOrUpdate().equals("download")) {
					new AlertDialog.Builder(this)
							.setTitle("Confirm download")
							.setMessage("Click ok to save this program phase to your device. You can then use it even when you are not connected to the interent.")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (fileHelper.haveNetworkConnection()) {
										// Starts the three-step download chain, which begins with
										// AsyncDownloadAndSaveData.
										downloadThePhase();
									} else {
										String TMess = "You need an internet connection to download the program phase";
										Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				} else {
					new AlertDialog.Builder(this)
							.setTitle("Confirm download")
							.setMessage("Click Ok to check for any changes your trainer may have made and to update the program phase on your device.")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (fileHelper.haveNetworkConnection()) {
										downloadThePhase();
									} else {
										String TMess = "You need an internet connection to download the program phase";
										Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
				returnBool = true;
			}else {
				returnBool = super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}

		return returnBool;
	}

	public void goSelectClient() {
		Intent mainIntent = new Intent(this, TrainerSelector.class);
		startActivity(mainIntent);
	}

	public void fillProgramTable(String justProgram, int progNumber) //Fills the screen with exercise views
	{
		try {
			// The folder listing is read once per call, so each row can check for a cached
			// thumbnail without scanning the folder again.
			ArrayList<String> thumbFiles = getVideoFileList();
			// Old rows are removed first, so each call shows only the requested program.
			progHolder.removeAllViews();
			char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
			// Expected shape: the phase object maps "1".."n" to programs. Each program maps the
			// letters "A", "B", … to groups, and each group maps "1".."m" to exercises.
			JSONObject phaseObject = new JSONObject(justProgram);
			JSONObject programObject = new JSONObject(phaseObject.optString(Integer.toString(progNumber)));
			int numABC = programObject.length();
			// Group keys are read as consecutive letters from A, one for each key the program has,
			// so a program with three keys must use A, B and C. If a letter is missing, optString
			// returns "", the JSONObject constructor throws, and drawing ends in the catch.
			for (int i = 1; i <= numABC; i++) {
				String letter = Character.toString(letters[i - 1]);
				JSONObject ABCObject = new JSONObject(programObject.optString(letter));
				int exCount = ABCObject.length();
				for (int ei = 1; ei <= exCount; ei++) {
					String ebit = Integer.toString(ei);
					JSONObject exerciseObject = new JSONObject(ABCObject.optString(ebit));
					String exerciseId = exerciseObject.optString("excersise_id");
					String entryId = exerciseObject.optString("entry_id");
					String sets = exerciseObject.optString("sets");
					String reps = exerciseObject.optString("reps");
					String tempo = exerciseObject.optString("tempo");
					String rest = exerciseObject.optString("rest");
					String intensity = exerciseObject.optString("intensity");
					String excersiseName = exerciseObject.optString("excersise_name");
					String note = exerciseObject.optString("note");
					String custom = exerciseObject.optString("custom");
					String customVid = exerciseObject.optString("custom_vid");
					String recordsetsJSONString = exerciseObject.optString("recordsets");
					JSONArray recordsets = new JSONArray(recordsetsJSONString);
					String lastRecordsJSONString = exerciseObject.optString("last_record");
					JSONObject lastRecords = new JSONObject(lastRecordsJSONString);
					String lastRecordNoteJSONString = exerciseObject.optString("last_record_note");
					JSONObject lastRecordNote = new JSONObject(lastRecordNoteJSONString);

					ExerciseView newRow = new ExerciseView(this);
					// The row label joins the group letter and the position, so the second
					// exercise of group B is "B2". resultsOpened and resultsClosed find rows by
					// this label.
					String numLet = letter + Integer.toString(ei);
					newRow.setNumberLetter(numLet);
					newRow.setEntryIdExerciseId(entryId, exerciseId);
					newRow.setCommunicator(this);
					String thumbSrc, thumbFile;
					// Custom exercises use the custom media host and "cvd" names; standard
					// exercises use the exercise host and "vd…m_thumb.png" names. These must match
					// the names downloadThumbnail writes, or cached copies are not found.
					if (custom.equals("1")) {
						thumbSrc = "http://custom-media.example/cvd" + exerciseId + "_thumb_00001.png";
						thumbFile = "cvd" + exerciseId + "_thumb_00001.png";
					} else {
						thumbSrc = "http://exercise-media.example/vd" + exerciseId + "m_thumb.png";
						thumbFile = "vd" + exerciseId + "m_thumb.png";
					}
					String thumbOnSD = "no";
					for (String s : thumbFiles) {
						if (s.equals(thumbFile)) {
							thumbOnSD = "yes";
						}
					}

					// Thumbnail sources in order of priority: the bundled placeholder for custom
					// exercises with no video, then a cached file in PTDVideos, then the remote
					// URL.
					if (custom.equals("1") && customVid.equals("0")) {
						int id = getResources().getIdentifier("com.taldarel:drawable/no_vid_thumb", null, null);
						newRow.setThumbResource(id);
					} else if (thumbOnSD.equals("yes")) {
						String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
						Bitmap bmp = BitmapFactory.decodeFile(RootDir + "/" + thumbFile);
						newRow.setThumbBitmap(bmp);
					} else {
						newRow.setThumbFromUrl(thumbSrc, thumbFile);
					}

					newRow.setExerciseName(excersiseName, true);
					newRow.setCustom(custom, customVid);
					newRow.setSets(sets);
					newRow.setReps(reps);
					newRow.setRest(rest);
					newRow.setTempo(tempo);
					newRow.setIntensity(intensity);
					newRow.setRecordsFromJSON(lastRecords, recordsets);
					newRow.setRecordNote(lastRecordNote);
					newRow.checkForSaveLaters();

					// Each row carries its own prebuilt intents for the exercise and results
					// screens. The record data is passed as the raw JSON strings, not as the
					// parsed objects.
					Intent progIntent = new Intent(mContext, ShowExercise.class);
					progIntent.putExtra("exerciseId", exerciseId);
					progIntent.putExtra("entryId", entryId);
					progIntent.putExtra("sets", sets);
					progIntent.putExtra("reps", reps);
					progIntent.putExtra("tempo", tempo);
					progIntent.putExtra("rest", rest);
					progIntent.putExtra("intensity", intensity);
					progIntent.putExtra("excersiseName", excersiseName);
					progIntent.putExtra("note", note);
					progIntent.putExtra("custom", custom);
					progIntent.putExtra("customVid", customVid);
					progIntent.putExtra("lastRecordsJSON", lastRecordsJSONString);
					progIntent.putExtra("recordsetsJSON", recordsetsJSONString);
					progIntent.putExtra("lastRecordNoteJSON", lastRecordNoteJSONString);
					newRow.setGoExerciseIntent(progIntent);
					Intent resultsIntent = new Intent(mContext, ResultsMain.class);
					resultsIntent.putExtra("backTo", "prog");
					resultsIntent.putExtra("extraExerciseType", "exerciseId");
					resultsIntent.putExtra("title", excersiseName);
					resultsIntent.putExtra("theId", exerciseId);
					newRow.setGoResultsIntent(resultsIntent);
					progHolder.addView(newRow);
					// Every row gets bottom spacing except the last row of the last group. For
					// example, with group A holding two rows and group B holding one, A1 and A2
					// get spacing and B1 does not.
					if (i != numABC || ei != exCount) {
						newRow.setHasBottomSpace(true);
					}
				}
			}
		} catch (Exception e) {
			// A malformed exercise stops drawing at that point, and the rows already added stay on
			// screen.
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * Dims every row except the one labelled numLet and closes any of them that is open, leaving
	 * focus on the sender. The type and theId arguments are not used.
	 */
	public void resultsOpened(String numLet, String type, int theId) {
		ExerciseView sendingView = null;
		for (int i = 0; i < progHolder.getChildCount(); i++) {
			View thisView = progHolder.getChildAt(i);
			if (thisView instanceof ExerciseView) {
				ExerciseView thisExerciseView = (ExerciseView) thisView;
				if (thisExerciseView.numLet.equals(numLet)) {
					sendingView = thisExerciseView;
				} else {
					thisExerciseView.dim();
					if (thisExerciseView.getIsOpen()) {
						thisExerciseView.closeSesameInBackground();
					}
				}
			}
		}
		final ExerciseView gotSendingView = sendingView;
		if (sendingView != null) {
			// The scroll is posted to the looper so it runs after this call returns, and reads the
			// sender's position at that time.
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int vTop = gotSendingView.getTop();
					int vBottom = gotSendingView.getBottom();
					int sHeight = programScroll.getHeight();
					// The scroll target centres the row in the viewport. A row spanning 400 to 600
					// in a scroll view 800 high gives (400+600-800)/2 = 100.
					int scrollTo = (vTop + vBottom - sHeight) / 2;
					ObjectAnimator anim = ObjectAnimator.ofInt(programScroll, "scrollY", scrollTo);
					anim.setDuration(1000).start();
					// The app bar collapses only when the scroll goes past one toolbar height, so
					// rows near the top keep it visible.
					if (scrollTo > progToolBar.getHeight()) {
						toolbarAppBarLayout.setExpanded(false);
					}
				}
			});
		}
	}

	/**
	 * Reverses resultsOpened: every row is undimmed, the sender is centred again with the same
	 * formula, and the app bar is always expanded.
	 */
	public void resultsClosed(String numLet, String type, int theId) {
		ExerciseView sendingView = null;
		for (int i = 0; i < progHolder.getChildCount(); i++) {
			View thisView = progHolder.getChildAt(i);
			if (thisView instanceof ExerciseView) {
				ExerciseView thisExerciseView = (ExerciseView) thisView;
				thisExerciseView.unDim();
				if (thisExerciseView.numLet.equals(numLet)) {
					sendingView = thisExerciseView;
				}
			}
		}
		final ExerciseView gotSendingView = sendingView;
		if (sendingView != null) {
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int vTop = gotSendingView.getTop();
					int vBottom = gotSendingView.getBottom();
					int sHeight = programScroll.getHeight();
					int scrollTo = (vTop + vBottom - sHeight) / 2;
					ObjectAnimator anim = ObjectAnimator.ofInt(programScroll, "scrollY", scrollTo);
					anim.setDuration(1000).start();
					toolbarAppBarLayout.setExpanded(true);
				}
			});
		}
	}

	public void playExercise(Intent goExercise) {
		startActivity(goExercise);
	}

	public void goResults(Intent resultsIntent) {
		startActivity(resultsIntent);
	}

	/**
	 * Adds the phase id, request type, user id and token to the caller's map, changing it in
	 * place. It then posts the map now, or stores it on disk when there is no connection.
	 */
	public void saveRecord(Map<String, String> saveParams)
	{
		saveParams.put("save_phase_id", Integer.toString(user.getProgramId()));
		String rType = "saveTrackingRecord";
		saveParams.put("rtype", rType);
		saveParams.put("uid", Integer.toString(user.getUserId()));
		saveParams.put("token", user.getToken());

		if (fileHelper.haveNetworkConnection()) {
			SaveRecordTask saveRecordTask = new SaveRecordTask();
			saveRecordTask.execute(saveParams);
		} else {
			// Offline file names start with "recmaps", then the set id, then "e".
			// saveRecordToSaveLater appends the rest.
			String saveFilenameStart = "recmaps" + saveParams.get("set_id") + "e";
			saveRecordToSaveLater(saveParams, saveFilenameStart);
		}
	}

	/**
	 * Writes the map to a file and adds the file name to the "recordsToServer" list. It needs a
	 * "date" entry in "dd MMM yyyy" form; otherwise parse throws and nothing is saved, only
	 * logged.
	 */
	private void saveRecordToSaveLater(Map<String, String> params, String prefix)
	{
		try {
			DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
			Date dateDate = dayFormatter.parse(params.get("date"));
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String dateString = dateFormat.format(dateDate);
			String entryId = params.get("entry_id");
			String type = params.get("type");
			String extraId = params.get("extra_id");
			// The name is prefix + entry_id + type + extra_id + "d" + the date as yyyyMMdd. For
			// example, set 7, entry 12, type "w" and extra 3 give "recmaps7e12w3d" followed by
			// eight date digits, so two saves with the same keys on the same day share one name.
			String filename = prefix + entryId + type + extraId + "d" + dateString;
			fileHelper.writeMapToFile(params, filename);
			String arrayName = "recordsToServer";
			// The add without duplicates keeps the upload list from naming one file twice when a
			// record is saved again.
			fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PTD", "Exception Caught: " + e.toString());
		}
	}

	/**
	 * Works like saveRecord, but uses the note request type and adds the trainer and client ids.
	 * Offline notes use the fixed "notemape" prefix.
	 */
	public void saveNote(Map<String, String> saveParams)
	{
		String rType = "uploadTrackingNote";
		saveParams.put("rtype", rType);
		saveParams.put("uid", Integer.toString(user.getUserId()));
		saveParams.put("token", user.getToken());
		saveParams.put("save_phase_id", Integer.toString(user.getProgramId()));
		saveParams.put("trainer_id", Integer.toString(user.getTrainerId()));
		saveParams.put("client_id", Integer.toString(user.getClientId()));
		if (fileHelper.haveNetworkConnection()) {
			SaveRecordTask saveRecordTask = new SaveRecordTask();
			saveRecordTask.execute(saveParams);
		} else {
			saveRecordToSaveLater(saveParams, "notemape");
		}
	}

	/**
	 * Returns the "exercises" JSON string, or null when the reply lists errors or any parse step
	 * fails. On success it also updates instructions, ppw, the user's program title and client
	 * name, and the attachment lists.
	 */
	public String parseProgData(String progData)
	{
		String justProgram = null;
		try {
			JSONObject ProgramDataObject = new JSONObject(progData);
			JSONArray errorsArray = new JSONArray(ProgramDataObject.optString("errors"));
			if (errorsArray.length() > 0) {
				String probMessage = "There was a problem loading the program";
				Toast toast = Toast.makeText(getBaseContext(), probMessage, Toast.LENGTH_LONG);
				toast.show();
				dataRetrievedOk = 0;
			} else {
				JSONObject programDetails = new JSONObject(ProgramDataObject.optString("program"));
				instructions = programDetails.optString("instructions");
				// "ppw" must be an integer string, or parseInt throws. Because justProgram is
				// assigned after this line, the method then returns null.
				ppw = Integer.parseInt(programDetails.optString("ppw"));
				user.setProgramTitle(programDetails.optString("title"));
				user.setClientUserName(programDetails.optString("first_name") + " " + programDetails.optString("surname"));
				justProgram = ProgramDataObject.optString("exercises");

				//Attachments
				String attachments = ProgramDataObject.optString("attachments");
				parseAttachments(attachments);
			}
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
		return justProgram;
	}

	public void updateTitle()
	{
		ActionBar actBar = getSupportActionBar();
		actBar.setTitle(user.getProgramTitle());
		colors.updateActionBar(actBar);
	}

	/**
	 * The reply's "attachments" object must contain "pdf", "video" and "text" arrays. Each list is
	 * cleared just before it is refilled, so a failure part way keeps the lists already finished
	 * and leaves later lists with their previous contents.
	 */
	public void parseAttachments(String attachments)
	{
		try {
			JSONObject allAttachObject = new JSONObject(attachments);
			//PDFS
			JSONArray pdfDataArray = new JSONArray(allAttachObject.optString("pdf"));
			attachment attach;
			Pdfs.clear();
			for (int i = 0; i < pdfDataArray.length(); i++) {
				JSONObject jsonObject = pdfDataArray.getJSONObject(i);
				attach = new attachment();
				attach.setTitle(jsonObject.optString("title"));
				attach.setUrl(jsonObject.optString("url"));
				attach.setFileName(jsonObject.optString("file"));
				Pdfs.add(attach);
			}
			//Videos
			JSONArray vidDataArray = new JSONArray(allAttachObject.optString("video"));
			Videos.clear();
			for (int i = 0; i < vidDataArray.length(); i++) {
				JSONObject jsonObject = vidDataArray.getJSONObject(i);
				attach = new attachment();
				attach.setTitle(jsonObject.optString("title"));
				attach.setUrl(jsonObject.optString("url"));
				attach.setFileName(jsonObject.optString("file"));
				Videos.add(attach);
			}
			//Texts
			JSONArray textDataArray = new JSONArray(allAttachObject.optString("text"));
			textAttachment textAttach;
			Texts.clear();
			for (int i = 0; i < textDataArray.length(); i++) {
				JSONObject jsonObject = textDataArray.getJSONObject(i);
				textAttach = new textAttachment();
				textAttach.setTitle(jsonObject.optString("title"));
				textAttach.setContent(jsonObject.optString("content"));
				Texts.add(textAttach);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the labels "Program 1" to "Program ppw" and selects the user's current program. For
	 * example, ppw 3 and program number 2 give three items with index 1 selected.
	 */
	public void populateSpinner()
	{
		try {
			List<String> progList = new ArrayList<String>();
			for (int i = 1; i <= ppw; i++) {
				progList.add("Program " + Integer.toString(i));
			}
			Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, progList);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			int index = user.getProgramNumber() - 1;
			spinner.setSelection(index);
			// Copies the selected label into the toolbar title.
			setSpinnerButtonText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the program spinner from code, because the spinner is reached through the toolbar
	 * item.
	 */
	public void workSpinner()
	{
		Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
		spinner.performClick();
	}

	public void setSpinnerButtonText()
	{
		Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
		// getSelectedItem returns null when the adapter is empty, so this depends on
		// populateSpinner having added at least one label (ppw of 1 or more).
		String spinnerText = spinner.getSelectedItem().toString();
		progToolBar.setTitle(spinnerText);
	}

	/**
	 * The counter skips only the first callback over the activity's life, because it is a field
	 * and nothing here resets it.
	 */
	public void spinnerListenAndLoad() {
		Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (flagitemselected > 0) {
					goProgramSpinner();
				}
				flagitemselected++;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	public void goProgramSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
		// Gets the number back by stripping the "Program " prefix written by populateSpinner, so
		// the two label formats must stay in step. For example, "Program 2" gives 2, which is
		// stored on the user and used for the redraw.
		String progNumberStr = spinner.getSelectedItem().toString().replace("Program ", "");
		user.setProgramNumber(Integer.parseInt(progNumberStr));
		setSpinnerButtonText();
		fillProgramTable(justProgram, user.getProgramNumber());
	}

	/**
	 * A blocking network call, run from background tasks. Any exception becomes the "noInternet"
	 * value that both refresh tasks test for, and the exception is kept in the activity's list.
	 */
	public String getProgram(String progId, int userId, String token) {
		String rType = "prog";
		String returnString;
		try {
			Map<String, String> params = new LinkedHashMap<>();
			params.put("rtype", rType);
			params.put("token", token);
			params.put("uid", Integer.toString(userId));
			params.put("cuid", Integer.toString(user.getClientId()));
			params.put("truid", Integer.toString(user.getTrainerId()));
			params.put("programId", progId);
			returnString = fileHelper.postToServer(params);
		} catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
			returnString = "noInternet";
		}
		return returnString;
	}

	/**
	 * Matches an optional minus, then digits, then an optional fraction with digits on both sides
	 * of the point. "-12" and "3.5" pass; "3.", ".5" and "" do not.
	 */
	public static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

	/**
	 * Returns "upload" once both program data and videos have succeeded in this session, or when
	 * the phase was recorded as downloaded earlier. Success of the attachment step is not part of
	 * this test.
	 */
	public String downloadOrUpdate() {
		String dOru = "download";
		if ((dataDownloadedOk != 0 && vidsDownloadedOk != 0) || hasBeenDownloaded.equals("yes")) {
			dOru = "upload";
		}
		return dOru;
	}

	/**
	 * Adds a retry view to the given layout; a click removes the view and runs the runner passed
	 * in. An AsyncTask can execute only once, so callers pass a fresh instance, not the one that
	 * failed.
	 */
	public void internetProblem(ViewGroup theLayout, AsyncTaskRunner thisRunner) {
		String toastMess = "There was a problem with your internet connection";
		Toast toast = Toast.makeText(getBaseContext(), toastMess, Toast.LENGTH_LONG);
		toast.show();
		LayoutInflater linf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View retryLayout = linf.inflate(R.layout.retry_layout, null);
		theLayout.addView(retryLayout);
		retryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				theLayout.removeView(retryLayout);
				thisRunner.execute();
			}
		});
	}

	/**
	 * Only starts the chain. Each later step is launched from the onPostExecute of the step before
	 * it.
	 */
	public void downloadThePhase() {
		AsyncDownloadAndSaveData newDataDlSave = new AsyncDownloadAndSaveData();
		newDataDlSave.execute();
	}

	/**
	 * Expects progDownload to be the prog reply, an object whose "program" holds the program
	 * details (with "ppw") and "exercises" the exercises. Every program in the phase is walked,
	 * not just the one on screen. Ids are prefixed "c" for custom and "n" for standard. Custom
	 * exercises without a video are left out.
	 */
	public ArrayList<String> getExerciseIds() {
		ArrayList<String> exIds = new ArrayList<>();
		ArrayList<String> uniqueExIds = new ArrayList<String>();
		try {
			JSONObject ProgramDataObject = new JSONObject(progDownload);
			String justProgramData = ProgramDataObject.optString("exercises");
			String programDetailsString = ProgramDataObject.optString("program");
			JSONObject programDetails = new JSONObject(programDetailsString);
			int numProgsData = Integer.parseInt(programDetails.optString("ppw"));
			char[] letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
			JSONObject phaseObject = new JSONObject(justProgramData);
			for (int di=1; di<=numProgsData; di++) {
				JSONObject programObject = new JSONObject(phaseObject.optString(Integer.toString(di)));
				int numABC = programObject.length();
				for (int i = 1; i <= numABC; i++) {
					String letter = Character.toString(letters[i - 1]);
					JSONObject ABCObject = new JSONObject(programObject.optString(letter));
					int exCount = ABCObject.length();
					for (int ei = 1; ei <= exCount; ei++) {
						String ebit = Integer.toString(ei);
						JSONObject exerciseObject = new JSONObject(ABCObject.optString(ebit));
						String exerciseId = exerciseObject.optString("excersise_id");
						String custom = exerciseObject.optString("custom");
						String hasCustomVid = exerciseObject.optString("custom_vid");
						String toAdd;
						if (custom.equals("1")) {
							toAdd = "c" + exerciseId;
						} else {
							toAdd = "n" + exerciseId;
						}
						if (!custom.equals("1") || hasCustomVid.equals("1")) {
							exIds.add(toAdd);
						}
					}
				}
			}
			//Remove duplicates
			for (String ex : exIds) {
				// Keeps the first occurrence of each id in the order met, so ["n5","c9","n5"]
				// becomes ["n5","c9"]. Each id is compared against every id kept so far.
				String dupFlag = "no";
				for (String ufn : uniqueExIds) {
					if (ex.equals(ufn)) {
						dupFlag = "yes";
					}
				}
				if (dupFlag.equals("no")) {
					uniqueExIds.add(ex);
				}
			}
		} catch (Exception e) {
			// A failure while walking the data returns an empty list, because duplicates are
			// removed only after the walk is complete.
			Log.e("Exception", "File write failed: " + e.toString());
		}
		return uniqueExIds;
	}

	/**
	 * Keeps only ids whose video file is missing from PTDVideos: "c9" checks for "cvd9.mp4" and
	 * "n5" checks for "vd5mlow.mp4". Thumbnails are not checked; instead,
	 * AsyncDownloadAndSaveVideos deletes a video whose thumbnail failed, so the pair is fetched
	 * again.
	 */
	public ArrayList<String> removeExIdsHaveVidsAlready(ArrayList<String> exIds) {
		ArrayList<String> exNeedsVids = new ArrayList<>();
		ArrayList<String> fileNames = getVideoFileList();
		for (String exId : exIds) {
			// Ids must have at least one character, because substring(0, 1) throws on "".
			String firstChar = exId.substring(0, 1);
			String theId = exId.substring(1);
			String filename;
			if (firstChar.equals("c")) {
				filename = "cvd" + theId + ".mp4";
			} else {
				filename = "vd" + theId + "mlow.mp4";
			}
			if (!vidIsInArrayList(fileNames, filename)) {
				exNeedsVids.add(exId);
			}
		}
		return exNeedsVids;
	}
	/**
	 * Maps a prefixed id to the thumbnail URL or file name, using the same names as
	 * fillProgramTable. A type other than "filename" or "url" gives "".
	 */
	public String makeFileNameOrUrlThumb(String exId, String type) {
		String returnString = "";
		String firstChar = exId.substring(0, 1);
		String theId = exId.substring(1);
		String url, filename;
		if (firstChar.equals("c")) {
			url = "http://custom-media.example/cvd" + theId + "_thumb_00001.png";
			filename = "cvd" + theId + "_thumb_00001.png";
		} else {
			url = "http://exercise-media.example/vd" + theId + "m_thumb.png";
			filename = "vd" + theId + "m_thumb.png";
		}
		if (type.equals("filename")) {
			returnString = filename;
		}
		if (type.equals("url")) {
			returnString = url;
		}
		return returnString;
	}

	/**
	 * The video version of the mapping: "c" ids map to "cvd<id>.mp4" and all others to
	 * "vd<id>mlow.mp4", the names removeExIdsHaveVidsAlready looks for.
	 */
	public String makeFileNameOrUrl(String exId, String urlOrFile) {
		String returnString = "";
		String firstChar = exId.substring(0, 1);
		String theId = exId.substring(1);
		String url, filename;
		if (firstChar.equals("c")) {
			url = "http://custom-media.example/cvd" + theId + ".mp4";
			filename = "cvd" + theId + ".mp4";
		} else {
			url = "http://exercise-media.example/vd" + theId + "mlow.mp4";
			filename = "vd" + theId + "mlow.mp4";
		}
		if (urlOrFile.equals("filename")) {
			returnString = filename;
		} else if (urlOrFile.equals("url")) {
			returnString = url;
		}
		return returnString;
	}

	/**
	 * Returns "prob" when downloadVideoFile fails, and "noProbs" otherwise.
	 */
	public String downloadVideos(String exId) {
		String returnString = "noProbs";
		String url = makeFileNameOrUrl(exId, "url");
		String filename = makeFileNameOrUrl(exId, "filename");
		if (downloadVideoFile(url, filename).equals("prob")) {
			returnString = "prob";
		}
		return returnString;
	}

	/**
	 * Exact, case-sensitive name match that stops at the first hit.
	 */
	boolean vidIsInArrayList(ArrayList<String> filenames, String filename) {
		boolean found = false;
		for (String fn : filenames) {
			if (fn.equals(filename)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Lists the names in the shared PTDVideos folder, which holds videos, thumbnails and
	 * attachment files together. listFiles returns null when the folder is missing, and that gives
	 * an empty list.
	 */
	public ArrayList<String> getVideoFileList() {
		ArrayList<String> fileNames = new ArrayList<>();
		String path = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
		File f = new File(path);
		File file[] = f.listFiles();
		if (file != null) {
			for (int i = 0; i < file.length; i++) {
				fileNames.add(file[i].getName());
			}
		}
		return fileNames;
	}

	/**
	 * Returns 1 when the reply lists errors or is not valid JSON, and 0 otherwise. On either
	 * problem it also sets dataDownloadedOk to 0; the opening refresh calls it too, so the flag
	 * can be cleared outside the download chain.
	 */
	public int checkDownloadProbs(String downloadedProg) {
		int probs = 0;
		try {
			JSONObject downloadedDataObject = new JSONObject(downloadedProg);
			// The toast appears only when errors are listed. A parse failure is silent apart from
			// the exception recorded in the list.
			JSONArray errorsArray = new JSONArray(downloadedDataObject.optString("errors"));
			if (errorsArray.length() > 0) {
				probs = 1;
				String probMessage = "There was a problem downloading the program";
				Toast toast = Toast.makeText(getBaseContext(), probMessage, Toast.LENGTH_LONG);
				toast.show();
				dataDownloadedOk = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
			probs = 1;
			dataDownloadedOk = 0;
		}
		return probs;
	}

	/**
	 * Stores the whole reply under a name built from the program id, in app-private storage.
	 * onCreate reads the same name at startup.
	 */
	public void saveDownloadData(String dlData) {
		try {
			String fileName = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";
			writeToFile(dlData, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier content of the file.
	 */
	private void writeToFile(String data, String filename) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * Joins the lines with no separator, which keeps a single JSON reply intact but drops its line
	 * breaks. "prob" marks a missing or unreadable file.
	 */
	private String readFromFile(String filename) {
		String ret;
		try {
			ret = "";
			InputStream inputStream = openFileInput(filename);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString;
				StringBuilder stringBuilder = new StringBuilder();
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
			ret = "prob";
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
			ret = "prob";
		}

		return ret;
	}

	/**
	 * Parsing comes first because the spinner, the table, the menu and the attachment spinner all
	 * read fields that parseProgData sets. If parsing fails, justProgram is null and
	 * fillProgramTable ends in its catch with the table already emptied.
	 */
	public void updateUI(String downloadresult) {
		justProgram = parseProgData(downloadresult);
		setProgramTitle(downloadresult);
		updateTitle();
		populateSpinner();
		spinnerListenAndLoad();
		fillProgramTable(justProgram, user.getProgramNumber());
		populateMenu();
		populateAttachmentsSpinner();
	}

	/**
	 * Takes the full reply and stores its program title on the user, repeating the title step of
	 * parseProgData. Failures are added to downloadExceptions.
	 */
	private void setProgramTitle(String justProgram)
	{
		try {
			JSONObject ProgramDataObject = new JSONObject(justProgram);
			JSONObject programDetails = new JSONObject(ProgramDataObject.optString("program"));
			String progTitle = programDetails.optString("title");
			user.setProgramTitle(progTitle);
		} catch (Exception e) {
			e.printStackTrace();
			downloadExceptions.add(e);
		}
	}

	/**
	 * Returns the URLs in list order, one per PDF attachment.
	 */
	public ArrayList<String> getPDFAttachmentsUrls() {
		ArrayList<String> pdfUrls = new ArrayList<>();
		for (attachment thisPdf : Pdfs) {
			String theUrl = thisPdf.getUrl();
			pdfUrls.add(theUrl);
		}
		return pdfUrls;
	}

	public ArrayList<String> getVidAttachmentsUrls() {
		ArrayList<String> vidUrls = new ArrayList<>();
		for (attachment thisVid : Videos) {
			String theUrl = thisVid.getUrl();
			vidUrls.add(theUrl);
		}
		return vidUrls;
	}

	/**
	 * Saves fileURL into PTDVideos under fileName. It returns "prob" without using the network
	 * when the name would resolve outside that folder. On any failure the partial file is deleted,
	 * so the name checks do not later treat it as a complete download.
	 */
	public String downloadVideoFile(String fileURL, String fileName) {
		String retStr = "noProbs";
		String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
		if (!isInsideFolder(RootDir, fileName)) {
			return "prob";
		}
		try {
			File RootFile = new File(RootDir);
			// mkdir creates only the last folder level and its result is not checked. A missing
			// folder shows up as a failure when the output stream is opened.
			RootFile.mkdir();
			URL u = new URL(fileURL);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.connect();
			FileOutputStream f = new FileOutputStream(new File(RootFile, fileName));
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// Copies the data in 1 KB chunks until read returns -1 at end of stream.
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			f.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			downloadExceptions.add(e);
			retStr = "prob";
			String vidFilePath = RootDir + "/" + fileName;
			File file = new File(vidFilePath);
			file.delete();
		}
		return retStr;
	}

	/**
	 * Downloads the thumbnail, decodes it into a Bitmap and writes it back out as PNG. If the
	 * bytes are not an image, decodeStream returns null and compress throws; that is reported as
	 * "prob" and any partial file is removed.
	 */
	public String downloadThumbnail(String exId) {
		String returnString = "noProbs";
		String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
		String thumbUrl = makeFileNameOrUrlThumb(exId, "url");
		String thumbFilename = makeFileNameOrUrlThumb(exId, "filename");
		if (!isInsideFolder(RootDir, thumbFilename)) {
			return "prob";
		}
		try {
			File RootFile = new File(RootDir);
			RootFile.mkdir();
			String thumbFilePath = RootDir + "/" + thumbFilename;
			HttpURLConnection connection = (HttpURLConnection) new URL(thumbUrl).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream in = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(in);
			in.close();
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			myBitmap.compress(Bitmap.CompressFormat.PNG, 85, outstream);
			byte[] byteArray = outstream.toByteArray();
			FileOutputStream stream = new FileOutputStream(thumbFilePath);
			stream.write(byteArray);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			downloadExceptions.add(e);
			returnString = "prob";
			String vidFilePath = RootDir + "/" + thumbFilename;
			File file = new File(vidFilePath);
			file.delete();
		}
		return returnString;
	}

	/**
	 * Both paths are made canonical, so ".." parts and symbolic links are resolved before the
	 * comparison. With folder /sdcard/PTDVideos, "vd5mlow.mp4" passes, while "../a.mp4" resolves
	 * to /sdcard/a.mp4 and fails. The trailing separator rejects sibling folders such as
	 * /sdcard/PTDVideos2, and an empty name resolves to the folder itself and fails.
	 */
	private boolean isInsideFolder(String folder, String fileName) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Rounds halves away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2 and -2.4 gives -2.
	 */
	private int round(double d) {
		double dAbs = Math.abs(d);
		int i = (int) dAbs;
		double result = dAbs - i;
		if (result < 0.5) {
			if (d < 0) {
				i = -i;
			}
		} else {
			if (d < 0) {
				i = -(i + 1);
			} else {
				i = i + 1;
			}
		}
		return i;
	}

	/**
	 * Removes any existing copy of the id and then appends it, so the list holds no duplicates and
	 * the id moves to the end; [3, 7, 9] with 7 becomes [3, 9, 7]. onCreate checks this list to
	 * set hasBeenDownloaded.
	 */
	public void recordProgramDownloaded(int sProgId)
	{
		String StrProgId = Integer.toString(sProgId);
		String arrayName = "recordProgramsFor" + Integer.toString(user.getClientId());
		ArrayList<String> helper = new ArrayList<String>();
		String[] loadedArray = fileHelper.loadArray(arrayName);
		for (String la : loadedArray) {
			if (!la.equals(StrProgId)) {
				helper.add(la);
			}
		}
		helper.add(StrProgId);
		String[] toSaveArray = new String[helper.size()];
		helper.toArray(toSaveArray);
		fileHelper.saveArray(toSaveArray, arrayName);
		//Save the title
		SharedPreferences prefs = getSharedPreferences("com.taldarel", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// The title is stored under "p<id>title". The client name is stored only when the viewer
		// is a different user from the client.
		edit.putString("p"+StrProgId+"title", user.getProgramTitle());
		//If this is another user save the name
		if (user.getClientId() != user.getUserId()) {
			edit.putString("p"+StrProgId+"clientName", user.getClientUserName());
		}
		// commit writes synchronously on the calling thread.
		edit.commit();
	}

	/**
	 * Applies the same remove-then-append step to "downloadedClients", keyed by the client id.
	 * Only the id is stored here.
	 */
	public void saveClientNameId()
	{
		String arrayName = "downloadedClients";
		String clientIdAsString = Integer.toString(user.getClientId());
		ArrayList<String> helper = new ArrayList<String>();
		String[] loadedArray = fileHelper.loadArray(arrayName);
		for (String la : loadedArray) {
			if (!la.equals(clientIdAsString)) {
				helper.add(la);
			}
		}
		helper.add(clientIdAsString);
		String[] toSaveArray = new String[helper.size()];
		helper.toArray(toSaveArray);
		fileHelper.saveArray(toSaveArray, arrayName);
	}

	public void goHome() {
		Intent byIntent = new Intent(this, MainActivity.class);
		startActivity(byIntent);
	}

	public void setColors()
	{
		ActionBar actBar = getSupportActionBar();
		colors.updateActionBar(actBar);
		colors.setOverflowButtonColor(this);
		ViewGroup backgroundView = (ViewGroup) findViewById(R.id.mainBackground);
		colors.updateBackgroundImage(backgroundView);
		colors.updateProgressRotator(progressRotator);
	}

	/**
	 * One drop-down entry. type is "pdf", "video" or "text", and posInTypeArray is an index into
	 * Pdfs, Videos or Texts to match.
	 */
	public class attachmentSpinnerItem {
		private String type;
		private String title;
		private int posInTypeArray;

		public void setType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setPosInTypeArray(int pos) {
			posInTypeArray = pos;
		}

		public int getPosInTypeArray() {
			return posInTypeArray;
		}
	}

	/**
	 * The position counter restarts for each type, so the spinner position and the list index
	 * differ. With two PDFs and one video, the video sits at spinner position 2 with
	 * posInTypeArray 0.
	 */
	public void populateAttachmentsSpinner()
	{
		attachmentSpinnerItems.clear();
		int pos = 0;
		attachmentSpinnerItem thisItem;
		for (attachment thisPdf : Pdfs) {
			thisItem = new attachmentSpinnerItem();
			thisItem.setType("pdf");
			thisItem.setTitle(thisPdf.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos++;
		}
		pos = 0;
		for (attachment thisVid : Videos) {
			thisItem = new attachmentSpinnerItem();
			thisItem.setType("video");
			thisItem.setTitle(thisVid.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos++;
		}
		pos = 0;
		for (textAttachment thisText : Texts) {
			thisItem = new attachmentSpinnerItem();
			thisItem.setType("text");
			thisItem.setTitle(thisText.getTitle());
			thisItem.setPosInTypeArray(pos);
			attachmentSpinnerItems.add(thisItem);
			pos++;
		}
		attachmentsSpinnerSet = false;
		ArrayList<String> attachmentTitles = new ArrayList<String>();
		for (attachmentSpinnerItem item : attachmentSpinnerItems) {
			attachmentTitles.add(item.getTitle());
		}
		Log.d("PTD", "Att items count " + Integer.toString(attachmentTitles.size()));
		// With no attachments the adapter is not replaced, so the spinner keeps any adapter it
		// already had.
		if (attachmentTitles.size() > 0) {
			AttachmentsAdapter dataAdapter = new AttachmentsAdapter(mContext,
					R.layout.attachments_spinner_item_layout, attachmentTitles);
			attachmentsSpinner.setAdapter(dataAdapter);
		}
		// Attaching the listener again sets attachmentsSpinnerSet back to false, so the next
		// callback is ignored again.
		attachmentsSpinnerListenAndLoad();
	}

	public void workAttachmentsSpinner()
	{
		attachmentsSpinner.performClick(); //Displays the dropdown items
	}

	/**
	 * Adapter over the titles that draws each row with an icon for its type. Rows read
	 * attachmentSpinnerItems by position, which lines up with the title list because both are
	 * built from the same items in the same order.
	 */
	public class AttachmentsAdapter extends ArrayAdapter<String> {

		public AttachmentsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		// This funtion called for each row ( Called data.size() times )
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return getCustomView(position, convertView, parent);
		}

		// This function export the lauout and pass the value to the fields
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.attachments_spinner_item_layout, parent, false);
			TextView label = (TextView) row.findViewById(R.id.title);
			label.setText(attachmentSpinnerItems.get(position).getTitle());
			ImageView icon = (ImageView) row.findViewById(R.id.attachmentsSpinnerImage);
			int attachmentImage;
			String attachmentType = attachmentSpinnerItems.get(position).getType();
			if (attachmentType == "pdf") {
				attachmentImage = R.drawable.pdf_icon;
				icon.setImageResource(attachmentImage);
			} else if (attachmentType == "video") {
				attachmentImage = R.drawable.video_icon;
				icon.setImageResource(attachmentImage);
			} else if (attachmentType == "text") {
				attachmentImage = R.drawable.text_icon;
				icon.setImageResource(attachmentImage);
			}
			return row;
		}
	}

	public void attachmentsSpinnerListenAndLoad() {
		attachmentsSpinnerSet = false;
		attachmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Log.d("PTD", "item selected first" + Integer.toString(position));
				// The first callback after the listener is attached only sets the flag. Later
				// selections open the chosen attachment.
				if (attachmentsSpinnerSet) {
					Log.d("PTD", "item selected" + Integer.toString(position));
					int spinnerCount = attachmentsSpinner.getAdapter().getCount();
					if (spinnerCount > 0) {
						attachmentSpinnerItem selectedAttachment = attachmentSpinnerItems.get(position);
						if (selectedAttachment.getType().equals("pdf")) {
							int pdfPosition = selectedAttachment.getPosInTypeArray();
							String PDFFileName = Pdfs.get(pdfPosition).getFileName();
							ArrayList<String> PDFFiles = getVideoFileList();
							// A PDF opens from PTDVideos when a file with its name is there.
							// Otherwise it opens in an online document viewer, with the URL
							// encoded as a query parameter.
							String PDFOnSD = "no";
							for (String pd : PDFFiles) {
								if (pd.equals(PDFFileName)) {
									PDFOnSD = "yes";
								}
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							if (PDFOnSD.equals("yes")) {
								File sdCard = Environment.getExternalStorageDirectory();
								intent.setDataAndType(Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + PDFFileName)), "application/pdf");
							} else {
								String url = Pdfs.get(pdfPosition).getUrl();
								intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(url)), "text/html");
							}
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// If no activity can open the intent, a toast asks for a PDF viewer
							// instead of letting the exception escape.
							try {
								startActivity(intent);
							} catch (Exception e) {
								String TMess = "You need to install a PDF viewer app to read PDF's";
								Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_SHORT);
								toast.show();
							}
						} else if (selectedAttachment.getType().equals("text")) {
							int textPosition = selectedAttachment.getPosInTypeArray();
							String textContent = Texts.get(textPosition).getContent();
							String textTitle = Texts.get(textPosition).getTitle();
							Intent InstrIntent = new Intent(getBaseContext(), InstNut.class);
							InstrIntent.putExtra("title", textTitle);
							InstrIntent.putExtra("data", textContent);
							InstrIntent.putExtra("backTo", "prog");
							startActivity(InstrIntent);
						} else if (selectedAttachment.getType().equals("video")) {
							int videoPosition = selectedAttachment.getPosInTypeArray();
							String vFileName = Videos.get(videoPosition).getFileName();
							ArrayList<String> videoFiles = getVideoFileList();
							String vidOnSD = "no";
							for (String vd : videoFiles) {
								if (vd.equals(vFileName)) {
									vidOnSD = "yes";
								}
							}
							// Videos play from the local file when it is there, and otherwise
							// stream from the attachment URL.
							if (vidOnSD.equals("yes")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								File sdCard = Environment.getExternalStorageDirectory();
								intent.setDataAndType(Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + vFileName)), "video/mp4");
								startActivity(intent);
							} else {
								String url = Videos.get(videoPosition).getUrl();
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(url), "video/mp4");
								startActivity(intent);
							}
						}
					} else {
						String message = "You don't have any clients";
						Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					attachmentsSpinnerSet = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	/**
	 * Title and content of a text attachment, which are shown through InstNut.
	 */
	public class textAttachment {

		private String Title;
		private String Content;

		public String getTitle() {
			return Title;
		}

		public void setTitle(String Title) {
			this.Title = Title;
		}

		public void setContent(String content) {
			this.Content = content;
		}

		public String getContent() {
			return Content;
		}
	}

	/**
	 * A PDF or video attachment: its title, its remote URL, and the file name it uses in
	 * PTDVideos.
	 */
	public class attachment {

		private String Title;
		private String Url;
		private String fileName;

		public String getTitle() {
			return Title;
		}

		public void setTitle(String Title) {
			this.Title = Title;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public String getUrl() {
			return Url;
		}

		public void setUrl(String Url) {
			this.Url = Url;
		}
	}

	public void startProgress() {
		progressRotator.setVisibility(View.VISIBLE);
	}

	public void stopProgress() {
		progressRotator.setVisibility(View.GONE);
	}

	/**
	 * The last step of the download chain. Its argument is ignored; the task reads the Pdfs and
	 * Videos lists directly.
	 */
	private class AsyncDownloadAttachments extends AsyncTask<ArrayList<String>, String, String> {
		ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

		@Override
		protected String doInBackground(ArrayList<String>... attachments) {
			String returnString = "noProbs";
			publishProgress(Integer.toString(3), "");
			// The folder listing is taken once, so files added during this run are not seen by
			// later checks in the same run.
			ArrayList<String> sdFiles = getVideoFileList();
			try {
				for (attachment pdf : Pdfs) {
					String retStr = "noProbs";
					String pdfUrl = pdf.getUrl();
					String pdfFilename = pdf.getFileName();
					String pdfTitle = pdf.getTitle();
					String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos/";
					String OnSD = "no";
					for (String vd : sdFiles) {
						if (vd.equals(pdfFilename)) {
							OnSD = "yes";
						}
					}
					// A file already on the card is skipped. A missing file is downloaded only
					// when its name stays inside the folder; otherwise it counts as a problem.
					if (OnSD.equals("no") && !isInsideFolder(RootDir, pdfFilename)) {
						retStr = "prob";
					} else if (OnSD.equals("no")) {
						try {
							URL url = new URL(pdfUrl);
							URLConnection urlConnection = url.openConnection();
							urlConnection.connect();
							int lengthOfFile = urlConnection.getContentLength();
							File file = new File(RootDir);
							file.mkdirs();
							File outputFile = new File(file, pdfFilename);
							FileOutputStream fos = new FileOutputStream(outputFile);
							InputStream is = urlConnection.getInputStream();
							byte[] buffer = new byte[1024];
							int len1;
							long total = 0;
							while (((len1 = is.read(buffer)) > 0)) {
								fos.write(buffer, 0, len1);
								total += len1;
								if (lengthOfFile > 0) {
									// Progress is measured per file: 512 of 2048 bytes gives
									// 512*100/2048 = 25. When the length is unknown,
									// getContentLength returns -1 and no progress is sent.
									publishProgress("" + (int) ((total * 100) / lengthOfFile), "PDF: " + pdfTitle);
								}
							}
							fos.close();
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
							downloadExceptions.add(e);
							retStr = "prob";
							String vidFilePath = RootDir + "/" + pdfFilename;
							File file = new File(vidFilePath);
							file.delete();
						}
					}
					// One failed file marks the whole run "prob", but the loop still tries the
					// remaining files.
					if (retStr.equals("prob")) {
						returnString = "prob";
					}
				}
				for (attachment vid : Videos) {
					String vidUrl = vid.getUrl();
					String vidFilename = vid.getFileName();
					String vidTitle = vid.getTitle();
					String retStr = "noProbs";
					String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos/";
					String OnSD = "no";
					for (String vd : sdFiles) {
						if (vd.equals(vidFilename)) {
							OnSD = "yes";
						}
					}
					if (OnSD.equals("no") && !isInsideFolder(RootDir, vidFilename)) {
						retStr = "prob";
					} else if (OnSD.equals("no")) {
						try {
							File RootFile = new File(RootDir);
							RootFile.mkdir();
							if (!RootFile.exists()) {
								RootFile.mkdir();
							}
							HttpURLConnection c = (HttpURLConnection) new URL(vidUrl).openConnection();
							c.setRequestMethod("GET");
							c.connect();
							FileOutputStream f = new FileOutputStream(new File(RootFile, vidFilename));
							InputStream in = c.getInputStream();
							int len1, lengthOfFile = c.getContentLength();
							long total = 0;
							byte[] buffer = new byte[1024];
							while ((len1 = in.read(buffer)) > 0) {
								f.write(buffer, 0, len1);
								total += len1;
								if (lengthOfFile > 0) {
									publishProgress("" + (int) ((total * 100) / lengthOfFile), "Video: " + vidTitle);
								}
							}
							f.close();
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
							downloadExceptions.add(e);
							retStr = "prob";
							String vidFilePath = RootDir + "/" + vidFilename;
							File file = new File(vidFilePath);
							file.delete();
						}
					}
					if (retStr.equals("prob")) {
						returnString = "prob";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadExceptions.add(e);
			}
			publishProgress(Integer.toString(100), "");
			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {
			for (Exception e : downloadExceptions) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
			for (String s : idsAfter) {
				Toast toast = Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG);
				toast.show();
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result.equals("prob")) {
				String TMess = "There was a problem downloading your attachments please try again later";
				Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
				attachDownloadedOk = 0;
			} else {
				attachDownloadedOk = 1;
				String TMess = "Program phase downloaded";
				Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
				recordProgramDownloaded(user.getProgramId());
				saveClientNameId();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				String dialogText = "Please wait while your attachements are downloaded. This may take a few minutes.";
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.setMax(100);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage(dialogText);
				dialog.setTitle("Downloading Attachments");
				dialog.show();
				// The flag is set to 0 before work starts, so a failed or interrupted run never
				// leaves it at 1.
				attachDownloadedOk = 0;
			} catch (Exception e) {
				e.printStackTrace();
				downloadExceptions.add(e);
			}
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			String title = progress[1];
			dialog.setProgress(Integer.parseInt(progress[0]));
			String dialogText = "Please wait while your attachements are downloaded. This may take a few minutes.\n\n" + title;
			dialog.setMessage(dialogText);
		}
	}

	private class AsyncDownloadAndSaveVideos extends AsyncTask<ArrayList<String>, Integer, String> {
		ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

		@Override
		protected String doInBackground(ArrayList<String>... exIds) {
			String returnString = "noProbs";
			// The second step of the chain. It receives only the ids still missing a video and
			// fetches the video and then the thumbnail for each.
			ArrayList<String> theIds = exIds[0];
			int numEx = theIds.size();
			String dlRes;
			Integer progr = 0;
			double progrd = 0;
			int loopCount = 1;
			publishProgress(3);
			try {
				for (String theId : theIds) {
					// Progress after item n of N is round(100/N * n). With 3 ids it goes 33, 67,
					// 100.
					progrd = (100.0 / numEx) * loopCount;
					progr = round(progrd);
					dlRes = downloadVideos(theId);
					if (dlRes.equals("prob")) {
						returnString = "prob";
					}
					dlRes = downloadThumbnail(theId);
					if (dlRes.equals("prob")) {
						// If the thumbnail fails, the video just saved is deleted as well, so
						// removeExIdsHaveVidsAlready treats it as missing and the next attempt
						// fetches both files.
						returnString = "prob";
						//delete it
						String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
						String fileName = makeFileNameOrUrl(theId, "filename");
						if (isInsideFolder(RootDir, fileName)) {
							String vidFilePath = RootDir + "/" + fileName;
							File file = new File(vidFilePath);
							file.delete();
						}
					}
					publishProgress(progr);
					loopCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				downloadExceptions.add(e);
			}
			publishProgress(100);
			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {
			for (Exception e : downloadExceptions) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result.equals("prob")) {
				String TMess = "There was a problem downloading one or more of your videos please try again later";
				Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
				vidsDownloadedOk = 0;
			} else {
				vidsDownloadedOk = 1;
				// Attachments are fetched only when every video and thumbnail succeeded. An empty
				// id list runs no loop and counts as success.
				AsyncDownloadAttachments newAttDl = new AsyncDownloadAttachments();
				newAttDl.execute(new ArrayList[0]);
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				String dialogText = "Please wait while your videos are downloaded. This may take a few minutes.";
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.setMax(100);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage(dialogText);
				dialog.setTitle("Downloading videos");
				dialog.show();
				vidsDownloadedOk = 0;
			} catch (Exception e) {
				e.printStackTrace();
				downloadExceptions.add(e);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
		}
	}

	private class AsyncDownloadAndSaveData extends AsyncTask<String, String, String> {
		/**
		 * This task's own exception list, which hides the activity field of the same name;
		 * getProgram still writes to the activity field.
		 */
		List<Exception> exceptions = new ArrayList<Exception>();
		ProgressDialog dialog;

		@Override
		protected String doInBackground(String... params) {
			String returnString = "";
			try {
				returnString = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {
			for (Exception e : exceptions) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result.equals("noInternet")) {
				String TMess = "There was a problem with your internet connection try again later";
				Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
				dataDownloadedOk = 0;
			} else {
				dataDownloadedOk = 1;
				// The reply is kept for getExerciseIds even when it lists errors, but the video
				// step then does not start.
				progDownload = result;
				// checkDownloadProbs sets dataDownloadedOk back to 0 when the server lists errors or
				// the response is not JSON, which stops the video step below.
				int anyProbs = checkDownloadProbs(result);
				if (anyProbs == 0) {
					updateUI(result);
					// The flag is set to 1 again after the redraw and before the reply is cached;
					// the test below reads it.
					dataDownloadedOk = 1;
					saveDownloadData(result);
				}
				if (dataDownloadedOk == 1) {
					ArrayList<String> allExIds = getExerciseIds();
					ArrayList<String> exIds = removeExIdsHaveVidsAlready(allExIds);
					AsyncDownloadAndSaveVideos newVidDl = new AsyncDownloadAndSaveVideos();
					newVidDl.execute(exIds);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			String dialogText = "Please wait while the program phase is downloaded and saved";
			// An indeterminate dialog with no progress bar, dismissed in onPostExecute whatever
			// the result.
			dialog = ProgressDialog.show(ShowProgram.this, "Downloading phase", dialogText, true);
			dataDownloadedOk = 0;
		}

		@Override
		protected void onProgressUpdate(String... text) {

		}
	}

	/**
	 * Plain refresh when the screen opens. A "noInternet" result shows a retry view; a result
	 * without errors redraws the screen and replaces the cached copy, and any other keeps both.
	 */
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {
		List<Exception> exceptions = new ArrayList<Exception>();


		@Override
		protected String doInBackground(String... params) {
			String returnString = "";
			try {
				returnString = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
			} catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Hides the indicator shown in onPreExecute before any outcome is handled.
			stopProgress();
			for (Exception e : exceptions) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
			if (result.equals("noInternet")) {
				// The retry view goes into the exercise container, together with a new runner
				// because this one has already run.
				ViewGroup theLayout = (ViewGroup) findViewById(R.id.prog_holder);
				AsyncTaskRunner newRunner = new AsyncTaskRunner();
				internetProblem(theLayout, newRunner);
				dataRetrievedOk = 0;
			} else if (checkDownloadProbs(result) == 0) {
				dataRetrievedOk = 1;
				// The screen is redrawn before the reply is cached, so the file is written only
				// for replies that passed the error check.
				updateUI(result);
				saveDownloadData(result);
			}
		}

		@Override
		protected void onPreExecute() {
			startProgress();
			dataRetrievedOk = 0;
		}

		@Override
		protected void onProgressUpdate(String... text) {

		}
	}

	private class SaveRecordTask extends AsyncTask<Map<String,String>, String, String> {

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String returnString = "";
			Map<String, String> saveData = params[0];
			try {
				returnString = fileHelper.postToServer(saveData);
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
			//Stops the progress rotator once no saves are pending
			savingRecordsInProgress--;
			if (savingRecordsInProgress == 0) {
				stopProgress();
			}
			if (result.equals("noInternet")) {
				String TMess = "There was a problem with your intenet connection";
				Toast toast = Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			// With two overlapping saves, the first sees 0 and starts the indicator, and the
			// counter goes to 1 and then 2. The two finishes take it to 1 and then 0, and only the
			// second finish hides the indicator.
			if (savingRecordsInProgress == 0) {
				startProgress();
			}
			savingRecordsInProgress++;
		}

		@Override
		protected void onProgressUpdate(String... text) {
		}
	}
}
