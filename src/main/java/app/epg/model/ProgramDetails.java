/*
 * Carries the full description of one Program: display title, rating label, times, star rating and
 * text fields such as genre, country and director. Equality and the recorded check both defer to
 * the linked program.
 */
package app.epg.model;

public final class ProgramDetails {
    public final Program program;
    public final String title;
    public final String ageRatingLabel;
    public final long startTime;
    public final long endTime;
    public final float starRating;
    public final String genre;
    public final String description;
    public final String country;
    public final String year;
    public final String director;
    public final String actors;
    public final String imageUrl;

    public ProgramDetails(Program program, long startTime, long endTime, float starRating,
                          String title, String subtitle, String originalTitle,
                          String ageRating, String genre, String description,
                          String country, String year, String director,
                          String actors, String imageUrl) {
        this.program = program;
        this.startTime = startTime;
        this.endTime = endTime;
        this.starRating = starRating;
        // The same joining rule as Program: ("Film", "Part 2") gives "Film - Part 2".
        this.title = subtitle != null && subtitle.length() > 0
                ? String.format("%s - %s", title, subtitle)
                : title;
        // Same rule as Program: only an all-digit rating is kept, otherwise "L".
        this.ageRatingLabel = ageRating != null && ageRating.matches("[0-9]+") ? ageRating : "L";
        this.genre = genre;
        this.description = description;
        this.country = country;
        this.year = year;
        this.director = director;
        this.actors = actors;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasStarted() {
        // A start time equal to the current time counts as started.
        return startTime <= System.currentTimeMillis();
    }

    public boolean isRecorded() {
        // True only when the linked program is a RecordedProgram, not a plain slot.
        return program instanceof RecordedProgram;
    }

    @Override
    public boolean equals(Object other) {
        // Defers to the linked program's equals, so a RecordedProgram compares by recording id and
        // a plain Program by channel and start time.
        return other instanceof ProgramDetails
                && ((ProgramDetails) other).program.equals(program);
    }
}
