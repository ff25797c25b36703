package com.taldarel.support;

/**
 * A progress photo: one the portal holds (filename and url), or one picked on this device and
 * waiting to upload (toUpload, with its file path).
 */
public class Photo {

	private String name = "";
	private int date;
	private boolean toUpload = false;
	private String filename = "";
	private String url = "";
	private String filePath = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** Unix time in seconds. */
	public int getDate() { return date; }
	public void setDate(int date) { this.date = date; }

	public boolean getToUpload() { return toUpload; }
	public void setToUpload(boolean toUpload) { this.toUpload = toUpload; }

	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
}
