/*
 * Detects single taps on RecyclerView rows and passes the tapped child view, its adapter position
 * and the event to an ItemTouchCallback. It watches events in onInterceptTouchEvent but never
 * intercepts them, so scrolling and the rows' own touch handling carry on as before.
 */
package co.ixtara.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Reports a tap on a row of a RecyclerView with the row's adapter position. */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ItemTouchCallback {
        void onRatingItemTouch(View childView, int position, MotionEvent e);
    }

    private final GestureDetector gestureDetector;
    private final ItemTouchCallback callback;

    public RecyclerTouchListener(Context context, ItemTouchCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector's onTouchEvent return true on the
                // finger-up of a single tap, which is the case that reaches the callback.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is
            // being removed or the adapter is changing, and that value is passed on as is.
            callback.onRatingItemTouch(child, rv.getChildAdapterPosition(child), e);
        }
        // Returning false leaves every event to the RecyclerView and its children.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
