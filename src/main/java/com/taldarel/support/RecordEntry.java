/*
 * One set's result inside a record, found by setId; its record text starts out empty, never null.
 */
package com.taldarel.support;

/**
 * A record's value for one set.
 */
public class RecordEntry {

	private int setId;
	private String record = "";
	private int recordId;

	public RecordEntry(int setId) {
		this.setId = setId;
	}

	public int getSetId() { return setId; }
	public String getRecord() { return record; }
	public void setRecord(String record) { this.record = record; }
	public void setRecordId(int recordId) { this.recordId = recordId; }
}
