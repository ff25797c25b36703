/*
 * Shows a client's notes as a vertical list of NoteView rows, with a no-data message when the list
 * is empty. The hosting code passes a JSON array to updateFromMain, which rebuilds the notes list
 * and redraws only when the view exists. onCreateView always draws from whatever the list holds,
 * so notes delivered before the view is created still appear.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.TimeHelper;
import com.taldarel.views.NoteView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsNotesFragment extends Fragment
{
	Context mContext;
	ViewGroup notesHolder;
	ViewGroup noDataMessage;
	ArrayList<Note > notes = new ArrayList<Note>();
	
	public void onCreate(Bundle savedInstanceState) 
	{
		
	    super.onCreate(savedInstanceState);
	    // The host activity is kept as the context later used to build each NoteView.
	    mContext =  getActivity();
	    
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		
		View fragmentView = inflater.inflate(R.layout.results_notes_layout, container, false);
		notesHolder = (ViewGroup) fragmentView.findViewById(R.id.notesHolder);
		noDataMessage = (ViewGroup) fragmentView.findViewById(R.id.noDataMessage);
		// Renders any notes that arrived through updateFromMain before the view existed.
		showNotes();
		return fragmentView; 
	
	}
	
	public void updateFromMain(JSONArray JSONnotes)
	{
		
		updateNotesFromJSON(JSONnotes);
		// notesHolder is null until onCreateView runs, so drawing waits until the view is created.
		if(getView() != null)
		{
			showNotes();
		}
		
	}

	@SuppressWarnings("deprecation")
	private void updateNotesFromJSON(JSONArray JSONNotes)
	{
		
		//update from JSON
		notes.clear();
		try
		{
			for(int i = 0; i < JSONNotes.length(); i++)
			{
				JSONObject thisJSONNote = JSONNotes.getJSONObject(i);
				// The date arrives as an integer timestamp in string form. A missing or
				// non-numeric value makes parseInt throw, which ends the loop and keeps only the
				// notes parsed before it.
				int time = Integer.parseInt(thisJSONNote.optString("date"));
				String content = thisJSONNote.optString("note");
				Note newNote = new Note(time, content);
				notes.add(newNote);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("PTD", "Updateing notes Caught: "+e.toString());
			
		}
		
	}
	public void showNotes()
	{
		
		// Clears earlier rows so that repeated calls never duplicate notes.
		notesHolder.removeAllViews();
		if(notes.size() == 0)
		{
			
			noDataMessage.setVisibility(View.VISIBLE);
			//Show no records messsage
			
		}
		else
		{
			
			noDataMessage.setVisibility(View.GONE);
			for(int i = 0; i < notes.size(); i++)
			{
				Note thisNote = notes.get(i);
				NoteView newNoteView = new NoteView(mContext);
				newNoteView.setDate(thisNote.getTimeAsString());
				newNoteView.setContent(thisNote.getContent());
				// Only the last row drops its bottom decoration.
				if(i == notes.size() - 1)
				{
					newNoteView.setNoBottom();
				}
			
				notesHolder.addView(newNoteView);
			}

		}
		
	}
	private class Note
	{
		
		int time;
		String content;
		/**
		 * Each note holds its own TimeHelper, which formats the timestamp as a long date when the
		 * note is shown.
		 */
		TimeHelper timeHelper = new TimeHelper();
		
		public Note(int time, String content)
		{
			setContent(content);
			setTime(time);
		}

		public String getContent() {
			return content;
		}

		@SuppressWarnings("unused")
		public void setContent(String content) {
			this.content = content;
		}

		public int getTime() {
			return time;
		}
		
		@SuppressWarnings("deprecation")
		public String getTimeAsString()
		{
			
			return timeHelper.timestampToLongDate(getTime());
			
		}

		@SuppressWarnings("unused")
		public void setTime(int time)
		{
			
			this.time = time;
			
		}
	}

	
}
