package app.epg.model2;

public class ScheduleEntry {
	public String title;
	public String subtitle;
	public String description;
	public long startTime;
	public long endTime;
	
	/**
	 * Times are stored as given; nothing checks that startTime precedes endTime.
	 */
	public ScheduleEntry(final String title, final String subtitle, final String description, final long startTime, final long endTime) {
		this.title = title;
		this.subtitle = subtitle;
		this.description = description;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
