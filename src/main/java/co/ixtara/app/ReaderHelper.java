package co.ixtara.app;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The reader's full-screen bars: reading hides the toolbar and the system bars, a tap on the page
 * brings them back. The window loses the full-screen flags when it loses focus (a dialog, another
 * app), so they are set again when it regains it.
 */
public class ReaderHelper {
    private static final int FULL_SCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private final AppCompatActivity activity;
    private boolean barsVisible;

    private ReaderHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public static ReaderHelper create(AppCompatActivity activity) {
        return new ReaderHelper(activity);
    }

    /** Starts reading with the bars hidden; the activity's toolbar must be its action bar. */
    public void init() {
        setBarsVisible(false);
    }

    public void onWindowFocused() {
        setBarsVisible(barsVisible);
    }

    public boolean areBarsVisible() {
        return barsVisible;
    }

    public void toggleBars() {
        setBarsVisible(!barsVisible);
    }

    public void setBarsVisible(boolean visible) {
        barsVisible = visible;
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            if (visible) {
                bar.show();
            } else {
                bar.hide();
            }
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE : FULL_SCREEN);
    }
}
