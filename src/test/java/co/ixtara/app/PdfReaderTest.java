/*
 * Drives the PDF reader end to end under Robolectric: it writes a two-page PDF file and a matching
 * book row, launches ReaderActivity on that row, and inspects the PdfReaderFragment the activity
 * holds. ShadowRenderer and ShadowPage stand in for PdfRenderer and its Page, so each renderer
 * call answers with two pages of 200 by 300 and rendering draws nothing, while everything before
 * those calls runs as the app's code. The tests cover the page count, the bitmap's aspect, the
 * bars and volume-key paging with the saved position on reopening, the sample's buy page leading
 * to NativeStoreActivity, and a book granted to the signed-in account being paged in full.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;

import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.widgets.TouchImageView;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import stub.StoreServer;

/**
 * J2, the PDF reader as ReaderActivity opens it. Robolectric cannot open a PdfRenderer (its native
 * PDF engine is missing), so the renderer is shadowed here: everything up to the renderer's calls
 * is the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfReaderTest.ShadowRenderer.class, PdfReaderTest.ShadowPage.class})
public class PdfReaderTest {
    // Gives each test an empty directory. newFile fails on a name that already exists, so pdf()
    // can be called only once per test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two pages of 200 x 300 points, as the test's PDF has. */
    @Implements(PdfRenderer.class)
    public static class ShadowRenderer {
        /**
         * Robolectric injects the PdfRenderer instance being shadowed, and openPage hands it on to
         * the Page constructor.
         */
        @RealObject
        PdfRenderer real;
        /**
         * Set by the shadowed constructor and closed again in close().
         */
        ParcelFileDescriptor input;

        /**
         * Replaces the real constructor, so opening the renderer only records the descriptor the
         * app passes in.
         */
        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) {
            this.input = input;
        }

        @Implementation
        protected int getPageCount() {
            // Two pages, matching the /Count 2 and the two page objects that pdf() writes.
            return 2;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a Page through its constructor by reflection. That constructor is itself
            // shadowed by ShadowPage, so no page is opened for real, and the index plays no
            // further part.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() throws java.io.IOException {
            // Closes the descriptor that the constructor stored.
            input.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * Empty, so building a Page needs nothing from the renderer.
         */
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // A 200 wide, 300 high page gives the 2/3 aspect that the first test checks on the
            // shown bitmap.
            return 200;
        }

        @Implementation
        protected int getHeight() {
            return 300;
        }

        /**
         * Draws nothing, so the tests check only the bitmap's size and never its pixels.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class. The account test signs in, downloads and is granted its book
        // through it.
        StoreServer.start();
    }

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    // Writes a minimal two-page PDF into the temporary folder and stores a book row of format
    // "pdf" that points at it. The PDF text is encoded as ISO-8859-1, so each character becomes
    // one byte.
    Book pdf(boolean purchased) throws Exception {
        File file = folder.newFile("book.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                    + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
                    + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
                    + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The row later read back with getBookById(3), so it has id 3.
        Book book = LocalStorageTest.book(3, 103, "Tides");
        book.format = "pdf";
        book.filePath = file.getPath();
        book.purchased = purchased;
        // Sets the share of the book a sample shows. In the sample test the pager still counts 2,
        // with the buy layout reachable once item 1 is current.
        book.previewPercentage = 50;
        // Stored so that ReaderActivity can load the book from the "BookId" extra.
        Database.getInstance(RuntimeEnvironment.getApplication()).insertBook(book);
        return book;
    }

    PdfReaderFragment open(Book book) {
        // setup() takes the activity through create, start and resume. The looper idle that
        // follows runs the work it posted, so the pager and its first page exist before the
        // fragment is read.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra("BookId", book.getId())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only if the activity picked the PDF reader for a book of format "pdf".
        return (PdfReaderFragment) controller.get().fragment;
    }

    @Test
    public void opensTurnsAndReopensAtTheSavedPage_rendererShadowed() throws Exception {
        PdfReaderFragment reader = open(pdf(true));
        assertEquals(2, reader.pager.getAdapter().getCount());
        TouchImageView page = (TouchImageView) reader.pager.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // For a 200 by 300 page, 200/300 is about 0.667. The 0.01 tolerance keeps the check
        // independent of the scale the bitmap is drawn at.
        assertEquals(2f / 3, (float) shown.getWidth() / shown.getHeight(), 0.01f);

        // The menu key shows the reader's bars.
        reader.requireActivity().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(reader.helper.areBarsVisible());
        // Volume keys turn pages only once this setting is on. One volume-down press then moves to
        // item 1 and stores 1 as the book's position.
        ProfileManager.getInstance(reader.requireContext()).setVolumeKeysEnabled(true);
        reader.requireActivity().onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, reader.pager.getCurrentItem());
        assertEquals(1, Database.getInstance(reader.requireContext()).getBookById(3).getPosition());

        // Reopening from the stored row starts at page 1, not 0.
        assertEquals(1, open(Database.getInstance(reader.requireContext()).getBookById(3)).pager.getCurrentItem());
    }

    @Test
    public void aSampleShowsItsShareThenLeadsToTheStore_rendererShadowed() throws Exception {
        PdfReaderFragment reader = open(pdf(false));
        assertEquals(2, reader.pager.getAdapter().getCount());
        // Jumps without scrolling, and the idle lets the pager build the page that holds the buy
        // layout before it is searched.
        reader.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        reader.pager.findViewById(R.id.buy_book_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent store = shadowOf(reader.requireActivity()).getNextStartedActivity();
        assertEquals(NativeStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(3, store.getIntExtra("book_id", 0));
        // Leaving for the store keeps the sample's row in the database.
        assertNotNull(Database.getInstance(reader.requireContext()).getBookById(3));
    }

    @Test
    public void aPdfTheAccountOwnsOpensPastItsSample_rendererShadowed() throws Exception {
        // Clears StoreServer's state before this test signs in and grants the book.
        StoreServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Signs in through the API client and makes the first login result the session's user.
        AppSession.getInstance(app).setLoginUser((ResultLoginUser) ApiClient.getInstance(app).login("tides@mail.example", "secret").getResults().get(0));
        NativeStoreActivity store = ReaderFixtures.download(3);
        // The grant comes after the download, so the book arrives unowned. The refresh then has to
        // notice the grant, which shows as a pending unlock for book 3.
        StoreServer.grantBook("tides@mail.example", 3);
        ReadingProgressStore.getInstance(app).refresh();
        ReaderTest.waitFor(() -> ReadingProgressStore.getInstance(app).hasPendingUnlock(3));

        PdfReaderFragment reader = (PdfReaderFragment) ReaderFixtures.read(store).get().fragment;
        // Both pages are readable and counted, with no cut at the 50% preview. Opening also marks
        // the stored book as purchased.
        assertEquals(2, reader.readablePages);
        assertEquals(2, reader.pager.getAdapter().getCount());
        assertTrue(Database.getInstance(app).getBookById(3).purchased);
    }
}
