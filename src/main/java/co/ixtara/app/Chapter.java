package co.ixtara.app;

/**
 * A chapter of a book's table of contents: for a text book its start as a source offset, for an
 * audiobook its start and length in seconds.
 */
public class Chapter {
    public final String title;
    public final int start;
    public final int startSecond;
    public final int duration;

    public Chapter(String title, int start, int startSecond, int duration) {
        this.title = title;
        this.start = start;
        this.startSecond = startSecond;
        this.duration = duration;
    }
}
