package com.taldarel.support;

/**
 * One set of an item's records: its name and units, as the portal lists them.
 */
public class Recordset {

	private String name;
	private String units;
	private int setId;
	private int unitsId;

	public Recordset(String name, String units, int setId, int unitsId) {
		this.name = name;
		this.units = units;
		this.setId = setId;
		this.unitsId = unitsId;
	}

	public String getName() { return name; }
	public String getUnits() { return units; }
	public int getSetId() { return setId; }
}
