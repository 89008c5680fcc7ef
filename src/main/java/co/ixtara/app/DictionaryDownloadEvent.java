package co.ixtara.app;

/** The result of the dictionary's download and install, posted once. */
public class DictionaryDownloadEvent {
    public final boolean success;

    public DictionaryDownloadEvent(boolean success) {
        this.success = success;
    }
}
