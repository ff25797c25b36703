/*
 * Shows a client's record history as RecordView rows, each displaying one saved record's values
 * across a list of record sets. updateFromMain takes two JSON arrays and parses the set
 * definitions first, because record parsing looks up each entry by set id. Both lists are rebuilt
 * from scratch on every call. Rows are drawn in onCreateView, and after an update they are redrawn
 * only when the view already exists.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.Record;
import com.taldarel.support.RecordEntry;
import com.taldarel.support.Recordset;
import com.taldarel.views.RecordView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsRecordsFragment extends Fragment
{
	Context mContext;
	ViewGroup recordsHolder;
	ViewGroup noDataMessage;
	/**
	 * Set definitions in server order; each record's entries are built in this same order.
	 */
	ArrayList<Recordset > recordsets = new ArrayList<Recordset>();
	ArrayList<Record > records = new ArrayList<Record>();
	
	public void onCreate(Bundle savedInstanceState) 
	{
		
	    super.onCreate(savedInstanceState);
	    mContext =  getActivity();
	    
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		View fragmentView = inflater.inflate(R.layout.results_records_layout, container, false);
		recordsHolder = (ViewGroup) fragmentView.findViewById(R.id.recordsHolder);
		noDataMessage = (ViewGroup) fragmentView.findViewById(R.id.noDataMessage);
		showRecords();
		return fragmentView; 
	
	}
	
	public void updateFromMain(JSONArray recordsets, JSONArray records)
	{
		
		// Must precede updateRecords, which iterates the recordsets field to pick entries out of
		// each record.
		updateRecordSets(recordsets);
		updateRecords(records);
		// recordsHolder is null until onCreateView runs, so drawing waits until the view exists.
		if(getView() != null)
		{
			showRecords();
		}
		
	}

	@SuppressWarnings("deprecation")
	public void updateRecordSets(JSONArray recordsets)
	{
		
		//update from JSON
		this.recordsets.clear();
		try
		{
			if(recordsets.length() > 0)
			{
				for(int i = 0; i < recordsets.length(); i++)
				{
					JSONObject recordset = recordsets.getJSONObject(i);
					// getString throws on a missing key, so an incomplete set stops parsing and
					// the sets already added remain. The numeric ids arrive as strings and are
					// parsed.
					Recordset thisRecordset = new Recordset(recordset.getString("name"), recordset.getString("units"), Integer.parseInt(recordset.getString("set_id")), Integer.parseInt(recordset.getString("units_id")) );
					this.recordsets.add(thisRecordset);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("PTD", "Updating Recordsets Caught: "+e.toString());
			
		}
		
	}
	
	public void updateRecords(JSONArray records)
	{
		
		//update from JSON
		this.records.clear();
		try
		{
			for(int i = 0; i < records.length(); i++)
			{
				JSONObject thisRecord = records.getJSONObject(i);
				int time = Integer.parseInt(thisRecord.optString("time"));
				int saveTime = Integer.parseInt(thisRecord.optString("save_time"));
				// The records field is itself JSON text: an object keyed by set id, e.g. keys "3"
				// and "7" for sets with those ids.
				JSONObject theseEntries = new JSONObject(thisRecord.optString("records"));
				Record newRecord = new Record(time, saveTime);
				// Every record gets exactly one entry per known set, in set order. A set id absent
				// from the record gets an empty entry.
				for(int r = 0; r < recordsets.size(); r++)
				{
					int setId = recordsets.get(r).getSetId();
					RecordEntry newEntry = new RecordEntry(setId);
					JSONObject thisEntry = new JSONObject(theseEntries.optString(Integer.toString(setId), "{}"));
					newEntry.setRecord(thisEntry.optString("record"));
					newEntry.setRecordId(Integer.parseInt(thisEntry.optString("record_id", "0")));
					newRecord.addRecordEntry(newEntry);
				}
				this.records.add(newRecord);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("PTD", "Updating Records Caught: "+e.toString());
			
		}
		
	}
	public void showRecords()
	{
		
		recordsHolder.removeAllViews();
		if(records.size() == 0)
		{
			
			noDataMessage.setVisibility(View.VISIBLE);
			//Show no records messsage
			
		}
		else
		{
			
			noDataMessage.setVisibility(View.GONE);
			for(int i = 0; i < records.size(); i++)
			{
				Record thisRecord = records.get(i);
				RecordView newRecordView = new RecordView(mContext);
				// The full set list is passed alongside the record, whose entries follow the same
				// set order.
				newRecordView.setContent(thisRecord, recordsets);
				if(i == records.size() - 1)
				{
					// Only the last row drops its bottom decoration.
					newRecordView.setNoBottom();
				}
			
				recordsHolder.addView(newRecordView);
			}

		}
		
	}

	
}
