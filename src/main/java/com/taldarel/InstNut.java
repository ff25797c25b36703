/*
 * Shows a titled page of HTML text passed in through the starting Intent, themed with the saved
 * custom colours. The menu offers log out and a home screen, plus a return to the program screen
 * when the caller sent backTo as "prog".
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

public class InstNut extends AppCompatActivity {
    String title = null;
    String data = null;
    /**
     * Defaults to "home", but onCreate replaces it with the Intent extra, which is null when
     * absent; the menu treats null like home.
     */
    String backTo = "home";
    TextView contentView;
    CustomColors colors;
    Context mContext;
    PTDUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup shares one try block, so any exception is logged and leaves the screen only
        // partly built.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);

            setContentView(R.layout.inst_nut_layout);
            Intent instNutIntent = getIntent();
            title = instNutIntent.getStringExtra("title");
            data = instNutIntent.getStringExtra("data");
            backTo = instNutIntent.getStringExtra("backTo");
            setTitle(title);
            contentView = (TextView) findViewById(R.id.contentView);
            // decode twice so that escaped entities are rendered correctly
            String html = Html.fromHtml(data).toString();
            // For example, "&lt;b&gt;Hi&lt;/b&gt;" becomes the text "<b>Hi</b>" after the first
            // pass and a bold "Hi" after the second.
            contentView.setText(Html.fromHtml(html));
            // Colours run last, so the title set above is the one that gets recoloured.
            setColors();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        // Both branches add the home item; only "prog" also adds the back-to-program item, and
        // each icon is tinted with the action bar text colour.
        if ("prog".equals(backTo)) {
            MenuItem item = menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client);
            item.setIcon(R.drawable.ic_menu_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);
            item = menu.add(Menu.NONE, R.id.back_to_program, 1, R.string.back_to_program);
            item.setIcon(R.drawable.ic_menu_paste_holo_dark)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.findItem(R.id.back_to_program);
            colors.menuItemColor(item);
        } else {
            MenuItem item = menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client);
            item.setIcon(R.drawable.ic_menu_home)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed;
        switch (item.getItemId()) {
            case R.id.back_to_program:
                processed = true;
                goProgram();
                break;
            case R.id.action_logout:
                processed = true;
                // The intent from resetAndReauth opens the next screen, and finish removes this
                // one from the back stack.
                startActivity(user.resetAndReauth());
                finish();
                break;

            case R.id.action_home:
                processed = true;
                goHome();
                break;

            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    public void goHome() {
        Intent byIntent = new Intent(this, MainActivity.class);
        startActivity(byIntent);
    }

    public void goProgram() {
        Intent progIntent = new Intent(this, ShowProgram.class);
        startActivity(progIntent);
    }

    public void setColors() {
        // The action bar is coloured before the overflow listener is registered, and the
        // background view is handed to CustomColors, which keeps it so a later image download can
        // repaint it.
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
    }
}
