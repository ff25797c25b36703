package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The signed-in user and the client, trainer and program being looked at. Every value lives in the
 * "com.taldarel" shared preferences and each setter stores at once, so every PTDUser, whenever it
 * was made, reads the same values.
 */
public class PTDUser {

	SharedPreferences prefs;

	public int clientId;

	public PTDUser(Context context) {
		prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		mContext = context;
		clientId = getClientId();
	}

	Context mContext;

	private void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	private void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public int getUserId() { return prefs.getInt("userId", 0); }
	public void setUserId(int userId) { putInt("userId", userId); }

	public String getToken() { return prefs.getString("token", ""); }
	public void setToken(String token) { putString("token", token); }

	public String getType() { return prefs.getString("type", ""); }
	public void setType(String type) { putString("type", type); }

	public int getTrainerId() { return prefs.getInt("trainerId", 0); }
	public void setTrainerId(int trainerId) { putInt("trainerId", trainerId); }

	public int getClientId() { return prefs.getInt("clientId", 0); }
	public void setClientId(int clientId) {
		this.clientId = clientId;
		putInt("clientId", clientId);
	}

	public int getProgramId() { return prefs.getInt("programId", 0); }
	public void setProgramId(int programId) { putInt("programId", programId); }

	public int getProgramNumber() { return prefs.getInt("programNumber", 1); }
	public void setProgramNumber(int programNumber) { putInt("programNumber", programNumber); }

	public String getProgramTitle() { return prefs.getString("programTitle", ""); }
	public void setProgramTitle(String programTitle) { putString("programTitle", programTitle); }

	public String getClientUserName() { return prefs.getString("clientUserName", ""); }
	public void setClientUserName(String clientUserName) { putString("clientUserName", clientUserName); }

	public boolean hasLoggedInThisVersion() {
		return prefs.getInt("lastLoggedInVersionCode", 0) == BuildConfig.VERSION_CODE;
	}

	public void saveLastLoggedInVersionCode() {
		putInt("lastLoggedInVersionCode", BuildConfig.VERSION_CODE);
	}

	/**
	 * Forgets the stored login and gives the Intent that opens the login form.
	 */
	public Intent resetAndReauth() {
		prefs.edit().remove("userId").remove("token").remove("type").remove("trainerId")
				.remove("clientId").remove("clientUserName").remove("lastLoggedInVersionCode").commit();
		clientId = 0;
		return new Intent(mContext, Authenticate.class);
	}
}
