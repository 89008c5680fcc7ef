/*
 * Replaces the default measuring of a scrolling view that sits under an AppBarLayout in a
 * CoordinatorLayout, giving a match_parent child an exact height. If the child is not
 * match_parent, has no dependencies, or its app bar is missing or not yet laid out, onMeasureChild
 * returns false and the CoordinatorLayout measures the child itself.
 */
package co.ixtara.app.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FixedScrollingViewBehavior() {
        super();
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the first AppBarLayout in the list, or null if there is none.
     */
    public static AppBarLayout findAppBarLayout(List<View> views) {
        for (int i = 0, count = views.size(); i < count; i++) {
            View view = views.get(i);
            if (view instanceof AppBarLayout) return (AppBarLayout) view;
        }
        return null;
    }

    @Override
    public boolean onMeasureChild(
            CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed
    ) {
        if (child.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) return false;

        List<View> dependencies = parent.getDependencies(child);
        if (dependencies.isEmpty()) return false;

        AppBarLayout abl = findAppBarLayout(dependencies);
        if (abl == null || !ViewCompat.isLaidOut(abl)) return false;

        // Copies the app bar's nested scrolling flag to the child, but only ever switches it on,
        // never off.
        if (ViewCompat.isNestedScrollingEnabled(abl)) ViewCompat.setNestedScrollingEnabled(child, true);

        // The child fills the space below the app bar plus the app bar's scroll range
        final int availableHeight = parent.getHeight() - abl.getMeasuredHeight()
                + Math.min(abl.getTotalScrollRange(),
                parent.getHeight() - heightUsed);

        // Example: a parent of 1000 px and an app bar of 200 px with a scroll range of 150 and
        // heightUsed 0 give 1000 - 200 + 150 = 950 px. That height is forced with EXACTLY.
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                availableHeight, View.MeasureSpec.EXACTLY);

        parent.onMeasureChild(
                child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed
        );

        // Returning true tells CoordinatorLayout that this child is already measured.
        return true;
    }
}
