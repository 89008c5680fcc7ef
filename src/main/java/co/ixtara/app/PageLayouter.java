package co.ixtara.app;

import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Arrays;

/**
 * Lays out a page's text as its text view will: the lines are broken at the text width with the
 * view's paint, and every line break becomes a hard one, so the view shows exactly these lines.
 */
public class PageLayouter {

    /**
     * width is the text view's width; the lines are broken (and justified) at textWidth, its width
     * inside its padding. A justified page stretches every line that does not end its paragraph,
     * the page's last line too when the paragraph goes on to the next page (notLastPage).
     */
    public static PageLayout layout(CharSequence text, int width, int textWidth, TextPaint paint, boolean notLastPage, boolean justify) {
        StaticLayout lines = lines(text, 0, text.length(), paint, textWidth, 1f);
        int count = lines.getLineCount();
        SpannableStringBuilder out = new SpannableStringBuilder();
        int[] textToSource = new int[text.length() + count + 1];
        int[][] wordEnds = new int[count][];
        for (int line = 0; line < count; line++) {
            int start = lines.getLineStart(line);
            int end = lines.getLineEnd(line);
            boolean lastLine = line == count - 1;
            // A paragraph's newline and a soft break's trailing space become the line's break; a
            // break inside a word inserts one
            boolean ownBreak = end > start && (text.charAt(end - 1) == '\n' || !lastLine && text.charAt(end - 1) == ' ');
            boolean paragraphEnd = end > start && text.charAt(end - 1) == '\n';
            SpannableStringBuilder row = new SpannableStringBuilder(text, start, ownBreak ? end - 1 : end);
            int[] rowSource = new int[row.length()];
            for (int i = 0; i < rowSource.length; i++) {
                rowSource[i] = start + i;
            }
            if (justify && !paragraphEnd && (!lastLine || notLastPage)) {
                rowSource = ArabicPageLayouter.stretch(row, rowSource, textWidth, paint);
            }
            wordEnds[line] = wordEnds(row);
            if (textToSource.length < out.length() + row.length() + 2) {
                textToSource = Arrays.copyOf(textToSource, out.length() + row.length() + text.length() + 2);
            }
            System.arraycopy(rowSource, 0, textToSource, out.length(), row.length());
            out.append(row);
            if (ownBreak || !lastLine) {
                textToSource[out.length()] = ownBreak ? end - 1 : end;
                out.append('\n');
            }
        }
        textToSource[out.length()] = text.length();
        textToSource = Arrays.copyOf(textToSource, out.length() + 1);
        // Each source offset maps to the first text index that stands for it: its own character, or
        // a character inserted right before it
        int[] sourceToText = new int[text.length() + 1];
        for (int i = out.length(); i >= 0; i--) {
            sourceToText[textToSource[i]] = i;
        }
        return new PageLayout(out, wordEnds, textToSource, sourceToText);
    }

    /** The end of every word of the line but its last, as the line-relative index after it. */
    static int[] wordEnds(CharSequence row) {
        int[] ends = new int[row.length()];
        int count = 0;
        for (int i = 1; i < row.length(); i++) {
            if (Character.isWhitespace(row.charAt(i)) && !Character.isWhitespace(row.charAt(i - 1))) {
                ends[count++] = i;
            }
        }
        return Arrays.copyOf(ends, count);
    }

    /** The lines of text[start, end) as a text view with this paint, width and line spacing shows them. */
    static StaticLayout lines(CharSequence text, int start, int end, TextPaint paint, int width, float spacingMult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return StaticLayout.Builder.obtain(text, start, end, paint, width).setLineSpacing(0, spacingMult)
                    .setIncludePad(true).setUseLineSpacingFromFallbacks(true).build();
        }
        return new StaticLayout(text, start, end, paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMult, 0, true);
    }
}
