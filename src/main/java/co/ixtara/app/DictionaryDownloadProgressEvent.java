package co.ixtara.app;

/** The dictionary download's progress in percent. */
public class DictionaryDownloadProgressEvent {
    public final int percent;

    public DictionaryDownloadProgressEvent(int percent) {
        this.percent = percent;
    }
}
