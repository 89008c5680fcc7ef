package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import co.ixtara.app.FontManager;

/*
 *  Custom TextView using the app's medium typeface as its default typeface
 */
public class UiMediumTextView extends AppCompatTextView {

    /**
     * Both constructors apply the font. There is no single-argument constructor, so the view needs
     * attrs.
     */
    public UiMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context);
    }

    private void setCustomFont(Context context) {
        if (isInEditMode()) { return; }          // This code not work in design mode

        final FontManager fontManager = FontManager.getInstance(context);

        // Applied after super, so this replaces any typeface set from XML.
        setTypeface(fontManager.mediumTypeface);
    }

    public UiMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context);
    }

}
