/*
 * Lets a trainer pick which client to work with, then opens MainActivity for that client. A client
 * account skips the list: its own user id becomes the client id and the screen closes itself. For
 * trainers, a getClients post fills two parallel lists, ids and names, whose shared index is the
 * row a tap selects.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Where a trainer chooses the client to work with. A client goes straight on to their own
 * schedule.
 */
public class TrainerSelector extends LogoutActivity {

	Context mContext;
	PTDUser user;
	FileHelper fileHelper;
	CustomColors colors;
	ViewGroup progressRotator;
	ListView clientList;
	/**
	 * clientIds and clientNames are filled together, one entry each per client, so a list position
	 * indexes both.
	 */
	ArrayList<Integer> clientIds = new ArrayList<Integer>();
	ArrayList<String> clientNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		user = new PTDUser(mContext);
		// The return stops onCreate before the layout is set, so none of the views below exist for
		// a client.
		if (user.getType().equals("client")) {
			user.setClientId(user.getUserId());
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		fileHelper = new FileHelper(mContext);
		colors = new CustomColors(mContext);
		setContentView(R.layout.trainer_selector_layout);
		setTitle(R.string.select_client);
		progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
		clientList = (ListView) findViewById(R.id.clientList);
		colors.updateActionBar(getSupportActionBar());
		colors.updateBackgroundImage(findViewById(R.id.mainBackground));
		colors.updateProgressRotator(progressRotator);
		clientList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen id and name are stored on PTDUser before MainActivity starts, and
				// this screen stays open behind it.
				user.setClientId(clientIds.get(position));
				user.setClientUserName(clientNames.get(position));
				startActivity(new Intent(mContext, MainActivity.class));
			}
		});
		new LoadClientsTask().execute();
	}

	void showClients(String reply) {
		try {
			// A reply without a clients array, an error reply included, throws here, leaving both
			// lists empty so the no-clients message shows.
			JSONArray clients = new JSONObject(reply).getJSONArray("clients");
			for (int i = 0; i < clients.length(); i++) {
				JSONObject client = clients.getJSONObject(i);
				// If parseInt throws, neither list gets that client, and the clients after it are
				// skipped too.
				clientIds.add(Integer.parseInt(client.optString("user_id")));
				clientNames.add(client.optString("first_name") + " " + client.optString("surname"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty result still gets an adapter, so the list is set either way.
		if (clientNames.isEmpty()) {
			findViewById(R.id.noClientsMessage).setVisibility(View.VISIBLE);
		}
		clientList.setAdapter(new ArrayAdapter<String>(this, R.layout.client_list_item, clientNames));
	}

	private class LoadClientsTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			progressRotator.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			Map<String, String> postData = new LinkedHashMap<String, String>();
			// Only the trainer's own id and token are sent; no client or trainer ids are needed to
			// list clients.
			postData.put("rtype", "getClients");
			postData.put("uid", Integer.toString(user.getUserId()));
			postData.put("token", user.getToken());
			return fileHelper.postToServer(postData);
		}

		@Override
		protected void onPostExecute(String reply) {
			progressRotator.setVisibility(View.GONE);
			// The spinner is hidden first, so it goes away whether the post failed or not.
			if (reply.equals("noInternet")) {
				Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
			} else {
				showClients(reply);
			}
		}
	}
}
