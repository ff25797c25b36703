package com.taldarel.support;

/**
 * A text attachment of the schedule, as MainActivity caches them for CalendarEntry.
 */
public class TextAttachment {

	private String title;
	private String content;
	private int attachmentId;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }

	public int getAttachmentId() { return attachmentId; }
	public void setAttachmentId(int attachmentId) { this.attachmentId = attachmentId; }
}
