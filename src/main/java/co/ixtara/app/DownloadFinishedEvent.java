package co.ixtara.app;

import co.ixtara.app.services.DownloadRequest;

/** A book download finished successfully (posted sticky). */
public class DownloadFinishedEvent {
    public final DownloadRequest request;

    public DownloadFinishedEvent(DownloadRequest request) {
        this.request = request;
    }
}
