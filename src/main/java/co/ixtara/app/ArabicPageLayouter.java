package co.ixtara.app;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;

import java.util.Arrays;

/**
 * Lays out an Arabic page: PageLayouter's lines, justified by stretching the joins between letters
 * with tatweels (kashida) so that each line fills the text width.
 */
public class ArabicPageLayouter {
    static final char TATWEEL = '\u0640';

    public static PageLayout layout(CharSequence text, int width, int textWidth, TextPaint paint, boolean notLastPage) {
        return PageLayouter.layout(text, width, textWidth, paint, notLastPage, true);
    }

    /**
     * Inserts as many tatweels as the line's free width takes, spread over its joins from the last
     * word back, and returns the source offsets of the stretched row (an inserted tatweel has the
     * offset of the letter after it).
     */
    static int[] stretch(SpannableStringBuilder row, int[] rowSource, int textWidth, TextPaint paint) {
        int[] joins = new int[row.length()];
        int joinCount = 0;
        for (int i = row.length() - 1; i > 0; i--) {
            if (joinsNext(row.charAt(i - 1)) && isLetter(row.charAt(i))) {
                joins[joinCount++] = i;
            }
        }
        float kashida = paint.measureText(String.valueOf(TATWEEL));
        int count = joinCount == 0 || kashida <= 0 ? 0 : (int) ((textWidth - Layout.getDesiredWidth(row, paint)) / kashida);
        if (count <= 0) {
            return rowSource;
        }
        int[] inserts = new int[row.length()];
        for (int k = 0; k < count; k++) {
            inserts[joins[k % joinCount]]++;
        }
        int[] result = new int[row.length() + count];
        for (int i = 0, w = 0; i < rowSource.length; i++) {
            for (int k = 0; k <= inserts[i]; k++) {
                result[w++] = rowSource[i];
            }
        }
        for (int i = row.length() - 1; i > 0; i--) {
            for (int k = 0; k < inserts[i]; k++) {
                row.insert(i, String.valueOf(TATWEEL));
            }
        }
        // Joined forms can measure wider than their parts: take tatweels back until the row fits
        int at = row.length() - 1;
        while (Layout.getDesiredWidth(row, paint) > textWidth) {
            while (--at >= 0 && !(row.charAt(at) == TATWEEL && result[at] == result[at + 1])) {
            }
            if (at < 0) {
                break;
            }
            row.delete(at, at + 1);
            System.arraycopy(result, at + 1, result, at, result.length - at - 1);
            result = Arrays.copyOf(result, result.length - 1);
        }
        return result;
    }

    /** A letter that joins the letter after it: every Arabic letter but alef, dal, thal, reh, zain, waw, teh marbuta and hamza. */
    static boolean joinsNext(char c) {
        return c >= 0x0626 && c <= 0x064A && c != 0x0627 && c != 0x0629 && (c < 0x062F || c > 0x0632) && c != 0x0648 && c != TATWEEL;
    }

    static boolean isLetter(char c) {
        return c >= 0x0622 && c <= 0x064A && c != TATWEEL;
    }
}
