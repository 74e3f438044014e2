package app.epg.model2;

public class ScheduleEntry {
	public String id;
	public String title;
	public String content;
	public long sent;
	public long read;
	
	/**
	 * Times are stored as given; nothing checks that sent precedes read.
	 */
	public ScheduleEntry(final String id, final String title, final String content, final long sent, final long read) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.sent = sent;
		this.read = read;
	}
}
