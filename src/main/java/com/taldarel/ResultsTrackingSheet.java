/*
 * Shows a results tracking sheet: one ExerciseView row per tracked item, each with its latest
 * records, its note, a thumbnail and an intent that opens detailed results. On start it reads the
 * sheet id from preferences. With a network it fetches the sheet in the background and caches the
 * response in a per-sheet file; without one it builds the rows from that cached file. Rows call
 * back through the Communicator methods to focus one row, start activities, or save records and
 * notes. Saves go to the server when online and are otherwise written to files that are listed for
 * later upload.
 */
package com.taldarel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsTrackingSheet extends AppCompatActivity implements ExerciseView.Communicator 
{
	Context mContext;
	CustomColors colors;
	PTDUser user;
	ViewGroup progressRotator;
	ViewGroup contentView;
	ArrayList<Exception> exceptions = new ArrayList<Exception>();
	FileHelper fileHelper;
	/**
	 * Sheet id for the current client, read from preferences; it selects both the server sheet and
	 * the cache file name.
	 */
	int RTId;
	/**
	 * Count of save tasks between onPreExecute and onPostExecute. Both run on the UI thread, so
	 * the count is not shared across threads.
	 */
	int savingRecordsInProgress;
	ScrollView resultsTrackingScroll;

	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results_tracking_sheet);
		mContext = this;
		user = new PTDUser(mContext);
		fileHelper = new FileHelper(mContext);
		colors = new CustomColors(mContext);
		setTitle(getResources().getString(R.string.results_tracking));
		// Must run after user is created, since the preference key uses its client id, and before
		// any load, since requests and cache names use RTId.
		loadRTId();
		contentView = (ViewGroup) findViewById(R.id.content);
		progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
		resultsTrackingScroll = (ScrollView) findViewById(R.id.resultsTrackingScroll);
		setColors();
        if(fileHelper.haveNetworkConnection())
        {
        	
        	AsynchLoadResults loader = new AsynchLoadResults();
        	loader.execute();
        }
        else
        {
        	
        	String loaded = loadFromFile();
        	// An empty string or "prob" from the file read is treated as having no usable cache.
        	if(!loaded.equals("") && !loaded.equals("prob"))
        	{
        		updateUI(loaded);
        	}
        	else
        	{
        		String TMess = "Unable to load results";
    			Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
        	}
        }

	}


	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate(R.menu.just_logout, menu);
		// The home item is added in code after the logout menu is inflated, and ALWAYS keeps it in
		// the action bar.
		menu.add(Menu.NONE, R.id.action_home, Menu.FIRST, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);

	}

	// logout
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean isSelected = true;
		switch (item.getItemId()) 
		{
		case R.id.action_logout:
			// Starts the intent built by resetAndReauth and finishes this screen so that back does
			// not return to the sheet.
			startActivity(user.resetAndReauth());
			finish();
			break;
		case R.id.action_home:
			goHome();
			break;
		default:
			isSelected = super.onOptionsItemSelected(item);
		}

		return isSelected;
	}

	public void goHome() 
	{

		Intent byIntent = new Intent(this, MainActivity.class);
		startActivity(byIntent);

	}
	
	public void loadRTId()
	{
		
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		// The key is per client, e.g. client 42 reads RTIdForUser42. The value is 0 when no sheet
		// id was stored.
		RTId = prefs.getInt("RTIdForUser"+Integer.toString(user.clientId), 0);
		
	}
	
	public String getResultsTracking()
	{
		
		String rType="getResultsTracking";
		String returnString = "";
		try
		{
			
			Map<String,String> params = new LinkedHashMap<String,String>();
			params.put("rtype", rType);
			params.put("token", user.getToken());
			params.put("uid", Integer.toString(user.getUserId()));
			params.put("sheet_id", Integer.toString(RTId));
			// Any failure becomes the "noInternet" marker, which AsynchLoadResults checks before
			// caching or drawing. The exception is kept in the activity's list.
			returnString = fileHelper.postToServer(params);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			exceptions.add(e);
			returnString = "noInternet";
		}
		return returnString;
		
	}

	public void saveFromServer(String result)
	{

		// One cache file per sheet id, so results for one sheet never overwrite another sheet's
		// file.
		String filename = "resultsTrackingSheet"+Integer.toString(RTId)+".txt";
		fileHelper.writeToFile(result, filename);

	}

	public String loadFromFile()
	{
		
		String filename = "resultsTrackingSheet"+Integer.toString(RTId)+".txt";
		String retStr = fileHelper.readFromFile(filename);
		return retStr;
		
	}

	public void updateUI(String resultString)
	{
		// Clears old rows first so a refresh replaces the list instead of appending to it.
		contentView.removeAllViews();

		try
		{
			JSONObject resultObject = new JSONObject(resultString);

			// tracking_items and extra_client_data, and each item's recordsets and note fields,
			// are JSON nested as text. Any malformed one throws and stops building, keeping the
			// rows already added.
			JSONArray trackItemArray = new JSONArray(resultObject.optString("tracking_items"));
			JSONObject ExtraClientData = new JSONObject(resultObject.optString("extra_client_data"));

			for(int i = 0; i < trackItemArray.length(); i++)
			{
				JSONObject thisTrackItem = trackItemArray.getJSONObject(i);
				String theId = thisTrackItem.optString("id");
				String type = thisTrackItem.optString("type");
				String name = thisTrackItem.optString("name");
				String presetId = thisTrackItem.optString("preset_id");
				String custom = thisTrackItem.optString("custom");
				String customVid = thisTrackItem.optString("custom_vid");
				JSONArray recordsets = new JSONArray ( thisTrackItem.optString("recordsets"));
				JSONObject lastRecords = new JSONObject(thisTrackItem.optString("last_record"));
				JSONObject lastRecordNote = new JSONObject(thisTrackItem.optString("last_record_note"));

				ExerciseView newRow = new ExerciseView(this);
				newRow.setCommunicator(this);
				newRow.setCustom(custom, customVid);
				newRow.setPresetId(presetId, ExtraClientData);
				newRow.setType(type);
				newRow.setOnTrackingResults(true);
				newRow.setExerciseName(name, true);
				newRow.setRecordsFromJSON(lastRecords, recordsets);
				newRow.setRecordNote(lastRecordNote);

				// Only exercise rows get a thumbnail and an entry/exercise id. Other types show
				// the default image and store the id as an extra id, which must parse as an int.
				if(type.equals("exercise"))
				{
					newRow.setEntryIdExerciseId("0", theId);
					String thumbSrc;
					String thumbFile;
					// Custom and stock exercises use different remote thumbnail names and local
					// file names, both built from the item id.
					if(custom.equals("1"))
					{

						thumbSrc = "http://custex.fitapp.example/cvd"+theId+"_thumb_00001.png";
						thumbFile = "cvd"+theId+"_thumb_00001.png";

					}
					else
					{

						thumbSrc = "http://exvideos.fitapp.example/vd"+theId+"m_thumb.png";
						thumbFile = "vd"+theId+"m_thumb.png";

					}
					// A custom exercise without a video uses a bundled placeholder drawable,
					// looked up by name at runtime.
					if(custom.equals("1") && customVid.equals("0"))
					{

						String fileName = "com.taldarel:drawable/no_vid_thumb";
						int id = getResources().getIdentifier(fileName, null, null);
						newRow.setThumbResource(id);

					}
					else
					{

						String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
						String pathName = RootDir+"/"+thumbFile;
						// A thumbnail already stored in the PTDVideos folder on external storage
						// is used first. Otherwise the row loads it from the remote address and is
						// also given the local path.
						if(fileHelper.fileExists(pathName))
						{

							Bitmap bmp = BitmapFactory.decodeFile(pathName);
							newRow.setThumbBitmap(bmp);

						}
						else
						{

							newRow.setThumbFromUrl(thumbSrc, pathName);

						}
					}
				}
				else
				{
					newRow.setShowDefaultImage(true);
					newRow.setExtraId(Integer.parseInt(theId));
				}

				newRow.checkForSaveLaters();

				Intent resultsIntent = new Intent(mContext, ResultsMain.class);
				resultsIntent.putExtra("backTo", "tracking");
				// The type plus "Id", e.g. "exerciseId" for exercise rows, tells ResultsMain what
				// kind of id theId is.
				resultsIntent.putExtra("extraExerciseType", type+"Id");
				resultsIntent.putExtra("title", name);
				resultsIntent.putExtra("theId", theId);
				newRow.setGoResultsIntent(resultsIntent);
				contentView.addView(newRow);
				// Every row but the last gets bottom spacing.
				if(i < trackItemArray.length() - 1)
				{
					newRow.setHasBottomSpace(true);
				}
			}
		}
		catch(Exception e)
		{
			Log.e("PTD", "Exception Caught Update UI: "+e.toString());
			e.printStackTrace();

		}
	}
	
	private class AsynchLoadResults extends AsyncTask<String, String, String>
	{
		
		/**
		 * Errors inside getResultsTracking go to the activity's list, so this list only gets
		 * exceptions thrown outside that method.
		 */
		List<Exception> exceptions = new ArrayList<Exception>();
		
		protected String doInBackground(String... params)
		{
			
			String returnString = "";
			try
			{

				returnString = getResultsTracking();

			}
			catch(Exception e)
			{

				e.printStackTrace();
				exceptions.add(e);

			}

			return returnString;

		}
		@Override
		protected void onProgressUpdate(String... text) 
		{
			

		}

		@Override
		protected void onPostExecute(String result) 
		{
			
			// The spinner shown in onPreExecute is hidden whatever the outcome.
			stopProgress();
			for(Exception e : exceptions)
			{

				Log.e("Exception", "File write failed: " + e.toString());

			}
			// Caching and drawing happen only for a reply that is neither the failure marker nor
			// flagged by hasErrors. Any other reply leaves the cache file and the rows unchanged.
			if(!result.equals("noInternet"))
			{
				
				if(!fileHelper.hasErrors(result))
				{
					
					// Saved before drawing, so a later offline start can rebuild this view from
					// the file.
					saveFromServer(result);
					updateUI(result);
					
				}

			}

		}

		@Override
		protected void onPreExecute() 
		{

			startProgress();

		}
	}

	/**
	 * Called when a row opens its results. Every other row is dimmed, and closed if it is open,
	 * leaving the sender as the only open row; the sender is then scrolled to the middle.
	 */
	public void resultsOpened(String numLet, String type, int theId)
	{
		
		ExerciseView sendingView = null;
		for(int i = 0; i < contentView.getChildCount(); i++)
		{
			
			View thisView =	contentView.getChildAt(i);
			if(thisView instanceof ExerciseView)
			{
				
				ExerciseView thisExerciseView = (ExerciseView) thisView;
				if(thisExerciseView.getType().equals(type) && thisExerciseView.getTheId() == theId)
				{
					
					sendingView = thisExerciseView;
					
				}
				else
				{
					
					thisExerciseView.dim();
					if(thisExerciseView.getIsOpen())
					{
						
						thisExerciseView.closeSesameInBackground();
						
					}
				}
			}
		}
		final ExerciseView gotSendingView = sendingView;
		if(sendingView != null)
		{
			
			// Posting delays the measurement until after this call returns, so the scroll uses the
			// positions the rows have at that point.
			new Handler().post(new Runnable() 
			{

				public void run() 
				{

					int vTop = gotSendingView.getTop();
					int vBottom = gotSendingView.getBottom();
					int sHeight = resultsTrackingScroll.getHeight();
					// Centres the row: top 400 and bottom 600 in an 800-high scroll view give
					// (1000 - 800) / 2 = 100. That places the row's middle, 500, at 500 - 100 =
					// 400 on screen, half of 800.
					int scrollTo =  ((vTop + vBottom) - sHeight) / 2;
					ObjectAnimator.ofInt(resultsTrackingScroll, "scrollY",  scrollTo).setDuration(1000).start();

				}

			});
			
		}
		
	}
	
	/**
	 * Undims every row and recentres the closed row with the same one-second scroll as
	 * resultsOpened.
	 */
	public void resultsClosed(String numLet, String type, int theId)
	{
		
		ExerciseView sendingView = null;
		for(int i = 0; i < contentView.getChildCount(); i++)
		{
			
			View thisView =	contentView.getChildAt(i);
			if(thisView instanceof ExerciseView)
			{
				
				ExerciseView thisExerciseView = (ExerciseView) thisView;
				thisExerciseView.unDim();
				if(thisExerciseView.getType().equals(type) && thisExerciseView.getTheId() == theId)
				{
					
					sendingView = thisExerciseView;
					
				}
				
			}
			
		}
		final ExerciseView gotSendingView = sendingView;
		if(sendingView != null)
		{
			
			new Handler().post(new Runnable() 
			{

				public void run() 
				{

					int vTop = gotSendingView.getTop();
					int vBottom = gotSendingView.getBottom();
					int sHeight = resultsTrackingScroll.getHeight();
					int scrollTo =  ((vTop + vBottom) - sHeight) / 2;
					ObjectAnimator.ofInt(resultsTrackingScroll, "scrollY",  scrollTo).setDuration(1000).start();

				}

			});
			
		}
		
	}
	
	public void playExercise(Intent goExercise)
	{
		
		startActivity(goExercise);
		
	}
	
	public void goResults(Intent resultsIntent)
	{
		
		startActivity(resultsIntent);
		
	}
	
	public void saveRecord(Map<String, String> saveData)
	{
		
		// Adds the phase, request type and credentials to the caller's map, which is then either
		// posted or written to a file as it stands.
		saveData.put("save_phase_id", Integer.toString(user.getProgramId()));
		String rType="saveTrackingRecord";
		saveData.put("rtype", rType);
		saveData.put("uid", Integer.toString(user.getUserId()));
		saveData.put("token", user.getToken());
		if(fileHelper.haveNetworkConnection())
		{
			
			SaveRecordTask saveRecordTask = new SaveRecordTask();
			saveRecordTask.execute(saveData);
			
		}
		else
		{
			
			// Offline records are grouped by set, e.g. set_id 5 gives the prefix recmaps5e.
			String saveFilenameStart = "recmaps"+saveData.get("set_id")+"e";
			saveRecordToSaveLater(saveData, saveFilenameStart);
			
		}
	}
	
	private class SaveRecordTask extends AsyncTask<Map<String, String>, String, String>
	{
		protected String doInBackground(Map<String, String>... params)
		{
			
			String returnString = "";
			Map<String, String> saveData = params[0];
			try
			{

				returnString = fileHelper.postToServer(saveData);

			}
			catch(Exception e)
			{

				e.printStackTrace();
				returnString = "noInternet";

			}

			return returnString;

		}
		@Override
		protected void onProgressUpdate(String... text) 
		{
			

		}

		@Override
		protected void onPostExecute(String result) 
		{

			for(Exception e : exceptions)
			{

				Log.e("Exception", "File write failed: " + e.toString());

			}
			// Balances the increment in onPreExecute, so the spinner hides only when the last
			// overlapping save finishes.
			savingRecordsInProgress--;
			if(savingRecordsInProgress == 0)
			{
				stopProgress();
			}
			// Shows a toast only for the "noInternet" marker; other replies are not examined.
			if(result.equals("noInternet"))
			{
				//error message
				String TMess = "There was a problem with your intenet connection";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() 
		{
			
			// With two overlapping saves, the first sees 0 and shows the spinner, and the count
			// goes to 1 and then 2. Completions bring it back to 1 and then 0, and the spinner
			// hides at 0.
			if(savingRecordsInProgress == 0)
			{
				startProgress();
			}
			savingRecordsInProgress++;

		}
	}
	
	private void saveRecordToSaveLater(Map<String, String> params, String prefix)
	{
		
		try
		{
			// The date arrives as dd MMM yyyy and is reformatted as yyyyMMdd for the file name. A
			// value that does not parse throws, and nothing is saved.
			DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
			Date dateDate = dayFormatter.parse(params.get("date"));
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String dateString = dateFormat.format(dateDate);
			String entryId = params.get("entry_id");
			String type = params.get("type");
			String extraId = params.get("extra_id");
			// The name is the prefix, entry id, type and extra id, then d and the date. Repeated
			// saves for the same item and day therefore produce the same name.
			String filename = prefix+entryId+type+extraId+"d"+dateString;
			fileHelper.writeMapToFile(params, filename);
			String arrayName = "recordsToServer";
			// The filename is listed under recordsToServer, and the helper's no-duplicate add
			// keeps one listing per name.
			fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("PTD", "Exception Caught: "+e.toString());
			
		}
		
	}
	
	/**
	 * Follows the same route as saveRecord, but also sends trainer and client ids and uploads
	 * through SaveRecordTask.
	 */
	public void saveNote(Map<String,String> saveData)
	{
		
		String rType="uploadTrackingNote";
		saveData.put("rtype", rType);
		saveData.put("uid", Integer.toString(user.getUserId()));
		saveData.put("token", user.getToken());
		saveData.put("save_phase_id", Integer.toString(user.getProgramId()));
		saveData.put("trainer_id", Integer.toString(user.getTrainerId()));
		saveData.put("client_id", Integer.toString(user.getClientId()));
		if(fileHelper.haveNetworkConnection())
		{
			
			SaveRecordTask saveRecordTask = new SaveRecordTask();
			saveRecordTask.execute(saveData);
			
		}
		else
		{
			
			// Notes share a single prefix that carries no set id.
			String saveFilenameStart = "notemape";
			saveRecordToSaveLater(saveData, saveFilenameStart);
			
		}
		
	}
	
	/**
	 * Applies the theme colours. It runs after progressRotator is found because it styles that
	 * view.
	 */
	public void setColors()
	{

		ActionBar actBar = getSupportActionBar();
		colors.updateActionBar(actBar);
		ViewGroup backgroundView = (ViewGroup) findViewById(R.id.mainBackground);
		colors.updateBackgroundImage(backgroundView);
		colors.updateProgressRotator(progressRotator);

	}
	
	public void startProgress()
	{
		
		progressRotator.setVisibility(View.VISIBLE);
		
	}
	
	public void stopProgress()
	{
		
		progressRotator.setVisibility(View.GONE);
		
	}
	
	
}
