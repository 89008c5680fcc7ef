/*
 * Text view that applies the shared numbers typeface from FontManager during construction,
 * whichever of its two constructors is used, so callers never set the font themselves.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import co.ixtara.app.FontManager;

/**
 * A text view that uses the app's numbers typeface.
 */
public class NumbersTextView extends AppCompatTextView {

    public NumbersTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    public NumbersTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context);
    }

    private void setCustomFont(Context context) {
        // In the layout editor preview the font lookup is skipped and the default typeface stays.
        if (isInEditMode()) {
            return;
        }
        FontManager fm = FontManager.getInstance(context);
        setTypeface(fm.numbersTypeface);
    }

}
