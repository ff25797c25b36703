/*
 * Wraps the app's form posts to the portal, private file reads and writes, saved string lists and
 * image downloads behind one context. Failures are turned into plain values rather than thrown:
 * "noInternet" from a post, "prob" from a file read, an empty map or array. An image download
 * reports its end through the one listener set by setListener.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network, private file and saved list helpers shared by the screens. Saved lists live in the
 * "com.taldarel" preferences as <name>_size and <name>_<index>.
 */
public class FileHelper {

	/**
	 * Every postToServer call goes to this one endpoint; each request's rtype field tells the
	 * server what it wants.
	 */
	public static final String SERVER_URL = "https://www.fitness-portal.example/app_server_android.php";

	Context mContext;
	DownloadImageCompleteListener listener;

	public FileHelper(Context context) {
		mContext = context;
	}

	/**
	 * True only when Android reports an active network that is connected.
	 */
	public boolean haveNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Posts the map as a form, in its order, and gives the reply's body, or "noInternet" on any
	 * failure.
	 */
	public String postToServer(Map<String, String> params) {
		try {
			StringBuilder postData = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The map's iteration order is the form's field order: {rtype=getClients, uid=5}
				// is sent as "rtype=getClients&uid=5".
				if (postData.length() != 0) postData.append('&');
				postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				postData.append('=');
				// String.valueOf turns a null value into the text "null" rather than throwing.
				postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			// Content-Length is the byte count of the UTF-8 form, which can exceed its character
			// count.
			byte[] postDataBytes = postData.toString().getBytes("UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
			connection.setDoOutput(true);
			connection.getOutputStream().write(postDataBytes);
			return readStream(connection.getInputStream());
		} catch (Exception e) {
			Log.e("Exception", "Post failed: " + e.toString());
			return "noInternet";
		}
	}

	private String readStream(InputStream inputStream) throws java.io.IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Every line, the last included, ends in "\n", so replies and file texts always end
			// with a newline.
			sb.append(line).append("\n");
		}
		inputStream.close();
		return sb.toString();
	}

	/**
	 * True when the reply lists errors or is not JSON at all.
	 */
	public boolean hasErrors(String reply) {
		try {
			JSONArray errors = new JSONObject(reply).optJSONArray("errors");
			return errors != null && errors.length() > 0;
		} catch (Exception e) {
			// Callers then skip any reply that can't be parsed as JSON, just as they skip one that
			// lists errors.
			return true;
		}
	}

	public void writeToFile(String data, String filename) {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(mContext.openFileOutput(filename, Context.MODE_PRIVATE));
			writer.write(data);
			writer.close();
		} catch (Exception e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * The file's text, or "prob" when it can't be read.
	 */
	public String readFromFile(String filename) {
		try {
			return readStream(mContext.openFileInput(filename));
		} catch (Exception e) {
			// A missing file gives "prob", which readMapFromFile then fails to parse and turns
			// into an empty map.
			return "prob";
		}
	}

	public void writeMapToFile(Map<String, String> map, String filename) {
		writeToFile(new JSONObject(map).toString(), filename);
	}

	/**
	 * The map that writeMapToFile saved, in its order; empty when the file can't be read.
	 */
	public Map<String, String> readMapFromFile(String filename) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			JSONObject saved = new JSONObject(readFromFile(filename));
			Iterator<String> keys = saved.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, saved.getString(key));
			}
		} catch (Exception e) {
			Log.e("Exception", "Map read failed: " + e.toString());
		}
		return map;
	}

	public void saveArray(String[] array, String arrayName) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE).edit();
		// The size key bounds reading: saving ["x"] over ["a","b","c"] leaves the _1 and _2 keys
		// in place, but loadArray reads only _0.
		editor.putInt(arrayName + "_size", array.length);
		for (int i = 0; i < array.length; i++) {
			editor.putString(arrayName + "_" + i, array[i]);
		}
		editor.commit();
	}

	public String[] loadArray(String arrayName) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		// An array never saved has size 0 and loads as an empty array; a missing index key loads
		// as "".
		String[] array = new String[prefs.getInt(arrayName + "_size", 0)];
		for (int i = 0; i < array.length; i++) {
			array[i] = prefs.getString(arrayName + "_" + i, "");
		}
		return array;
	}

	/**
	 * Drops every copy equal to the value and then appends it, so it ends up last: ["a","b","c"]
	 * plus "a" saves ["b","c","a"].
	 */
	public void addToSavedArrayNoDuplicate(String value, String arrayName) {
		List<String> list = new ArrayList<String>();
		for (String saved : loadArray(arrayName)) {
			if (!saved.equals(value)) {
				list.add(saved);
			}
		}
		list.add(value);
		saveArray(list.toArray(new String[list.size()]), arrayName);
	}

	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * A leading slash gives an empty first part: "/x/y" splits into "", "x" and "y".
	 */
	public static String[] splitPath(String path) {
		return path.split("/");
	}

	/**
	 * Only one listener is kept, and a later call replaces it.
	 */
	public void setListener(DownloadImageCompleteListener listener) {
		this.listener = listener;
	}

	public void asynchDownloadImage(String url, String destFilePath) {
		new DownloadImageTask().execute(url, destFilePath);
	}

	private class DownloadImageTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			File dest = new File(params[1]);
			try {
				// The folders are made first so that the FileOutputStream below can be opened.
				dest.getParentFile().mkdirs();
				HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
				InputStream in = connection.getInputStream();
				FileOutputStream out = new FileOutputStream(dest);
				byte[] buffer = new byte[4096];
				int len;
				// Copies in 4096-byte chunks until read gives -1 at the end of the stream.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.close();
				in.close();
				return true;
			} catch (Exception e) {
				Log.e("Exception", "Image download failed: " + e.toString());
				// On any failure the partial file is deleted, so a later exists check finds no
				// half-written image.
				dest.delete();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			// A failed download, or one with no listener set, tells no one.
			if (saved && listener != null) {
				listener.onComplete();
			}
		}
	}
}
