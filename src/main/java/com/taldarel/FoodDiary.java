package com.taldarel;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.PostTask;
import com.taldarel.views.FoodDiaryMealView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * The client's food diary for one day, today unless a date is set: a description for each meal,
 * loaded from and saved to the portal.
 */
public class FoodDiary extends HomeLogoutActivity {

	static final String[] MEALS = {"breakfast", "lunch", "dinner", "snacks"};
	static final int[] MEAL_VIEWS = {R.id.breakfast, R.id.lunch, R.id.dinner, R.id.snacks};

	PTDUser user;
	FileHelper fileHelper;
	CustomColors colors;
	String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = new PTDUser(this);
		fileHelper = new FileHelper(this);
		colors = new CustomColors(this);
		setContentView(R.layout.food_diary_layout);
		setTitle("Food Diary");
		date = "no".equals(getIntent().getStringExtra("dateSet"))
				? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : getIntent().getStringExtra("date");
		((TextView) findViewById(R.id.diaryDate)).setText(date);
		colors.updateActionBar(getSupportActionBar());
		colors.updateBackgroundImage(findViewById(R.id.mainBackground));
		for (int mealView : MEAL_VIEWS) {
			((FoodDiaryMealView) findViewById(mealView)).setColors(colors);
		}
		Map<String, String> postData = PostTask.request(user, "getFoodDiary");
		postData.put("date", date);
		new PostTask(fileHelper) {
			protected void onReply(String reply) {
				try {
					JSONObject diary = new JSONObject(reply);
					for (int i = 0; i < MEALS.length; i++) {
						((FoodDiaryMealView) findViewById(MEAL_VIEWS[i])).setDescription(diary.optString(MEALS[i]));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute(postData);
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
		Map<String, String> postData = PostTask.request(user, "saveFoodDiary");
		postData.put("date", date);
		for (int i = 0; i < MEALS.length; i++) {
			postData.put(MEALS[i], ((FoodDiaryMealView) findViewById(MEAL_VIEWS[i])).getDescription());
		}
		new PostTask(fileHelper) {
			protected void onReply(String reply) {
				Toast.makeText(getBaseContext(), "Food diary saved", Toast.LENGTH_LONG).show();
			}
		}.execute(postData);
		return true;
	}
}
