/*
 * Shows one item's results in two swipeable tabs, Records and Notes, and fills both from a single
 * getResults post sent when the screen is created. The two fragments are built once as fields, so
 * the pager hands back those same instances and the background task can push the reply straight
 * into them. The backTo extra chooses which screen the one menu button opens.
 */
package com.taldarel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An item's record history and notes, in two tabs. Opened from a program row or a tracking sheet
 * row, to which its menu leads back.
 */
public class ResultsMain extends HomeLogoutActivity {

	PTDUser user;
	FileHelper fileHelper;
	CustomColors colors;
	/**
	 * Read from the intent: "prog" makes the menu lead to ShowProgram, and any other value, a
	 * missing extra included, makes it lead to ResultsTrackingSheet.
	 */
	String backTo;
	/**
	 * These are made here rather than inside getItem, so the fragments that onPostExecute updates
	 * are the very ones the pager shows.
	 */
	ResultsRecordsFragment recordsFragment = new ResultsRecordsFragment();
	ResultsNotesFragment notesFragment = new ResultsNotesFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = new PTDUser(this);
		fileHelper = new FileHelper(this);
		colors = new CustomColors(this);
		setContentView(R.layout.results_main_layout);
		final Intent intent = getIntent();
		backTo = intent.getStringExtra("backTo");
		setTitle(intent.getStringExtra("title"));
		colors.updateActionBar(getSupportActionBar());
		colors.updateBackgroundImage(findViewById(R.id.mainBackground));

		ViewPager pager = (ViewPager) findViewById(R.id.resultsPager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// getCount is 2, so only positions 0 (records) and 1 (notes) are ever asked for.
				return position == 0 ? recordsFragment : notesFragment;
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return position == 0 ? "Records" : "Notes";
			}
		});
		TabLayout tabs = (TabLayout) findViewById(R.id.resultsTabs);
		// The tab labels come from getPageTitle, so the tabs read Records, then Notes.
		tabs.setupWithViewPager(pager);
		colors.updateTabs(tabs);

		// The post runs off the main thread, and the reply is handled on it; the intent is final
		// so doInBackground can read the type and id extras.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				Map<String, String> postData = new LinkedHashMap<String, String>();
				postData.put("rtype", "getResults");
				postData.put("uid", Integer.toString(user.getUserId()));
				postData.put("token", user.getToken());
				postData.put("cuid", Integer.toString(user.getClientId()));
				postData.put("truid", Integer.toString(user.getTrainerId()));
				// The type and id extras pick the item whose results come back; the ids and token
				// above say who is asking.
				postData.put("type", intent.getStringExtra("extraExerciseType"));
				postData.put("id", intent.getStringExtra("theId"));
				return fileHelper.postToServer(postData);
			}

			@Override
			protected void onPostExecute(String reply) {
				// postToServer returns "noInternet" on any failure, not only on a missing
				// connection.
				if (reply.equals("noInternet")) {
					Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
				} else if (!fileHelper.hasErrors(reply)) {
					try {
						JSONObject results = new JSONObject(reply);
						// A missing key throws here: if "notes" is absent, the records tab is
						// already filled and the notes tab isn't.
						recordsFragment.updateFromMain(results.getJSONArray("recordsets"), results.getJSONArray("records"));
						notesFragment.updateFromMain(results.getJSONArray("notes"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// With the constant first, a null backTo falls to the tracking item instead of throwing.
		if ("prog".equals(backTo)) {
			menu.add(Menu.NONE, R.id.back_to_program, 1, R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(Menu.NONE, R.id.back_to_tracking, 1, R.string.results_tracking).setIcon(R.drawable.ic_menu_paste_holo_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Either item starts a fresh activity with no extras and leaves this one on the back
		// stack.
		if (item.getItemId() == R.id.back_to_program) {
			startActivity(new Intent(this, ShowProgram.class));
			return true;
		} else if (item.getItemId() == R.id.back_to_tracking) {
			startActivity(new Intent(this, ResultsTrackingSheet.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
