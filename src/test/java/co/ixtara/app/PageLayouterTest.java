package co.ixtara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The paging rules: a page's lines are the text view's, its word ends theirs, and offsets map both ways. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLayouterTest {
    static final int WIDTH = 220;
    static final String LATIN = ReaderFixtures.WORDS + ReaderFixtures.WORDS + ReaderFixtures.WORDS + "\nShort line.\n"
            + "Aconcatenationofwordsfartoolongforanylineofthepage ends it";
    static final String ARABIC = "يفتح الكتاب نوافذ على أماكن بعيدة وغرف هادئة، ويسافر القارئ معه من سطر إلى سطر. "
            + "يفتح الكتاب نوافذ على أماكن بعيدة وغرف هادئة.\nنهاية";

    @After
    public void forgetFirebaseApp() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    static TextView textView(boolean arabic) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        FontManager.getInstance(view.getContext());
        view.setTypeface(arabic ? FontFamily.DEFAULT.getArabicTypeface() : FontFamily.DEFAULT.getLatinTypeface());
        view.setTextSize(FontFamily.DEFAULT.getTextSize(ReaderTextSize.MEDIUM));
        view.setLineSpacing(0, FontFamily.DEFAULT.getLineSpacing());
        view.setLayoutParams(new ViewGroup.LayoutParams(WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** Shows the page in the view and checks the view's lines, the word ends and the offset maps against it. */
    static void assertViewShowsPage(PageLayout page, String source, TextView view) {
        view.setText(page.text);
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        Layout layout = view.getLayout();
        String[] rows = page.text.toString().split("\n", -1);
        assertEquals(rows.length, layout.getLineCount());
        for (int line = 0; line < rows.length; line++) {
            assertEquals(rows[line], page.text.toString().substring(layout.getLineStart(line), layout.getLineEnd(line)).replace("\n", ""));
            String[] words = rows[line].split(" ", -1);
            int[] ends = new int[Math.max(0, words.length - 1)];
            for (int w = 0, at = 0; w < ends.length; w++) {
                ends[w] = at += words[w].length() + (w == 0 ? 0 : 1);
            }
            assertArrayEquals(rows[line], ends, page.lineWordEnds[line]);
        }
        for (int s = 0; s <= source.length(); s++) {
            assertEquals(s, page.toSourceOffset(page.toTextIndex(s)));
        }
        // Each character of the page is the source's, but for the breaks and the stretching it adds
        for (int i = 0; i < page.text.length(); i++) {
            char c = page.text.charAt(i);
            int s = page.toSourceOffset(i);
            assertTrue(i + ": " + c, c == source.charAt(Math.min(s, source.length() - 1)) || c == '\n' || c == ArabicPageLayouter.TATWEEL);
        }
    }

    @Test
    public void latinPageBreaksLinesAsItsViewDoes() {
        TextView view = textView(false);
        PageLayout page = PageLayouter.layout(LATIN, WIDTH, WIDTH, view.getPaint(), true, false);
        assertViewShowsPage(page, LATIN, view);
        assertTrue(page.text.toString().split("\n").length > 6);
        assertFalse(page.text.toString().contains(String.valueOf(ArabicPageLayouter.TATWEEL)));
        // The over-long word is broken by inserted newlines, each standing for the text after it
        int inserted = page.text.toString().indexOf("\n", page.text.toString().indexOf("Aconcat"));
        assertTrue(page.text.length() > LATIN.length());
        assertEquals(page.toSourceOffset(inserted + 1), page.toSourceOffset(inserted));
        // Highlights and selections keep their place through the maps: "Short line." stands where it stood
        int shortLine = LATIN.indexOf("Short");
        assertEquals("Short line.", page.text.subSequence(page.toTextIndex(shortLine), page.toTextIndex(shortLine + 11)).toString());
    }

    @Test
    public void arabicPageFillsItsLinesWithTatweels() {
        TextView view = textView(true);
        TextPaint paint = view.getPaint();
        float kashida = paint.measureText("\u0640");
        for (boolean notLastPage : new boolean[]{false, true}) {
            PageLayout page = ArabicPageLayouter.layout(ARABIC, WIDTH, WIDTH, paint, notLastPage);
            assertViewShowsPage(page, ARABIC, view);
            String[] rows = page.text.toString().split("\n", -1);
            assertTrue(rows.length > 3);
            for (int line = 0; line < rows.length; line++) {
                float width = Layout.getDesiredWidth(rows[line], paint);
                // A paragraph's last line stays as it is, the page's last one only when no paragraph goes on
                boolean paragraphEnd = line == rows.length - 1 ? !notLastPage : rows[line + 1].replace("\u0640", "").equals("نهاية");
                assertTrue(rows[line], width <= WIDTH);
                assertTrue(rows[line] + " " + width, paragraphEnd ? !rows[line].contains("\u0640") : width > WIDTH - 2 * kashida);
            }
            assertTrue(page.text.toString().contains("\u0640"));
        }
    }
}
