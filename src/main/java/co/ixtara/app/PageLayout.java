package co.ixtara.app;

import android.text.SpannableStringBuilder;

/**
 * A page laid out for its text view: the text with a hard line break at the end of every line (and,
 * on justified pages, the tatweels that stretch the lines), the word ends of each line, and the
 * maps between indices in that text and offsets in the page's source text.
 */
public class PageLayout {
    public final SpannableStringBuilder text;
    /** Per line of the text view: the line-relative end of every word but the line's last one. */
    public final int[][] lineWordEnds;
    private final int[] textToSource;
    private final int[] sourceToText;

    PageLayout(SpannableStringBuilder text, int[][] lineWordEnds, int[] textToSource, int[] sourceToText) {
        this.text = text;
        this.lineWordEnds = lineWordEnds;
        this.textToSource = textToSource;
        this.sourceToText = sourceToText;
    }

    /** The index in text of a page source offset, clamped to the page. */
    public int toTextIndex(int pageSourceOffset) {
        return sourceToText[Math.max(0, Math.min(pageSourceOffset, sourceToText.length - 1))];
    }

    /** The page source offset of an index in text; an inserted character gives the offset after it. */
    public int toSourceOffset(int textIndex) {
        return textToSource[Math.max(0, Math.min(textIndex, textToSource.length - 1))];
    }
}
