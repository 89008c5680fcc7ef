/*
 * A SwipeRefreshLayout that also carries a boolean scroll flag through the Scrollable interface;
 * the flag starts false, and this class only stores and returns it.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.Scrollable;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout implements Scrollable {
    public boolean scroll;
    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroll = false;
    }

    @Override
    public boolean getScroll() {
        return scroll;
    }

    @Override
    public void setScroll(boolean scroll) {
        this.scroll = scroll;
    }
}
