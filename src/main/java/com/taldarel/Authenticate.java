/*
 * Runs the sign-in screen. On create it either forwards to TrainerSelector, when the stored user
 * has a client id, a token and a login under this app version, or it shows the login form.
 * Pressing login runs AsyncTaskRunner, which posts the typed email and password on a worker
 * thread. Back on the UI thread it parses the JSON reply into the user object, saves the id,
 * colors and first-launch flag in the "com.taldarel" preferences, and then starts Google Cloud
 * Messaging registration. Registration either reuses a stored id saved under the same app version
 * or registers in the background and sends the id to the server. Both routes end in
 * goToNextActivity, which picks MainActivity, a trainer-choice dialog or TrainerSelector.
 */
package com.taldarel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Authenticate extends Activity {
	
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	static final String TAG = "GCMDemo";
	
	Context context;
	
	/**
	 * Login state for this screen: parseDealWithReturnId fills it from the server reply, and
	 * goToNextActivity reads its type and trainer id to choose the next screen.
	 */
	PTDUser user;
	
	/**
	 * Trainers from the last login reply, set in parseDealWithReturnId and read by
	 * clientChooseTrainer; it stays null until a reply has been parsed that far.
	 */
	JSONArray trainersArray;
	
	/**
	 * Loaded from preferences in googlePlayRegistration, or written by AsynchRegister on its
	 * worker thread before sendRegistrationIdToBackend posts it.
	 */
	String regid;
	
	public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * Preference key for the version code the stored registration id was saved under;
	 * getRegistrationId compares it with the running version.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	public static final String PROPERTY_REG_ID = "registration_id";
    
    GoogleCloudMessaging gcm;
    
    AtomicInteger msgId = new AtomicInteger();
    
    SharedPreferences prefs;
	
    Button loginButton;
    
    Context mContext;
        
	TextView mDisplay;	

	CustomColors colors;
	
	String eToToast="";	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
         
    	user = new PTDUser(mContext);
    	
        colors = new CustomColors(mContext);    	
        
        // The stored session is reused only when all three hold: a non-zero client id, a non-empty
        // token and a login under this app version. If any one fails, the user data is reset and
        // the login form is shown.
        if (user.getClientId() == 0 || user.getToken().equals("") || !user.hasLoggedInThisVersion()) {

        	user.resetAndReauth();
        	
            setContentView(R.layout.authenticate_layout);
            
            loginButton = (Button)findViewById(R.id.loginButton);
            
			 // With this flag set, the button background must be a StateListDrawable whose first
			 // two children are GradientDrawables, or these casts throw. Both children get a
			 // 2-pixel black stroke and the text turns black.
			 if (BuildConfig.LOGINBUTTONBLACK) {
				 
		            StateListDrawable drawable = (StateListDrawable) loginButton.getBackground();
		            DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState)  drawable.getConstantState();
		            Drawable[] drawableItems = dcs.getChildren();
		            GradientDrawable gradientDrawablePressed = (GradientDrawable) drawableItems[0];
		            GradientDrawable gradientDrawableNormal = (GradientDrawable) drawableItems[1];         
		            gradientDrawablePressed.setStroke(2, Color.BLACK); //set stroke width and stroke color
		            gradientDrawableNormal.setStroke(2, Color.BLACK);
		            loginButton.setTextColor(Color.BLACK);
		            
	        }            
            setColors();           
        } else {
        	
            // Already signed in, so the form is skipped and this activity is finished, which keeps
            // it out of the back stack.
            Intent authIntent = new Intent(this, TrainerSelector.class);
            startActivity(authIntent);
            finish();  
        }    	
    }
    
    
    
    /*------------------START CODE RE LOGGIN INTO PTD APP SERVER-------------*/ 
    
    public void asynchLogin(View view) {
    	
    	// A new task is made on each tap because an AsyncTask instance can be executed only once.
    	AsyncTaskRunner runner = new AsyncTaskRunner();
    	
    	runner.execute();
    	    	
    }
    
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

		 ProgressDialog dialog;

    	/**
    	 * Gathers exceptions from the worker thread so they can be logged later on the UI thread
    	 * in onPostExecute.
    	 */
    	List<Exception> exceptions = new ArrayList<Exception>();
    	
		@Override
		protected String doInBackground(String... params) {
      
			String theData = "";
            
			try {
				
				// Blocking network call, which is why it runs in doInBackground rather than on the
				// UI thread.
				theData = getUserIdEmailPass();

			} catch (Exception e) {
				
				e.printStackTrace();
				exceptions.add(e);				
			}
			 
			return theData;

		}

		@Override
		protected void onPostExecute(String gotString) {

			Log.d("PTD", " 1 response received");
			
			for (Exception e : exceptions) {
			
				Log.e("Exception", e.toString());
				
			}
			
			// dialog was created in onPreExecute, which runs before doInBackground, so it is set
			// by the time this runs.
			if (dialog.isShowing()) {
	    		
	    		dialog.dismiss();
	    	}

			// getUserIdEmailPass and convertStreamToString both return this text on any exception.
			// It therefore covers every request or read failure, not only a lost connection.
			if (gotString.equals("noInternet")) {
				
				String toastMess = "There was a problem with your internet connection";
				
				Toast.makeText(getBaseContext(), toastMess, Toast.LENGTH_LONG).show();				
				
			} else {
			
				// Parses the reply and fills the user object as a side effect; 0 means no user_id
				// could be read.
				int userId = parseDealWithReturnId(gotString);				
				
				// 0 covers both a wrong login and an unparseable reply. An id of exactly 1 takes
				// neither branch, so nothing is saved and the form stays. Any other id counts as a
				// successful login.
				if (userId == 0) {
					
					String toastMessage = "Sorry, there is no user for that email and password. Please check your details and try again.";
					
					Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
					
				} else if (userId != 1) {
					
					/* Save the User ID in shared preferences so it can be used throughout the app. */     	
	            	SharedPreferences prefs = getSharedPreferences("com.taldarel",Context.MODE_PRIVATE);
	        		SharedPreferences.Editor edit = prefs.edit();
	        		// The id is stored under "userId" in the shared "com.taldarel"
	        		// preferences file that other code reads.
	        		edit.putInt("userId", userId);
	        		edit.putString("version15", "yes");
	        		edit.commit();
	        		
	        		
	        		// The colors travel in the same reply, in its "colors" field.
	        		saveColors(gotString);

	        		setFirstLaunchFlag();
					
					// Pairs with the hasLoggedInThisVersion check in onCreate, so a later launch
					// under this version can skip the form.
					user.saveLastLoggedInVersionCode();
	        		
	        		// Must come after parseDealWithReturnId has set the token and user id, because
	        		// sendRegistrationIdToBackend posts both.
	        		googlePlayRegistration();
				}  
			}
			
		}

	@Override
	protected void onPreExecute() {
		// Shown before doInBackground starts and dismissed in onPostExecute; it is indeterminate
		// because no progress is published.
		dialog = ProgressDialog.show(Authenticate.this, "Contacting Server",
                            "Please wait a moment while your email and password are checked", true);
		}

	@Override
	protected void onProgressUpdate(String... text) {
             
	}

	}       

    
