package com.taldarel;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The logout menu of the screens that a signed-in user sees.
 */
public abstract class LogoutActivity extends AppCompatActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.just_logout, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_logout) {
			startActivity(new PTDUser(this).resetAndReauth());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
