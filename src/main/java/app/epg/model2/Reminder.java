/*
 * One Reminder table row: a channel id and a start time.
 */
package app.epg.model2;

public class Reminder {
	public int channelId;
	public long start;
}
