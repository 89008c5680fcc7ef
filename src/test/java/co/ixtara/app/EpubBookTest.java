/*
 * Builds an EPUB from ReaderFixtures in a temporary folder, with native graphics, and checks how
 * EpubBook reads it: chapter titles and start offsets, the joined text, image and link spans, link
 * lookup, and the IOException for a file that is not an EPUB. The second test checks paginate:
 * boundaries start at 0, end at the text length and rise strictly, one falls on the second
 * chapter's start, and each page is filled until the next line would overflow unless its chapter
 * ends there. A sample pagination must be a prefix of the full one.
 */
package co.ixtara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The EPUB reading (container, package, spine, chapters as styled text) and the pages cut from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubBookTest {
    /**
     * Each test gets a fresh folder, deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetFirebaseApp() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void readsChaptersImagesAndLinks() throws Exception {
        String path = ReaderFixtures.writeEpub(folder.newFile("book.epub")).getPath();
        EpubBook book = new EpubBook(path);
        assertEquals(2, book.chapters.length);
        assertEquals("Chapter & one", book.chapters[0].title);
        assertEquals(0, book.chapters[0].start);
        String text = book.text.toString();
        assertTrue(text.startsWith("One\n"));
        assertTrue(text.substring(book.chapters[1].start).startsWith("Two\n"));
        assertTrue(text.endsWith("last words.\n"));
        // A chapter end is both the next chapter's start and the end of the text.
        assertTrue(book.isChapterEnd(book.chapters[1].start) && book.isChapterEnd(text.length()) && !book.isChapterEnd(10));

        ImageSpan[] images = book.text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals("OEBPS/images/pic.png", images[0].getSource());
        assertEquals(new Rect(0, 0, 40, 30), images[0].getDrawable().getBounds());
        // The span's drawable reports 40 by 30 bounds, while loadBitmap with a 20 by 10 limit
        // gives a 20-wide bitmap and returns null for a path not in the archive.
        Bitmap image = BookImageLoader.loadBitmap(path, images[0].getSource(), 20, 10);
        assertEquals(20, image.getWidth());
        assertNull(BookImageLoader.loadBitmap(path, "OEBPS/images/none.png", 20, 10));

        URLSpan[] links = book.text.getSpans(0, text.length(), URLSpan.class);
        String[] urls = {links[0].getURL(), links[1].getURL()};
        Arrays.sort(urls);
        assertArrayEquals(new String[]{"OEBPS/text/ch2.xhtml#end", "http://example.com/"}, urls);
        // The internal link resolves to the second chapter's start; a file not in the book gives
        // -1.
        assertEquals(book.chapters[1].start, book.findLink(urls[0]));
        assertEquals(-1, book.findLink("OEBPS/text/none.xhtml"));

        File notAnEpub = folder.newFile("broken.epub");
        new FileOutputStream(notAnEpub).close();
        // An empty file is not a ZIP archive, which EPUB requires, so construction throws.
        assertThrows(java.io.IOException.class, () -> new EpubBook(notAnEpub.getPath()));
    }

    @Test
    public void pagesTileTheBookEachChapterFromANewPage() throws Exception {
        EpubBook book = new EpubBook(ReaderFixtures.writeEpub(folder.newFile("book.epub")).getPath());
        TextPaint paint = PageLayouterTest.textView(false).getPaint();
        int length = book.text.length();
        // Line spacing 1.2, width 280 and height 300; the last argument is how much text to
        // paginate, the full length here and a third for the sample below.
        int[] pages = book.paginate(paint, 1.2f, 280, 300, false, length);
        assertEquals(0, pages[0]);
        assertEquals(length, pages[pages.length - 1]);
        assertTrue(pages.length > 4);
        // binarySearch gives a positive index only if the chapter start is itself a boundary;
        // index 0 holds offset 0, so a match there could not be the chapter.
        assertTrue(Arrays.binarySearch(pages, book.chapters[1].start) > 0);
        for (int i = 0; i + 1 < pages.length; i++) {
            assertTrue(pages[i] < pages[i + 1]);
            // Each page is laid out 280 wide, and its height without trailing whitespace must not
            // exceed 300.
            CharSequence page = PageLayouter.layout(book.text.subSequence(pages[i], pages[i + 1]), 280, 280, paint, true, false).text;
            String shown = page.toString().replaceAll("\\s+$", "");
            int height = PageLayouter.lines(page, 0, shown.length(), paint, 280, 1.2f).getHeight();
            assertTrue(i + ": " + height, height <= 300);
            // A page stops where the next line no longer fits, unless its chapter ends there
            if (!book.isChapterEnd(pages[i + 1])) {
                // next is the end of the first line after the page, so a page extended by it must
                // be taller than 300.
                int next = PageLayouter.lines(book.text, pages[i + 1], length, paint, 280, 1.2f).getLineEnd(0);
                CharSequence longer = PageLayouter.layout(book.text.subSequence(pages[i], next), 280, 280, paint, true, false).text;
                assertTrue(i + "", PageLayouter.lines(longer, 0, longer.toString().trim().length(), paint, 280, 1.2f).getHeight() > 300);
            }
        }
        // A sample's pages are the first ones, up to the page where its share ends
        int[] sample = book.paginate(paint, 1.2f, 280, 300, false, length / 3);
        // The sample's boundaries are the full pagination's first ones, ending at the first
        // boundary at or past length / 3; with length 3000 the sample stops at the first boundary
        // at or past 1000.
        assertArrayEquals(Arrays.copyOf(pages, sample.length), sample);
        assertTrue(sample[sample.length - 2] < length / 3 && sample[sample.length - 1] >= length / 3);
    }
}
