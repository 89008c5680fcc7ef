package co.ixtara.app;

/** The reader's text sizes in order; gestures step one size up or down. */
public enum ReaderTextSize {
    EXTRA_SMALL(14), SMALL(16), MEDIUM(18), LARGE(21), EXTRA_LARGE(24);

    /** Size in sp for a font of scale 1. */
    public final float sp;

    ReaderTextSize(float sp) {
        this.sp = sp;
    }
}
