package co.ixtara.app;

/** The dictionary download's progress in percent. */
public class DownloadProgressEvent3 {
    public final int percent;

    public DownloadProgressEvent3(int percent) {
        this.percent = percent;
    }
}
