package co.ixtara.app;

/** The ambient sound pack's download progress in percent. */
public class AmbientDownloadProgressEvent {
    public final int percent;

    public AmbientDownloadProgressEvent(int percent) {
        this.percent = percent;
    }
}
