package co.ixtara.app;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The reader page's touch gestures, in the touched view's coordinates: a tap ends in onTap; a
 * long press calls onLongPress, and when that starts a selection, the finger's moves call
 * onDragMove and its lifting onDragRelease; a two-finger pinch out or in steps the font size.
 */
public abstract class GestureListener implements View.OnTouchListener {
    private final GestureDetector detector;
    private final ScaleGestureDetector scaleDetector;
    private boolean dragging;
    private float scale;

    public GestureListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                dragging = GestureListener.this.onLongPress((int) e.getX(), (int) e.getY());
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                scale = 1f;
                return !dragging;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scale *= d.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                if (scale > 1.25f) {
                    increaseFontSize();
                } else if (scale < 0.8f) {
                    decreaseFontSize();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!dragging) {
            return detector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            onDragMove((int) event.getX(), (int) event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            onDragRelease((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    public abstract void decreaseFontSize();

    public abstract void increaseFontSize();

    /** The finger lifted after a long press that started a selection. */
    public abstract void onDragRelease(int x, int y);

    public abstract void onDragMove(int x, int y);

    /** A tap. */
    public abstract void onTap(int x, int y);

    /** True when the press started a selection that the finger now drags. */
    public abstract boolean onLongPress(int x, int y);
}
