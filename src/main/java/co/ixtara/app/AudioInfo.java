package co.ixtara.app;

/** The totals of one audiobook file (its info.json): title, length in seconds and track count. */
public class AudioInfo {
    public String title;
    public int totalSeconds;
    /** The length in seconds again, as the Book record keeps it (its last valid position). */
    public int duration;
    public int trackCount;
}
