/*
 * Draws one record as a card: a bold time line, then one "name: record units" line for each
 * recordset, in the list's order. Layout matches NoteView's cards, a 10 px gap below that
 * setNoBottom removes.
 */
package com.taldarel.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;

import java.util.ArrayList;

/**
 * One record of ResultsRecordsFragment: its date, then each set's name, record and units.
 */
public class RecordView extends LinearLayout {

	Context mContext;

	public RecordView(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.ptd_black_trans1));
		setPadding(20, 20, 20, 20);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 10;
		setLayoutParams(params);
	}

	private TextView addLine(String text) {
		TextView line = new TextView(mContext);
		line.setTextColor(Color.WHITE);
		line.setText(text);
		addView(line);
		return line;
	}

	public void setContent(Record record, ArrayList<Recordset> recordsets) {
		// Clearing first lets the same view be filled again without lines piling up.
		removeAllViews();
		addLine(record.getTimeAsString()).setTypeface(null, Typeface.BOLD);
		for (Recordset recordset : recordsets) {
			// Each recordset's set id fetches this record's entry for that set, so the lines
			// follow the recordsets' order rather than the record's.
			RecordEntry entry = record.getRecordEntry(recordset.getSetId());
			addLine(recordset.getName() + ": " + entry.getRecord() + " " + recordset.getUnits());
		}
	}

	/**
	 * Removes the 10 px gap the constructor set, for the last card in the list.
	 */
	public void setNoBottom() {
		((LayoutParams) getLayoutParams()).bottomMargin = 0;
	}
}
