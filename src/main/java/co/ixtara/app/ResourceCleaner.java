package co.ixtara.app;

import co.ixtara.app.reader.PageFragment;

/** Frees what the reader's pages share once the reader closes: the magnifier frame and a spinner left up. */
public class ResourceCleaner {

    public static void release() {
        if (PageFragment.magnifierBitmap != null) {
            PageFragment.magnifierBitmap.recycle();
            PageFragment.magnifierBitmap = null;
        }
        LoadingIndicator.hide();
    }
}
