/*
 * Static helpers for theming. saveColors copies a fixed set of color fields from a server JSON
 * string into the "com.taldarel" preferences, then hands the logo file name to downloadCustomLogo.
 * That method starts a background download only when the name differs from the stored logoFilename
 * and usingCustomLogo is "1". Because the task takes no arguments, the name and context reach it
 * through static fields. downloadLogo fetches the image, writes it as a PNG to a fixed file on
 * external storage and returns "noProbs" or the exception text; the task records the new name only
 * on "noProbs".
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class Colors {


	/**
	 * Set by downloadCustomLogo and read by AsynchDownloadLogo, both on its worker thread and in
	 * onPostExecute.
	 */
	static Context globalContext;
	static String globalLogoFilename = "";

	/**
	 * Converts density-independent pixels to pixels using the display density; at density 2.0, 16
	 * gives 32.0.
	 */
	public static float dpToPx(Context context, int val) {

	   Resources r = context.getResources();
	   float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, r.getDisplayMetrics());

	   return px;

	}
	
	public static void saveColors(Context context, String colorString) {   

		// Any of these three values skips the update and leaves the stored colors as they are.
		if (!colorString.equals("notset") && !colorString.equals("notallowed") && !colorString.equals("")) {

			try {
				JSONObject colorObject;
				
				colorObject = new JSONObject(colorString);
				
				// optString gives "" for a missing key, so a key absent from the reply overwrites
				// its stored value with an empty string.
				String moreColorTop = colorObject.optString("more_color_top");


				String moreColorBottom = colorObject.optString("more_color_bottom");


				String moreColorText = colorObject.optString("more_color_text");


				String bigTitleColorTop = colorObject.optString("big_title_color_top");


				String bigTitleBottom = colorObject.optString("big_title_bottom");


				String bigTitleText = colorObject.optString("big_title_text");


				String smallTitleColorTop = colorObject.optString("small_title_color_top");


				String smallTitleBottom = colorObject.optString("small_title_bottom");


				String smallTitleText = colorObject.optString("small_title_text");


				String buttonColorTop = colorObject.optString("button_color_top");


				String buttonColorBottom = colorObject.optString("button_color_bottom");


				String buttonText = colorObject.optString("button_text");

				String buttonColorBorder = colorObject.optString("button_color_border");


				String buttonColorTopPressed = colorObject.optString("button_color_top_pressed");


				String buttonColorBottomPressed = colorObject.optString("button_color_bottom_pressed");

				String behindVideoColor = colorObject.optString("behind_video_color");  
				String splashBgColor = colorObject.optString("splash_bg_color");  

				String logoFilename = colorObject.optString("logo_filename");
				String usingCustomLogo = colorObject.optString("using_custom_logo");

				
				SharedPreferences prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);				

				SharedPreferences.Editor edit = prefs.edit();
				
				edit.putString("moreColorTop", moreColorTop);
				edit.putString("moreColorBottom", moreColorBottom);
				edit.putString("moreColorText", moreColorText);
				edit.putString("bigTitleColorTop", bigTitleColorTop);
				edit.putString("bigTitleBottom", bigTitleBottom);
				edit.putString("bigTitleText", bigTitleText);
				edit.putString("smallTitleColorTop", smallTitleColorTop);
				edit.putString("smallTitleBottom", smallTitleBottom);
				edit.putString("smallTitleText", smallTitleText);
				edit.putString("buttonColorTop", buttonColorTop);
				edit.putString("buttonColorBottom", buttonColorBottom);
				edit.putString("buttonText", buttonText);
				edit.putString("buttonColorBorder", buttonColorBorder);
				edit.putString("buttonColorTopPressed", buttonColorTopPressed);
				edit.putString("buttonColorBottomPressed", buttonColorBottomPressed);	
				edit.putString("behindVideoColor", behindVideoColor);
				edit.putString("splashBgColor", splashBgColor);
				edit.putString("usingCustomLogo", usingCustomLogo);
				
				// Committed before the download check, so downloadCustomLogo reads the
				// usingCustomLogo value just written.
				edit.commit();
				
				downloadCustomLogo(context, logoFilename);


			} catch (Exception e) {

				Log.e("Exception", e.toString());

			}
		}
		}
	
	public static void downloadCustomLogo(Context context, String filename) {
		
		globalLogoFilename = filename;
		globalContext = context;
		
		SharedPreferences prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);

		String currentLogoFilename = prefs.getString("logoFilename", "");
		String usingCustomLogo = prefs.getString("usingCustomLogo", "");		
		
		// A logo is fetched only when its name changes. Because logoFilename is written only after
		// a successful download, a failed download is tried again on the next call.
		if (!currentLogoFilename.equals(filename) && usingCustomLogo.equals("1")) {
			
	        AsynchDownloadLogo downloadLogoRunner = new AsynchDownloadLogo();
	    	
	        downloadLogoRunner.execute();	
		}	
	}
	
	private static class AsynchDownloadLogo extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
		                
			return downloadLogo(globalLogoFilename);

		}

		@Override
		protected void onPostExecute(String msg) {
			
			if (msg.equals("noProbs")) {

				SharedPreferences prefs = globalContext.getSharedPreferences("com.taldarel",Context.MODE_PRIVATE);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("logoFilename", globalLogoFilename);
				edit.commit();			
			}		
		}
	}	
	
	public static String downloadLogo(String filename) {
		
		String returnString = "noProbs";

		// The logo is always saved as custom_splash_logo.png in a PTDVideos folder on external
		// storage, replacing the earlier logo whatever its name.
		String RootDir = Environment.getExternalStorageDirectory() + File.separator + "PTDVideos";
		
		String logoUrl = "https://custom.fitness-portal.example/app_logos/" + filename;
		String saveFile = "custom_splash_logo.png";
		
		try{  
			  
	        File RootFile = new File(RootDir);  
	        RootFile.mkdir();                         
	        String FilePath = RootDir + "/"+ saveFile;  
	        URL url = new URL(logoUrl);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
	        connection.setDoInput(true);  
	        connection.connect();  
	        InputStream input = connection.getInputStream();  
	        // Decoding and then compressing re-encodes any image format as PNG, and the quality
	        // value 85 has no effect for PNG. If decodeStream returns null for an undecodable
	        // image, compress throws, and the exception text is returned.
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);                                
	        input.close();
	        ByteArrayOutputStream outstream = new ByteArrayOutputStream();  
	        myBitmap.compress(Bitmap.CompressFormat.PNG, 85, outstream);  
	        byte[] byteArray = outstream.toByteArray();  
	        FileOutputStream stream = new FileOutputStream(FilePath); 
	        stream.write(byteArray);  
	        stream.close();
	
	
		}catch (Exception e) {
	          e.printStackTrace();  
	          returnString = e.toString();
	    }
		
		return returnString;
    }
    
    /**
     * Returns true when Color.parseColor accepts the string, such as "#RRGGBB", "#AARRGGBB" or a
     * name like "red"; an IllegalArgumentException gives false.
     */
    public static boolean checkHex(String string) {
    	
    	boolean isOk = true;
    	try {
    	    Color.parseColor(string);        

    	} catch (IllegalArgumentException iae) {
    	    isOk = false;
    	}
    	
    	return isOk;
    	
    }
}
