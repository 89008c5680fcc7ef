/*
 * Holds a selection as two character offsets and draws it as a stroked outline over the laid-out
 * text. setHighlightRange orders and stores the ends and requests a redraw; onDraw and
 * getSelectionText both clamp the end to the current text length, so a range kept across a text
 * change never reads past the end.
 */
package co.ixtara.app.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

/** The page's text view: it keeps the selected range and outlines it. */
public class ReaderTextView extends TextView {
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path selectionPath = new Path();
    private int selectionBegin;
    private int selectionEnd;

    public ReaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectionPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, for example 3 px on a screen of density 1.5.
        selectionPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        selectionPaint.setColor(0xFF1E88E5);
    }

    /** The ends may come in either order; (0, 0) clears the selection. */
    public void setHighlightRange(int start, int end) {
        // Ordering the ends lets a backward range such as (12, 4) be stored as 4 to 12.
        selectionBegin = Math.min(start, end);
        selectionEnd = Math.max(start, end);
        invalidate();
    }

    public int getTextSelectionBegin() {
        return selectionBegin;
    }

    public int getTextSelectionEnd() {
        return selectionEnd;
    }

    /** The selected text, "" when nothing is selected. */
    public CharSequence getSelectionText() {
        int end = Math.min(selectionEnd, getText().length());
        return selectionBegin < end ? getText().subSequence(selectionBegin, end) : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int end = Math.min(selectionEnd, getText().length());
        // The layout is null before the first measure, so no outline is drawn until then.
        if (selectionBegin < end && getLayout() != null) {
            getLayout().getSelectionPath(selectionBegin, end, selectionPath);
            canvas.save();
            // getSelectionPath gives the outline in layout coordinates, so the canvas is shifted
            // by the padding and restored afterwards, leaving later drawing unaffected.
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            canvas.drawPath(selectionPath, selectionPaint);
            canvas.restore();
        }
    }
}
