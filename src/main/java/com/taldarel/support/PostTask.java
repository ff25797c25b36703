package com.taldarel.support;

import android.os.AsyncTask;
import android.widget.Toast;

import com.taldarel.PTDUser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a request to the portal off the main thread and hands a reply without errors to onReply
 * on the main thread; a failed post gets the internet toast.
 */
public abstract class PostTask extends AsyncTask<Map<String, String>, String, String> {

	FileHelper fileHelper;

	public PostTask(FileHelper fileHelper) {
		this.fileHelper = fileHelper;
	}

	/**
	 * A request of the given type for the user's current client, with the user's credentials.
	 */
	public static Map<String, String> request(PTDUser user, String rtype) {
		Map<String, String> postData = new LinkedHashMap<String, String>();
		postData.put("rtype", rtype);
		postData.put("uid", Integer.toString(user.getUserId()));
		postData.put("token", user.getToken());
		postData.put("cuid", Integer.toString(user.getClientId()));
		postData.put("truid", Integer.toString(user.getTrainerId()));
		return postData;
	}

	@Override
	protected String doInBackground(Map<String, String>... params) {
		return fileHelper.postToServer(params[0]);
	}

	@Override
	protected void onPostExecute(String reply) {
		if (reply.equals("noInternet")) {
			Toast.makeText(fileHelper.mContext, "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
		} else if (!fileHelper.hasErrors(reply)) {
			onReply(reply);
		}
	}

	protected abstract void onReply(String reply);
}
