/*
 * Shows text cut short with five trailing dots, and each click toggles between that and the full
 * text. setText keeps the full text and a trimmed copy, and updateText draws whichever one the
 * collapsed flag selects.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.jarir.reader.R;

public class ExpandableTextView extends AppCompatTextView {

    public boolean collapsed = true;
    public int trimLength;
    public CharSequence originalText;
    public CharSequence trimmedText;
    public BufferType bufferType;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // Trim length comes from the trimLength attribute, or 200 when it is absent.
        setTrimLength(a.getInt(R.styleable.ExpandableTextView_trimLength, 200));
        a.recycle();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (collapsed) expand(); else collapse();
            }
        });
    }

    private CharSequence getDisplayableText() {
        return collapsed ? trimmedText : originalText;
    }

    public void collapse() {
        collapsed = true;
        updateText();
    }

    public void expand() {
        collapsed = false;
        updateText();
    }

    public final CharSequence trimText(CharSequence text) {
        if (originalText != null && originalText.length() > trimLength) {
            // Keeps characters 0 through trimLength, so trimLength 200 and a 250-character text
            // give 201 characters plus five dots; it reads the originalText field, so that field
            // must be set first, as setText does.
            return new SpannableStringBuilder(originalText, 0, trimLength + 1).append(".....");
        } else {
            // Text no longer than trimLength, or null, is shown unchanged.
            return originalText;
        }
    }

    public boolean isExpanded() {
        return !collapsed;
    }

    public final void updateText() {
        // Calls the parent setText so the stored full and trimmed copies are not overwritten.
        super.setText(getDisplayableText(), bufferType);
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public int getTrimLength() {
        return trimLength;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        trimmedText = trimText(text);
        bufferType = type;
        updateText();
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        trimmedText = trimText(originalText);
        updateText();
    }
}
