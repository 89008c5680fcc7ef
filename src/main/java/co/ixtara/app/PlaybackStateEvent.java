/*
 * A snapshot of the audio player's state, carried as an event, with every field final and set once
 * by the constructor.
 */
package co.ixtara.app;

/**
 * The audio player's state. sleep is the sleep timer's milliseconds left, -1 in end-of-chapter
 * mode, -2 with no timer; totalProgress is the part of the book played (0..1).
 */
public class PlaybackStateEvent {
    public final String chapterTitle;
    public final int chapterIndex;
    public final int chapterCount;
    public final float speed;
    public final boolean playing;
    public final int chapterDuration;
    public final int chapterProgress;
    public final int totalSeconds;
    public final int bookPosition;
    public final int sleep;
    public final float totalProgress;
    public final double readingProgress;

    /**
     * The arguments are positional and many of them share the int type, so passing chapterDuration
     * and chapterProgress in swapped order still compiles but reports the wrong state.
     */
    public PlaybackStateEvent(String chapterTitle, int chapterIndex, int chapterCount, float speed, boolean playing,
            int chapterDuration, int chapterProgress, int totalSeconds, int bookPosition, int sleep,
            float totalProgress, double readingProgress) {
        this.chapterTitle = chapterTitle;
        this.chapterIndex = chapterIndex;
        this.chapterCount = chapterCount;
        this.speed = speed;
        this.playing = playing;
        this.chapterDuration = chapterDuration;
        this.chapterProgress = chapterProgress;
        this.totalSeconds = totalSeconds;
        this.bookPosition = bookPosition;
        this.sleep = sleep;
        this.totalProgress = totalProgress;
        this.readingProgress = readingProgress;
    }
}
