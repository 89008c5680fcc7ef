package co.ixtara.app;

import androidx.fragment.app.Fragment;

/** A book reader shown by ReaderActivity, which hands it the helper and the MENU and volume keys. */
public abstract class ReaderFragment extends Fragment {
    public ReaderHelper helper;

    public void setReaderHelper(ReaderHelper helper) {
        this.helper = helper;
    }

    /** Opens the reader's menu. */
    public abstract void onMenuKey();

    /** Turns to the previous page (when volume keys turn pages). */
    public abstract void onVolumeUpKey();

    /** Turns to the next page. */
    public abstract void onVolumeDownKey();
}
