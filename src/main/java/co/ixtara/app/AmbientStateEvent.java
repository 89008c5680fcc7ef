package co.ixtara.app;

/** Whether the ambient sound pack is on the device: true once present or downloaded, false when its download failed. */
public class AmbientStateEvent {
    public final boolean ok;

    public AmbientStateEvent(boolean ok) {
        this.ok = ok;
    }
}
