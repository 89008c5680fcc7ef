/*
 * Image view that fits its drawable inside itself, centered, and lets the user pan with one
 * finger, pinch to zoom and double-tap to toggle a zoom level. All of these edit one shared Matrix
 * that is applied as the image matrix. onMeasure records the view size and does the first fit,
 * setting contentWidth and contentHeight to the fitted size; currentZoom is measured relative to
 * that fit. Each touch event goes to the scale and gesture detectors first, then to the drag
 * logic. Every change of translation is followed by fixTrans, which keeps the image within the
 * view bounds.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    public int viewWidth;
    public int viewHeight;

    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public Matrix matrix;
    public float[] matrixValues;

    /**
     * 0 is no gesture, 1 is a drag begun on ACTION_DOWN and 2 is a pinch set by ScaleListener.
     * Only 1 lets ACTION_MOVE pan, so moves during a pinch do not also drag.
     */
    public int touchMode = 0;
    public final PointF lastTouch = new PointF();
    public final PointF startTouch = new PointF();
    public float maxZoom = 5.0f;
    public float currentZoom = 1.0f;
    /**
     * Pixel size of the drawable as last fitted, at currentZoom 1. Multiplied by currentZoom, it
     * gives the drawn size used for the bounds checks.
     */
    public float contentWidth;
    public float contentHeight;

    /**
     * The view size of the last fit. Layout is redone when either dimension changes.
     */
    public int prevViewWidth;
    public int prevViewHeight;
    public float doubleTapScale = 1;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(final Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see each event before the switch, so ScaleListener can set
                // touchMode to 2 before this event's move case runs.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                PointF currentTouchPoint = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(currentTouchPoint);
                        startTouch.set(lastTouch);
                        touchMode = 1;
                        break;
                    // A release counts as a tap only if both offsets, truncated to ints, are under
                    // 3 px: 2.9 px gives 2 and clicks, while 3.0 px gives 3 and does not.
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(currentTouchPoint.x - startTouch.x);
                        int yDiff = (int) Math.abs(currentTouchPoint.y - startTouch.y);
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            // The step is taken from the previous move point, not the start, so
                            // each event pans only by its own distance. An axis whose scaled
                            // content fits in the view gets a zero step.
                            float deltaX = currentTouchPoint.x - lastTouch.x;
                            float deltaY = currentTouchPoint.y - lastTouch.y;
                            float fixTransX = getFixDragTrans(deltaX, viewWidth, contentWidth * currentZoom);
                            float fixTransY = getFixDragTrans(deltaY, viewHeight, contentHeight * currentZoom);
                            matrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            lastTouch.set(currentTouchPoint.x, currentTouchPoint.y);
                        }
                        break;
                }

                // Every event reapplies the matrix and redraws. Returning true consumes the
                // gesture, so move and up events keep arriving after the down.
                setImageMatrix(matrix);
                invalidate();
                return true;
            }

        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            toggleDoubleTapZoom();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Sets an absolute scale, discarding any pinch zoom and pan, and resets currentZoom to 1 so
     * the new scale becomes the base. If the natural-size drawable fits on at least one axis, taps
     * alternate between 2 and 1; otherwise they alternate between 2 and the fit scale. A 2000 by
     * 3000 drawable in a 1000 by 1600 view overflows both axes, so the first tap gives 2 and the
     * next gives min(0.5, 0.533) = 0.5.
     */
    public void toggleDoubleTapZoom() {
        currentZoom = 1.0f;
        if (viewWidth != 0 && viewHeight != 0) {

            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                return;
            }
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();


            float widthScale = viewWidth / (float) drawableWidth;
            float heightScale = viewHeight / (float) drawableHeight;
            float paddingHeight;
            float paddingWidth;

            if (canScroll(drawableHeight, drawableWidth)) {
                doubleTapScale = doubleTapScale == 1 ? 2.0f : 1;
            } else {
                // Using one of the scales will fill in the space in one dimension and fit perfectly on the other.
                doubleTapScale = doubleTapScale != 2 ? 2.0f : Math.min(widthScale, heightScale);
            }

            // Center the image
            matrix.setScale(doubleTapScale, doubleTapScale);
            // Padding is half the free space on each axis, negative when the scaled image
            // overflows, and the content size equals drawable times scale. A 500 by 800 drawable
            // at scale 2 in a 1000 by 1600 view gives 0 padding and 1000 by 1600 content.
            paddingHeight = viewHeight - drawableHeight * doubleTapScale;
            paddingWidth = viewWidth - drawableWidth * doubleTapScale;

            paddingHeight = paddingHeight / 2;
            paddingWidth = paddingWidth / 2;
            matrix.postTranslate(paddingWidth, paddingHeight);
            contentWidth = viewWidth - paddingWidth * 2;
            contentHeight = viewHeight - paddingHeight * 2;
            setImageMatrix(matrix);
        }
    }


    /**
     * True when the natural-size drawable fits on at least one axis. The int casts truncate toward
     * zero, so a 1001 px drawable in a 1000 px view gives -0.5, which becomes 0 and counts as
     * fitting.
     */
    public final boolean canScroll(int drawableHeight, int drawableWidth) {
        float drawableHeightF = drawableHeight;
        float drawableWidthF = drawableWidth;
        float heightDiff = viewHeight - (drawableHeightF);
        float widthDiff = (viewWidth - (drawableWidthF)) / 2;
        heightDiff = heightDiff / 2;
        int heightDiffI = (int) heightDiff;
        int widthDiffI = (int) widthDiff;
        if (heightDiffI >= 0 || widthDiffI >= 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * The fit rescales only while currentZoom is 1. A pinch-zoomed image keeps its matrix, but
     * fixTrans still clamps it against the new size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Refit is skipped while the view keeps the size of the last fit.
        if (prevViewWidth != viewWidth || prevViewHeight != viewHeight) {
            if (viewWidth != 0 && viewHeight != 0) {
                if (currentZoom == 1.0f) {
                    Drawable drawable = getDrawable();
                    if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                        // Returning before the previous sizes are recorded means a later measure
                        // at the same size tries the fit again.
                        return;
                    }
                    int drawableWidth = drawable.getIntrinsicWidth();
                    int drawableHeight = drawable.getIntrinsicHeight();
                    // Fit to screen.
                    float scale;
                    float scaleX = (float) viewWidth / (float) drawableWidth;
                    float scaleY = (float) viewHeight / (float) drawableHeight;
                    // A 600 by 800 drawable in a 1080 by 1920 view gives scaleX 1.8 and scaleY
                    // 2.4, so 1.8. The image is 1080 by 1440, shifted 0 horizontally and (1920 -
                    // 1440) / 2 = 240 vertically.
                    scale = Math.min(scaleX, scaleY);
                    matrix.setScale(scale, scale);

                    float drawableHeightF = drawableHeight * scale;
                    float drawableWidthF = drawableWidth * scale;

                    float heightDiff = viewHeight - (drawableHeightF);
                    float widthDiff = (viewWidth - (drawableWidthF));
                    heightDiff = heightDiff / 2;
                    widthDiff = widthDiff / 2;

                    matrix.postTranslate(widthDiff, heightDiff);
                    contentWidth = viewWidth - widthDiff * 2;
                    contentHeight = viewHeight - heightDiff * 2;
                    setImageMatrix(matrix);
                }
                prevViewWidth = viewWidth;
                prevViewHeight = viewHeight;
                fixTrans();
            }
        }
    }

    public void fixTrans() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTransDelta(transX, viewWidth, contentWidth * currentZoom);
        float fixTransY = getFixTransDelta(transY, viewHeight, contentHeight * currentZoom);

        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the shift that moves trans into its allowed range. Smaller content must stay inside
     * the view, in [0, view - content]; larger content must cover it, in [view - content, 0]. With
     * view 1000 and content 1500 the range is [-500, 0], so -600 returns 100 and 50 returns -50.
     */
    public float getFixTransDelta(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) { return -trans + minTrans; }
        if (trans > maxTrans) { return -trans + maxTrans; }
        return 0;
    }

    public float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) { return 0; }
        return delta;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float origScale = currentZoom;
            float scaleFactor = detector.getScaleFactor();

            // currentZoom accumulates each step's factor. At a bound the factor is recomputed so
            // the matrix lands exactly on it: at 4 with factor 1.5 and maxZoom 5, 6 is clamped to
            // 5 and the factor becomes 5 / 4 = 1.25.
            currentZoom *= scaleFactor;

            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                scaleFactor = maxZoom / origScale;
            } else if (currentZoom < 0.5f) {
                currentZoom = 0.5f;
                scaleFactor = 0.5f / origScale;
            }

            // While the scaled content fits on either axis, the zoom pivots on the view center so
            // the image stays centered. Once both axes overflow, it pivots on the fingers' focus
            // point.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight) {
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            fixTrans();
            return true;
        }
    }
}
