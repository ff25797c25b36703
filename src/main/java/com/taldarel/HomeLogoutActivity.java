package com.taldarel;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The menu of the client's screens: logout, and home to the schedule.
 */
public abstract class HomeLogoutActivity extends LogoutActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, R.id.action_home, Menu.FIRST, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_home) {
			startActivity(new Intent(this, MainActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
