package co.ixtara.app;

import android.util.DisplayMetrics;

/**
 * The reader page's geometry in pixels for one display: header and footer bars, paddings around
 * the text, the magnifier, and the sizes of marks and the selection menu.
 */
public class ReaderMetrics {
    private final float density;

    private ReaderMetrics(float density) {
        this.density = density;
    }

    public static ReaderMetrics create(DisplayMetrics displayMetrics) {
        return new ReaderMetrics(displayMetrics.density);
    }

    private int dp(int dp) {
        return Math.round(dp * density);
    }

    public int getHeaderHeight() {
        return dp(32);
    }

    public int getFooterHeight() {
        return dp(32);
    }

    public int getTopPadding() {
        return dp(8);
    }

    public int getLeftPadding() {
        return dp(20);
    }

    public int getRightPadding() {
        return dp(20);
    }

    /** The page text view's own left plus right padding. */
    public int getHorizontalPadding() {
        return dp(4);
    }

    public int getMagnifierWidth() {
        return dp(120);
    }

    public int getMagnifierHeight() {
        return dp(60);
    }

    public int getMagnifierInset() {
        return dp(4);
    }

    public int getLinkTouchSlop() {
        return dp(12);
    }

    public int getNoteMarkWidth() {
        return dp(16);
    }

    public int getNoteMarkHeight() {
        return dp(16);
    }

    public int getBookmarkWidth() {
        return dp(20);
    }

    public int getBookmarkHeight() {
        return dp(32);
    }

    public int getContextMenuWidth() {
        return dp(280);
    }

    public int getContextMenuHeight() {
        return dp(56);
    }
}
