package com.taldarel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.PostTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client's adherence to the plan, a score from 0 to 100 a day: a bar for each of the seven
 * days up to the day shown, and a field to save that day's score.
 */
public class Adherence extends HomeLogoutActivity {

	PTDUser user;
	FileHelper fileHelper;
	CustomColors colors;
	String date;
	LinearLayout chartHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = new PTDUser(this);
		fileHelper = new FileHelper(this);
		colors = new CustomColors(this);
		setContentView(R.layout.adherence_layout);
		setTitle("Adherence Chart");
		date = "no".equals(getIntent().getStringExtra("dateSet"))
				? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : getIntent().getStringExtra("date");
		chartHolder = (LinearLayout) findViewById(R.id.chartHolder);
		colors.updateActionBar(getSupportActionBar());
		colors.updateBackgroundImage(findViewById(R.id.mainBackground));
		colors.updateEditText((EditText) findViewById(R.id.scoreField));
		loadChart();
	}

	void loadChart() {
		Map<String, String> postData = PostTask.request(user, "getAdherence");
		postData.put("date", date);
		new PostTask(fileHelper) {
			protected void onReply(String reply) {
				try {
					drawChart(new JSONObject(reply).getJSONArray("days"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(postData);
	}

	/**
	 * A column for each day: the score, a bar as high as the score, and the day of the month.
	 */
	void drawChart(JSONArray days) throws Exception {
		chartHolder.removeAllViews();
		int barColor = BuildConfig.CHART1BLACK ? Color.BLACK : colors.getPTDRedCust();
		int fullHeight = (int) CustomColors.dpToPx(this, 160);
		for (int i = 0; i < days.length(); i++) {
			JSONObject day = days.getJSONObject(i);
			int score = day.getInt("score");
			LinearLayout column = new LinearLayout(this);
			column.setOrientation(LinearLayout.VERTICAL);
			column.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			column.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			column.addView(label(Integer.toString(score)));
			View bar = new View(this);
			bar.setBackgroundColor(barColor);
			LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fullHeight * score / 100);
			barParams.leftMargin = 6;
			barParams.rightMargin = 6;
			column.addView(bar, barParams);
			column.addView(label(day.getString("date").substring(8)));
			chartHolder.addView(column);
		}
	}

	private TextView label(String text) {
		TextView label = new TextView(this);
		label.setTextColor(Color.WHITE);
		label.setText(text);
		return label;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, R.id.action_save, 1, "Save").setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.action_save) {
			return super.onOptionsItemSelected(item);
		}
		Map<String, String> postData = PostTask.request(user, "saveAdherence");
		postData.put("date", date);
		postData.put("score", ((EditText) findViewById(R.id.scoreField)).getText().toString());
		new PostTask(fileHelper) {
			protected void onReply(String reply) {
				loadChart();
			}
		}.execute(postData);
		return true;
	}
}
