/*
 * Draws one note as a card, its date in bold over its text, both white on the translucent black
 * background. The card carries its own LinearLayout params with a 10 px gap below, and setNoBottom
 * removes that gap.
 */
package com.taldarel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;

/**
 * One note of ResultsNotesFragment: its date over its text.
 */
public class NoteView extends LinearLayout {

	TextView dateText;
	TextView contentText;

	public NoteView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
		setPadding(20, 20, 20, 20);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 10;
		setLayoutParams(params);
		dateText = new TextView(context);
		dateText.setTextColor(Color.WHITE);
		dateText.setTypeface(null, Typeface.BOLD);
		addView(dateText);
		contentText = new TextView(context);
		contentText.setTextColor(Color.WHITE);
		addView(contentText);
	}

	public void setDate(String date) {
		dateText.setText(date);
	}

	public void setContent(String content) {
		contentText.setText(content);
	}

	/**
	 * Removes the 10 px gap the constructor set, so the last card sits flush with what follows.
	 */
	public void setNoBottom() {
		((LayoutParams) getLayoutParams()).bottomMargin = 0;
	}
}
