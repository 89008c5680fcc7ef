/*
 * Checks the local stores: Database for books and marks, ReadingHistory for a book's marks by
 * offset range, WidgetPreferences' empty-slot values, and AppSession with AccountManager before
 * and after a login. The static helpers book and downloadedFile are also used by MainActivityTest
 * to build minimal Book rows and an empty file under the app's files directory. Firebase instances
 * are cleared after each test.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import co.ixtara.app.server.data.user.ResultLoginUser;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The local library (books and marks) and the settings other parts rely on. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    /**
     * The Robolectric application that every store here is obtained with.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Only id, fileId and title are set; every other field keeps Book's default.
     */
    static Book book(int id, int fileId, String title) {
        Book book = new Book();
        book.id = id;
        book.fileId = fileId;
        book.title = title;
        return book;
    }

    /** A downloaded book's file: its path. */
    static String downloadedFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The file is created empty; for a name that already exists createNewFile returns false,
        // which is ignored, and the path is still returned.
        file.createNewFile();
        return file.getPath();
    }

    @Test
    public void booksAreStoredFoundAndUpdated() throws Exception {
        Database database = Database.getInstance(context);
        database.insertBook(book(1, 10, "Sample"));
        // The 2 ms pause gives the second book a later time added, which puts it first in
        // queryBooks below.
        Thread.sleep(2);
        database.addBook(book(2, 20, "Owned"));
        // insertBook stores a book outside the library, while addBook stores it in the library.
        assertFalse(database.isInLibrary(1));
        assertTrue(database.isInLibrary(2));
        // getBook looks a book up by file id (20 here), whereas getBookById uses the book id.
        assertEquals("Owned", database.getBook(20).getTitle());

        Book sample = database.getBookById(1);
        sample.setFilePath("/books/10.jarirreader");
        database.updateBook(sample);
        assertEquals("/books/10.jarirreader", database.getBookById(1).getFilePath());

        // With null every book is listed, newest first: book 2, then book 1.
        try (BookRecordCursor cursor = database.queryBooks(null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(2, cursor.getBook().getId());
            assertTrue(cursor.moveToNext());
            assertEquals(1, cursor.getBook().getId());
            assertFalse(cursor.moveToNext());
        }
        // An unknown file id gives null.
        assertNull(database.getBook(99));
    }

    @Test
    public void marksKeepTheirFieldsAndDeletedOnesWaitForSync() {
        Database database = Database.getInstance(context);
        MarkRecord note = new MarkRecord(10, 5, 9, MarkRecord.TYPE_NOTE, "a note", 3, 0);
        database.insertMark(note);
        database.insertMark(11, 20, 24, MarkRecord.TYPE_HIGHLIGHT, "other book", 1);

        note.setDeleted(true);
        // The note marked deleted disappears from ReadingHistory but its row stays, flagged
        // deleted and not synced.
        database.updateMark(note);
        assertTrue(ReadingHistory.getInstance(context).getMarks(10).isEmpty());
        try (MarkRecordCursor cursor = database.getMarks()) {
            assertTrue(cursor.moveToFirst());
            MarkRecord stored = cursor.getMark();
            // In order: book id, from, to, type (0 for TYPE_NOTE), text, color index, deleted,
            // synced.
            assertEquals(Arrays.asList(10, 5, 9, 0, "a note", 3, true, false),
                    Arrays.asList(stored.getBookId(), stored.getFrom(), stored.getTo(), stored.getType(), stored.getText(),
                            stored.getColorIndex(), stored.isDeleted(), stored.isSynced()));
            // deleteMark removes the row itself, leaving only the other book's highlight, as the
            // count of 1 shows.
            database.deleteMark(stored);
        }
        try (MarkRecordCursor cursor = database.getMarks()) {
            assertEquals(1, cursor.getCount());
        }
        database.deleteAllMarks();
        try (MarkRecordCursor cursor = database.getMarks()) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void savingAStretchReplacesOnlyItsMarks() {
        ReadingHistory history = ReadingHistory.getInstance(context);
        MarkRecord first = new MarkRecord(10, 5, 9, MarkRecord.TYPE_HIGHLIGHT, "first", 0, 0);
        MarkRecord later = new MarkRecord(10, 500, 509, MarkRecord.TYPE_HIGHLIGHT, "later", 0, 0);
        // Arguments are book, from, to and marks: saving 0 to 100 drops "first" at 5 to 9 but
        // keeps "later" at 500 to 509.
        history.saveMarks(10, 0, 1000, Arrays.asList(first, later));
        MarkRecord replacement = new MarkRecord(10, 6, 8, MarkRecord.TYPE_HIGHLIGHT, "new", 1, 0);
        history.saveMarks(10, 0, 100, Collections.singletonList(replacement));

        List<MarkRecord> marks = history.getMarks(10);
        // "new" starting at 6 comes before "later" starting at 500.
        assertEquals(Arrays.asList("new", "later"), Arrays.asList(marks.get(0).getText(), marks.get(1).getText()));
    }

    @Test
    public void settingsAndSessionRules() throws Exception {
        WidgetPreferences widget = WidgetPreferences.getInstance(context);
        // A slot never set reads as empty: id -1 and a null cover.
        assertEquals(-1, widget.getThirdBookId());
        assertNull(widget.getThirdBookCover());

        AppSession session = AppSession.getInstance(context);
        // A guest has user id 0 and the guest welcome as display name.
        assertEquals(0, session.getUserId());
        assertTrue(session.isGuest());
        assertEquals(context.getString(com.jarir.reader.R.string.welcome_guest), session.getDisplayName(context));
        // The user id arrives as the JSON string "42" and is read back as the int 42.
        session.setLoginUser(new ResultLoginUser(new JSONObject("{\"user\":{\"id\":\"42\",\"email\":\"r@x.example\"},\"access_token\":\"t\"}")));
        assertEquals(42, session.getUserId());
        assertEquals("r@x.example", session.getDisplayName(context));
        // A login records a last-login time, and the balance starts at 0.
        assertTrue(AccountManager.getInstance(context).getLastLoginTime() > 0);
        assertEquals(0f, AccountManager.getInstance(context).getBalance().sar, 0f);
    }
}
