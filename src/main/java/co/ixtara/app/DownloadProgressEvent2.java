package co.ixtara.app;

/** The ambient sound pack's download progress in percent. */
public class DownloadProgressEvent2 {
    public final int percent;

    public DownloadProgressEvent2(int percent) {
        this.percent = percent;
    }
}
