/*
 * Builds the reader tests' inputs: a repeated English sentence, a small two-chapter EPUB written
 * to a given file, and helpers that drive NativeStoreActivity as a user does. download opens the
 * store's book screen, clicks its read button, runs the DownloadService intent it started and
 * polls with ReaderTest.waitFor until the database shows the book downloaded. read then clicks the
 * same button again and builds ReaderActivity from the next started activity, so it expects the
 * book to be downloaded first.
 */
package co.ixtara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import co.ixtara.app.services.DownloadService;

import com.jarir.reader.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The reader tests' book, and a store book downloaded and opened as the user does. */
public class ReaderFixtures {
    /**
     * Ends with a space, so joined copies keep their words apart. ReaderTest selects "opens",
     * "windows" and "onto" from it.
     */
    public static final String WORDS = "Reading opens windows onto distant places and quiet rooms alike. ";

    /** A small EPUB 2 book: two chapters, one 40x30 image, a book link and a web link. */
    public static File writeEpub(File file) throws IOException {
        // Chapter one gets 24 numbered paragraphs of two sentences each, enough text for the
        // several pages that ReaderTest expects.
        StringBuilder one = new StringBuilder("<h1>One</h1>");
        for (int i = 0; i < 24; i++) {
            one.append("<p>").append(i).append(' ').append(WORDS).append(WORDS).append("</p>");
        }
        // One link points into chapter two's "end" anchor, relative to the text folder; the other
        // leaves the book. The image path climbs from text/ to images/.
        one.append("<p>See <a href=\"ch2.xhtml#end\">the second chapter</a> or <a href=\"http://example.com/\">a site</a>.</p>")
                .append("<p><img src=\"../images/pic.png\"/></p>");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 bitmap filled with one colour. PNG is lossless, so the quality argument of
        // 100 has no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00796B);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // try-with-resources closes the zip, which writes its central directory; until then the
        // file cannot be read as a zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The entries follow the EPUB container layout: mimetype, then container.xml pointing
            // to OEBPS/content.opf, then the package and its items.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The spine's order, c1 then c2, is the reading order. The manifest's hrefs are
            // relative to OEBPS, where the package file lies.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test</dc:title></metadata><manifest>"
                    + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"img\" href=\"images/pic.png\" media-type=\"image/png\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // The title uses &amp; so the chapter stays well-formed XML.
            put(zip, "OEBPS/text/ch1.xhtml", xhtml("Chapter &amp; one", one.toString()));
            // The paragraph id "end" is the target of chapter one's book link.
            put(zip, "OEBPS/text/ch2.xhtml", xhtml("Chapter two", "<h1>Two</h1><p id=\"end\">The zebra reader's last words.</p>"));
            // Image bytes are written directly, because put() would encode its argument as UTF-8
            // text.
            zip.putNextEntry(new ZipEntry("OEBPS/images/pic.png"));
            zip.write(png.toByteArray());
        }
        return file;
    }

    /** Downloads the store book from its book screen, as the user does, and returns that screen once the book is in. */
    public static NativeStoreActivity download(int bookId) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the store's book screen for that id and takes it through setup.
        NativeStoreActivity store = Robolectric.buildActivity(NativeStoreActivity.class, new Intent(app, NativeStoreActivity.class).putExtra("book_id", bookId)).setup().get();
        // The read button shows only once the book screen has loaded, so this polls until it
        // exists.
        ReaderTest.waitFor(() -> store.findViewById(R.id.read_button) != null);
        store.findViewById(R.id.read_button).performClick();
        Intent download;
        // Pulls started services off the queue until the one with the download action. Any other
        // service started before it is skipped.
        do download = shadowOf(store).getNextStartedService(); while (!DownloadService.ACTION_DOWNLOAD.equals(download.getAction()));
        // Runs the download intent through DownloadService's handler on the test thread.
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        ReaderTest.waitFor(() -> Database.getInstance(app).getBookById(bookId).isDownloaded());
        return store;
    }

    /** Opens the downloaded book with its book screen's read button. */
    public static ActivityController<ReaderActivity> read(NativeStoreActivity store) {
        // With the book now downloaded, the read button starts ReaderActivity, and the intent it
        // started is used to build that activity.
        store.findViewById(R.id.read_button).performClick();
        return Robolectric.buildActivity(ReaderActivity.class, shadowOf(store).getNextStartedActivity()).setup();
    }

    private static String xhtml(String title, String body) {
        // Each chapter is wrapped as XHTML with zero paragraph margins.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
                + "</title><style>p { margin: 0 }</style></head><body>" + body + "</body></html>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // Opening a new entry closes the one before it, so put() can be called back to back.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
