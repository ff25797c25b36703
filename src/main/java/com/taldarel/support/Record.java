/*
 * Holds RecordEntry values keyed by set id, with a timestamp and a save time.
 */
package com.taldarel.support;

import java.util.LinkedHashMap;
import java.util.Map;

public class Record {

	TimeHelper timeHelper = new TimeHelper();
	
	int time, savetime;
	
	Map<Integer, RecordEntry> records;
	
	
	public Record(int time, int saveTime) {
		this.setTime(time);
		this.setSaveTime(saveTime);
		records = new LinkedHashMap<Integer, RecordEntry>();
	}

	public void setTime(int time) {
		this.time = time;
	}
	
	public int getTime() {
		return time;
	}

	public void setSaveTime(int savetime) {
		this.savetime = savetime;
	}
	
	public int getSaveTime() {
		return savetime;
	}
	
	public void addRecordEntry(RecordEntry entry) {
		// Insertion order is kept; a repeated set id replaces the entry in its original position.
		records.put(entry.getSetId(), entry);
	}
	public RecordEntry getRecordEntry(int setId) {
		return records.get(setId);
	}
	
	public String getTimeAsString() {
		return timeHelper.timestampUTCToLongDate(this.getTime());
	}
}
