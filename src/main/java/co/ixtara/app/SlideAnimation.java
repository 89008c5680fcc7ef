package co.ixtara.app;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a two-sided view from its front to its back (or back to front when reversed): the view
 * slides out, the sides swap visibility halfway, and it slides back in.
 */
public class SlideAnimation extends Animation {
    private final View front;
    private final View back;
    private boolean reversed;
    private boolean swapped;
    private int width;

    public SlideAnimation(View front, View back, int durationMs) {
        this.front = front;
        this.back = back;
        setDuration(durationMs);
    }

    public void reverse() {
        reversed = true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
    }

    @Override
    protected void applyTransformation(float time, Transformation t) {
        if (time >= 0.5f && !swapped) {
            swapped = true;
            front.setVisibility(reversed ? View.VISIBLE : View.GONE);
            back.setVisibility(reversed ? View.GONE : View.VISIBLE);
        }
        float shift = time < 0.5f ? time * 2 : (time - 1) * 2;
        t.getMatrix().setTranslate((reversed ? shift : -shift) * width, 0);
    }
}
