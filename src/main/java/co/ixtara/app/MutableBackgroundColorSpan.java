package co.ixtara.app;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/** A background colour span whose colour can change after it is set, so it can be animated. */
public class MutableBackgroundColorSpan extends CharacterStyle implements UpdateAppearance {
    private int backgroundColor;

    public MutableBackgroundColorSpan(int argb) {
        backgroundColor = argb;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int argb) {
        backgroundColor = argb;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.bgColor = backgroundColor;
    }
}
