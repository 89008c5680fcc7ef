/*
 * Shows reading content as a ViewPager of full pages supplied by a ReaderAdapter, which also
 * provides the first and last positions, the theme and the text settings. Touch handling checks
 * canSwipe and the swipeEnabled flag before the pager may act. This stops drags past either end,
 * and lets the adapter turn swiping off through its listener. Text area sizes fall back to the
 * display size until the view has been measured.
 */
package co.ixtara.app.reader;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.FontFamily;
import co.ixtara.app.ReaderMetrics;
import co.ixtara.app.ReaderTextSize;
import co.ixtara.app.ReaderTheme;

/**
 * A view pager that displays a reading content as a collection of pages.
 */
public class Reader extends ViewPager {
    /**
     * Assigned only through setAdapter. While it is null, navigation and styling calls do nothing
     * and canSwipe allows every swipe.
     */
    public ReaderAdapter adapter;
    public final ReaderMetrics metrics;
    /**
     * Display size read once in the constructor and used as a fallback before the first measure
     * pass.
     */
    public final Point screenSize = new Point();
    /**
     * Changed by the SwipeEnabledListener that setAdapter registers on the adapter.
     */
    public boolean swipeEnabled = true;

    public Reader(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Calls the superclass directly because this class's own setOffscreenPageLimit ignores its
        // argument, so the limit stays at one page on each side.
        super.setOffscreenPageLimit(1);

        metrics = ReaderMetrics.create(getResources().getDisplayMetrics());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getSize is used above API 13; older versions read the width and height directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) display.getSize(screenSize);
        else screenSize.set(display.getWidth(), display.getHeight());
    }

    /**
     * Checks whether a swipe is allowed at the current page.
     */
    public final boolean canSwipe(MotionEvent ev) {

        if (adapter == null) return true;

        int curItem = getCurrentItem();
        int firstPage = adapter.getFirstPosition();
        int lastPage = adapter.getLastPosition();

        boolean isFirstPage = curItem == firstPage;
        boolean isLastPage = curItem == lastPage;

        // Direction is checked only on the edge pages, and only when the event carries earlier
        // samples to compare with.
        if ((isFirstPage || isLastPage) && ev.getHistorySize() > 0) {

            // calculate dir
            float dX = ev.getX() - ev.getHistoricalX(ev.getHistorySize() - 1);

            // On the last page a leftward drag, which would move forward, is refused. On the first
            // page a rightward drag, which would move back, is refused.
            if (isLastPage && dX < 0) {
                return false;
            }

            if (isFirstPage && dX > 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        // always 1
    }

    public void goToPreviousPage() {
        if (adapter == null) return;

        int currentPosition = getCurrentItem();

        // Stops at the adapter's first position rather than at index 0, so this call never moves
        // below that position.
        if (currentPosition <= adapter.getFirstPosition()) return;

        setCurrentItem(currentPosition - 1);
    }

    public void goToNextPage() {
        if (adapter == null) return;

        int currentPosition = getCurrentItem();

        if (currentPosition >= adapter.getLastPosition()) return;

        setCurrentItem(currentPosition + 1);
    }

    public int getMainTextHeight() {
        int height = getMeasuredHeight();
        // An unmeasured view reports 0, so the screen height is used instead.
        if (height == 0) height = screenSize.y;
        return PageFragment.availableTextHeight(height, metrics);
    }

    public int getMainTextWidth() {
        int width = getMeasuredWidth();
        // Falls back to 95% of the screen width (1080 px gives 1026 px) before PageFragment works
        // out the text width.
        if (width == 0) width = (int) (screenSize.x * 0.95f);
        return PageFragment.availableTextWidth(width, metrics);
    }

    public ReaderTheme getReaderColors() {
        if (adapter == null) return ReaderTheme.LIGHT;

        return adapter.getReaderColors();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // canSwipe runs first, so an edge page blocks the gesture before the pager sees it.
        return canSwipe(ev) && swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return canSwipe(ev) && swipeEnabled && super.onTouchEvent(ev);
        }
        catch (Exception ex) {
            return true;
        }
    }

    @Override
    public void setAdapter(PagerAdapter ad) {

        // Any other adapter type, including null, is rejected.
        if (!(ad instanceof ReaderAdapter)) {
            throw new IllegalArgumentException("adapter needs to be an instance of ReaderAdapter");
        }

        // The swipe listener is attached only when the adapter changes, but the super call runs
        // every time.
        if (ad != this.adapter) {
            this.adapter = (ReaderAdapter) ad;

            this.adapter.setSwipeListener(new ReaderAdapter.SwipeEnabledListener() {
                @Override
                public void onSwipeEnabledChanged(boolean enabled) {
                    swipeEnabled = enabled;
                }
            });
        }

        super.setAdapter(ad);
    }

    public void setReaderColors(ReaderTheme colors) {
        if (adapter == null) return;

        adapter.setReaderColors(colors);
        // The pager's own background follows the theme as well as the pages.
        setBackgroundColor(colors.getBackgroundColor());
    }

    public void setTextSize(ReaderTextSize size) {
        if (adapter == null) return;

        adapter.setTextSize(size);
    }

    public void setTypeface(FontFamily typeface) {
        if (adapter == null) return;

        adapter.setTypeface(typeface);
    }
}
