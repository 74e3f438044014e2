package app.epg.model;

import java.util.Date;

public final class Announcement {

    public final String id;
    public final String title;
    public final String body;
    public final Date date;
    public final String dateLabel;
    public final boolean read;

    /**
     * The string date feeds only the display label; the Date argument is stored as the timestamp.
     */
    public Announcement(String id, String title, String body, String date, Date ts, boolean read) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.date = ts;
        // A 12-character value is split into three dot-separated groups of four.
        this.dateLabel = date != null && date.length() == 12 ? date.substring(0, 4) + "." + date.substring(4, 8) + "." + date.substring(8, 12) : "";
        this.read = read;
    }
}
