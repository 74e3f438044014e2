/*
 * Holds one scheduled slot on a channel: start and end times in milliseconds, a display title and
 * an age rating parsed from text. Time checks compare against System.currentTimeMillis. Two slots
 * are equal when they share a channel and a start time.
 */
package app.epg.model;

public class Program {
    public final long startTime;
    public final long endTime;
    public final String title;
    public final String ageRatingLabel;
    public final int ageRating;
    public final app.epg.model2.Program channel;
    public Program nextProgram;

    public Program(app.epg.model2.Program channel, long startTime, long endTime,
                   String title, String subtitle, String rating) {
        this.channel = channel;
        this.startTime = startTime;
        this.endTime = endTime;
        // Non-numeric or missing rating text shows as "L", and the number below becomes 0.
        ageRatingLabel = rating != null && rating.matches("[0-9]+") ? rating : "L";
        // A non-empty subtitle is appended: ("News", "Late") gives "News - Late", while an empty
        // or null subtitle leaves the title as is.
        this.title = subtitle != null && subtitle.length() > 0
                ? String.format("%s - %s", title, subtitle)
                : title;
        // matches needs the whole string to be digits: "16" gives 16, but "16+" or "" gives 0.
        ageRating = rating != null && rating.matches("[0-9]+") ? Integer.parseInt(rating) : 0;
    }

    public int getAgeRating() {
        return ageRating;
    }

    public int getProgressPercent() {
        long duration = endTime - startTime;
        long elapsed = System.currentTimeMillis() - startTime;
        // Example: start 1000, end 5000, now 2000 gives 1000 / 4000 = 0.25, so 25. No clamping:
        // before the start the result is negative, and after the end it exceeds 100.
        return (int) (((float) elapsed / duration) * 100);
    }

    public boolean hasEnded() {
        // A slot whose end time equals the current time already counts as ended.
        return endTime <= System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object other) {
        // Title and end time play no part in equality.
        return other instanceof Program && ((Program) other).channel.equals(channel) && ((Program) other).startTime == startTime;
    }
}
