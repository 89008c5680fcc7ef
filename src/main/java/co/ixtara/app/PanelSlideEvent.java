package co.ixtara.app;

/** The store's audio player panel slid to this offset (0 collapsed, 1 expanded). */
public class PanelSlideEvent {
    public final float slideOffset;

    public PanelSlideEvent(float slideOffset) {
        this.slideOffset = slideOffset;
    }
}
