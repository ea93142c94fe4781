/*
 * Plain holder for one message's text, its int id and a long send time, with a one-line toString.
 */
package com.belnenor.pangousa.model;

public class InboxMessage {
	public String message;
	public int message_id;
	public long sent_time;
	@Override
	public String toString() {
		return "InboxMessage{message='" + message + "', message_id=" + message_id + ", sent_time=" + sent_time + "}";
	}
	
}