/**
 * Returns the raw reply body, or "noInternet" on any exception. That includes a missing form
 * field, missing application metadata, or an HTTP error status that makes getInputStream throw.
 */
public String getUserIdEmailPass() {
		
	String returnedString = "";
	
	String urServer = "https://www.fitness-portal.example/app_server_android.php";
	
	String rType="auth";
	
	
	
	try {

		EditText emailHolder = (EditText)findViewById(R.id.emailField);
        EditText passwordHolder = (EditText)findViewById(R.id.passwordField);  
        
        String emH = emailHolder.getText().toString();
        String passH = passwordHolder.getText().toString();
        
        /** extract the app of trainer ID */
        PackageManager manager = this.getPackageManager();
        ApplicationInfo app = manager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        
        Bundle bundle = app.metaData;
        
		// Read from the manifest's application metadata. A missing key gives null, which
		// String.valueOf turns into the text "null" in the body. If the app has no metadata at
		// all, bundle is null and the call ends as "noInternet".
		String appOfTrainerId = bundle.getString("com.taldarel.trainer");
        
        // LinkedHashMap keeps the fields in insertion order in the request body.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        
        params.put("rtype", rType);
        params.put("email", emH);
        params.put("password", passH);
        params.put("app_of_trainer_id", appOfTrainerId);

        
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        // Content-Length is taken from the encoded bytes that are actually written.
        byte[] postDataBytes = postData.toString().getBytes("UTF-8");


        URL url = new  URL(urServer);
        HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
        ptdConnection.setRequestMethod("POST");
        ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        ptdConnection.setDoOutput(true);
        ptdConnection.getOutputStream().write(postDataBytes);

        // Asking for the input stream sends the request and waits for the reply.
        InputStream in = ptdConnection.getInputStream();
        
        returnedString = convertStreamToString(in);
		
	} catch (Exception e) {

		returnedString = "noInternet";
		
		eToToast = e.toString();
		
	}     
	
    return returnedString;
	
	}
	
	/**
	 * Reads UTF-8 line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n".
	 * Returns "noInternet", as a failed request does, if reading fails.
	 */
	public String convertStreamToString(InputStream inputStream) {
	    
	String result = null;
	    
	try {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	    StringBuilder sb = new StringBuilder();	
	    String line = null;
	    
	    while ((line = reader.readLine()) != null){
	    	sb.append(line + "\n");
	    }
	    
	    inputStream.close();
	    
	    result = sb.toString();
	    
	} catch (Exception e) {
		
		Log.e("Exception", "File write failed: " + e.toString());
		result = "noInternet";
	} 
	    return result;
	}
	
	/**
	 * Expects a JSON object with user_id, token, type and trainers, where trainers is an array or
	 * its text. Any failure is logged and stops parsing, but fields already set on user stay set.
	 * For example, a reply with user_id "42" and no trainers returns 42 with token and type saved,
	 * while trainersArray keeps its old value.
	 */
	public int parseDealWithReturnId(String dataString) {
		

		int returnUserId = 0;
		JSONObject dataObject;
		try {
			dataObject = new JSONObject(dataString);

			returnUserId = Integer.parseInt(dataObject.optString("user_id"));
	        
	        user.setUserId(Integer.parseInt(dataObject.optString("user_id")));
	        user.setToken(dataObject.optString("token"));
	        user.setType(dataObject.optString("type"));
	        
	        trainersArray = new JSONArray(dataObject.optString("trainers"));
	        
	        // The trainer is set here only when exactly one is listed. With several,
	        // goToNextActivity later has clientChooseTrainer ask the user.
	        if (trainersArray.length() == 1) {
	        	
	            JSONObject theTrainer = trainersArray.getJSONObject(0);
	            
	            user.setTrainerId(Integer.parseInt(theTrainer.optString("user_id")));
	        	
	        }
		    
			
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}				

		return returnUserId;
	}
	
	private void setFirstLaunchFlag() {
		
    	// Remember that the first launch has already happened.
    	SharedPreferences prefs = getSharedPreferences("com.taldarel",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("firstLaunch", "not first");    
		edit.commit();
		
	}
	
	/**
	 * Hashes the bytes with SHA-1 and returns the 20-byte digest as 40 lowercase hex characters.
	 */
	public String toSHA1(byte[] convertme) {
	    MessageDigest md = null;
	    try {
	        md = MessageDigest.getInstance("SHA-1");
	    }

	    catch(NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return byteArrayToHexString(md.digest(convertme));
	}

	public String byteArrayToHexString(byte[] b) {
	    String result = "";
	    for (int i=0; i < b.length; i++) {
	        // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
	        // keeps a leading zero: byte 0x0A becomes 0x10A, then "10a", then "0a".
	        result +=
	                Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
	    return result;
	}
	
	/**
	 * Pulls the "colors" field from the full login reply and hands it to CustomColors. A missing
	 * field passes "", and a reply that is not JSON is only logged.
	 */
	public void saveColors(String gotString) {   
		

		try {
			JSONObject responseObject;
			
			responseObject = new JSONObject(gotString);
			String colorString = responseObject.optString("colors");
						
			colors.updateFromServer(colorString);
			
		} catch (Exception e) {
			
			Log.e("Exception", e.toString());
			
		}
		
		}
	
	public void setColors() {
	}
	
	/*------------------END CODE RE LOGGIN INTO PTD APP SERVER------------*/
	
	
	/*------------------START CODE RE GETTING REGISTERED WITH GOOGLE-------*/
	
	public void googlePlayRegistration() {
		
		// Kept in a field because AsynchRegister still needs the application context after this
		// method returns.
		context = getApplicationContext();
		
		
		// Check device for Play Services APK.
		 if (checkPlayServices()) {
	            gcm = GoogleCloudMessaging.getInstance(this);
	            regid = getRegistrationId(context);

	            // Empty means nothing was stored or it was stored under another app version, so a
	            // fresh registration is needed; otherwise the stored id is reused.
	            if (regid.isEmpty()) {
	                
	            	registerInBackground();
	            	
	            } else {
	            	
	            	goToNextActivity();
	            	
	            }
	        } else {
	            // goToNextActivity is not reached on this branch, so the user stays on this screen
	            // unless checkPlayServices finished it.
	            Log.i(TAG, "No valid Google Play Services APK found.");
	            
	        }
		
		}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. Otherwise it shows the Play Services repair
	 * dialog for a user-recoverable error, or a toast and finish() for any other error, and
	 * returns false in both cases.
	 */
	private boolean checkPlayServices() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
				
			} else {
				
				Toast.makeText(getBaseContext(), "This device is not supported", Toast.LENGTH_LONG).show();				

				finish();
			}
			return false;
		}
		
		return true;
	}

	private String getRegistrationId(Context context) {
		  
		final SharedPreferences prefs = getSharedPreferences("com.taldarel",Context.MODE_PRIVATE);
		
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		
		if (registrationId.isEmpty()) {
			
			Log.i(TAG, "Registration not found.");
			
			return "";
			
		} else {

			// A registration ID stored under a different app version is discarded.

			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			
			int currentVersion = getAppVersion(context);
			
			if (registeredVersion != currentVersion) {
				
				Log.i(TAG, "App version changed.");
				
				return "";
			}
		}
		
		return registrationId;
		
		}
	
	/**
	 * Reads this package's versionCode from PackageManager; a NameNotFoundException is rethrown as
	 * an unchecked RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		
		try {
			
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			return packageInfo.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {

			throw new RuntimeException("Could not get package name: " + e);
			
		}
		}
	
	private void registerInBackground() {
		
		AsynchRegister runner = new AsynchRegister();
    	
    	runner.execute();
		
		}
	
	/**
	 * Registers on a worker thread, posts the id to the server and then stores it; onPostExecute
	 * moves on whether this worked or not.
	 */
	private class AsynchRegister extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
      
			String msg = "";
            
			try {
				
				// gcm is normally set in googlePlayRegistration; this covers the case where it is
				// still null.
				if (gcm == null) {
					
	                gcm = GoogleCloudMessaging.getInstance(context);
					
				}

                // register blocks on the network, which is why the call sits in doInBackground.
                regid = gcm.register(SENDER_ID);
                
                msg = "Device registered, registration ID=" + regid;
                
                // When sending fails, the id is not stored, so the next login registers again.
                sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                
                storeRegistrationId(context, regid);
                
				
			} catch (IOException ex) {

				msg = "Error :" + ex.getMessage();
			}
			 
			return msg;

		}

		@Override
		protected void onPostExecute(String msg) {

			// Runs on the UI thread after registration, whether it succeeded or failed.
			goToNextActivity();
		}
	}
	
	/**
	 * Saves the id together with the current version code, the pair that getRegistrationId later
	 * checks.
	 */
	private void storeRegistrationId(Context context, String regId) {
		
		final SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		
		int appVersion = getAppVersion(context);
		
		Log.i(TAG, "Saving regId on app version " + appVersion);
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(PROPERTY_REG_ID, regId);
		
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		
		editor.commit();
		
		}
	
	/**
	 * Posts rtype "regGCMId" with the user's token, user id and registration id as a form body.
	 * Every exception, including encoding or URL errors, is wrapped in IOException so that
	 * AsynchRegister's single catch handles it.
	 */
	private void sendRegistrationIdToBackend() throws IOException {

		try {
			

		String rType="regGCMId";

		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		params.put("rtype", rType);
		params.put("token", user.getToken());		
		params.put("uid", Integer.toString(user.getUserId()));	
		params.put("regid", regid);
		
        StringBuilder postData = new StringBuilder();
        
        for (Map.Entry<String, Object> param : params.entrySet()) {
        	
        	if (postData.length() != 0) postData.append('&');
        	
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            
        }
        
        byte[] postDataBytes = postData.toString().getBytes("UTF-8");


        URL url = new  URL("https://www.fitness-portal.example/app_server_android.php");
        HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
        ptdConnection.setRequestMethod("POST");
        ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        ptdConnection.setDoOutput(true);
        ptdConnection.getOutputStream().write(postDataBytes);
        // The request goes out only when its answer is asked for.
        ptdConnection.getResponseCode();
		} catch (Exception e) {
			throw new IOException(e);
		}
	
	}
	
	/**
	 * Routes by user type. A client with a trainer id above 0 becomes the client and opens
	 * MainActivity. Any non-client becomes its own trainer and opens TrainerSelector. A client
	 * without a trainer is asked to pick one.
	 */
	private void goToNextActivity() {
		
        // A client whose reply listed exactly one trainer already has the trainer id set by
        // parseDealWithReturnId and takes this branch.
        if (user.getType().equals("client") && user.getTrainerId() > 0) {
        	
            user.setClientId(user.getUserId());
			
	        Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
			
			startActivity(authIntent);
			
			finish();
			
        } else if (!user.getType().equals("client")) {

			user.setTrainerId(user.getUserId());
				
			Intent authIntent = new Intent(getBaseContext(), TrainerSelector.class);

			startActivity(authIntent);

			finish();
				
		} else {
			
			clientChooseTrainer();
		}
	}
	
	/**
	 * Builds Trainer objects and display names from trainersArray in the same order, so the index
	 * the dialog reports selects the matching trainer. Any JSON or number error is only printed,
	 * and no dialog appears.
	 */
	private void clientChooseTrainer() {
		
		    try {
		    	
		    	final ArrayList<Trainer> trainers = new ArrayList<Trainer>(trainersArray.length());	    	

		    	ArrayList<String> trainersList = new ArrayList<String>();
		            	    	
		     	for(int i = 0; i < trainersArray.length(); i++){
		     		
		            JSONObject jsontrainer = trainersArray.getJSONObject(i);
		            
		            Trainer thisTrainer = new Trainer();
		            
		            // Missing name fields become empty strings, so a trainer with first_name "Ann"
		            // and no surname is listed as "Ann " with a trailing space.
		            String trainerName = jsontrainer.optString("first_name") + " " + jsontrainer.optString("surname");
		            
		            thisTrainer.setName(trainerName);

		            thisTrainer.setId(Integer.parseInt(jsontrainer.optString("user_id")));
		            
		            trainers.add(thisTrainer);
		            
		            trainersList.add(trainerName);
		     		
		     	}		     	
		     	
		     	final CharSequence[] trainersCS= trainersList.toArray(new CharSequence[trainersList.size()]);

		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            
		            builder.setTitle("Select Current Trainer");	              

		            	builder.setItems(trainersCS, new DialogInterface.OnClickListener() {

		            		@Override
		            		public void onClick(DialogInterface dialog, int which) {
		    	           
		            			/** FIRE UP THE MAIN ACTIVITY... */
			            		
			            		user.setTrainerId(trainers.get(which).getId());

			                   	// The signed-in user becomes the client of the chosen trainer, as
			                   	// in the direct client branch of goToNextActivity.
			                   	user.setClientId(user.getUserId());	
			                   	
			        			Intent authIntent = new Intent(getBaseContext(), MainActivity.class);

			        			startActivity(authIntent);

			        			finish();
			            		
		            	} 
		   	
		            }); 
		            
		            // Tapping an item closes the dialog; the activity finishes only once a trainer
		            // has been picked.
		            builder.show();		    	
		    	
		      } catch (Exception e) {
		     	e.printStackTrace();
		     }  

	}

}
