package app.epg.model;

/**
 * Detail view of one program, carrying extra descriptive fields alongside the owning Program.
 */
public final class ProgramDetails {
    public final Program program;
    public final String title;
    public final String episodeLabel;
    public final long startTime;
    public final long endTime;
    public final float rating;
    public final String genre;
    public final String cast;
    public final String director;
    public final String year;
    public final String country;
    public final String language;
    public final String imageUrl;

    public ProgramDetails(Program program, long startTime, long endTime, float rating,
                          String title, String subtitle, String originalTitle,
                          String episodeNumber, String genre, String cast,
                          String director, String year, String country,
                          String language, String imageUrl) {
        this.program = program;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rating = rating;
        // Subtitle is appended as "Title - Subtitle"; a null title prints as "null" there.
        this.title = subtitle != null && subtitle.length() > 0
                ? String.format("%s - %s", title, subtitle)
                : title;
        // Same rule as Program: only an all-digit episode is kept, otherwise "L".
        this.episodeLabel = episodeNumber != null && episodeNumber.matches("[0-9]+") ? episodeNumber : "L";
        this.genre = genre;
        this.cast = cast;
        this.director = director;
        this.year = year;
        this.country = country;
        this.language = language;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasStarted() {
        // Start time is compared against the clock in milliseconds.
        return startTime <= System.currentTimeMillis();
    }

    public boolean isRecorded() {
        return program instanceof RecordedProgram;
    }

    @Override
    public boolean equals(Object other) {
        // Equality delegates to the wrapped program, so its equals rules apply here too.
        return other instanceof ProgramDetails
                && ((ProgramDetails) other).program.equals(program);
    }
}
