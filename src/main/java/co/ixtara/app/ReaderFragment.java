package co.ixtara.app;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * A book reader shown by ReaderActivity, which hands it the helper and the MENU and volume keys. While
 * started it hears its events (a BookPurchasedEvent lifts the sample gate).
 */
public abstract class ReaderFragment extends Fragment {
    public ReaderHelper helper;

    public void setReaderHelper(ReaderHelper helper) {
        this.helper = helper;
    }

    /** Shows the bars and opens the reader's menu. */
    public void onMenuKey() {
        helper.setBarsVisible(true);
        requireActivity().openOptionsMenu();
    }

    /** Turns to the previous page (when volume keys turn pages). */
    public abstract void onVolumeUpKey();

    /** Turns to the next page. */
    public abstract void onVolumeDownKey();

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
