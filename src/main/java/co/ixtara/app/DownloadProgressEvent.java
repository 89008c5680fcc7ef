package co.ixtara.app;

/** A book download's progress in percent. */
public class DownloadProgressEvent {
    public final int bookId;
    public final int percent;

    public DownloadProgressEvent(int bookId, int percent) {
        this.bookId = bookId;
        this.percent = percent;
    }
}
