/*
 * Keeps the library in SQLite through one shared helper. The books table holds each Book as
 * Java-serialized bytes beside its id, file id and time added. The marks table holds one row per
 * mark with synced and deleted flags. Books are read back through BookRecordCursor, which
 * deserializes the data column, and marks through MarkRecordCursor. Inserting a book replaces any
 * row with the same id and resets its added time, so re-adding moves it to the top of the
 * newest-first order.
 */
package co.ixtara.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The local library: one row per book (the Book record itself, keyed by its store id and file id)
 * and one row per highlight, note or bookmark. Deleted marks stay flagged until SyncService has
 * told the server.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * The one shared helper, rebuilt only when it is asked for with a different application
     * context.
     */
    private static Database instance;
    private final Context context;

    public static synchronized Database getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new Database(app);
        }
        return instance;
    }

    private Database(Context context) {
        super(context, "library.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so there is at most one row per book; file_id is not unique.
        db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, file_id INTEGER, added INTEGER, data BLOB)");
        // AUTOINCREMENT never reuses the ids of deleted rows, so a stored mark id keeps pointing
        // at one mark. synced and deleted start at 0.
        db.execSQL("CREATE TABLE marks (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, start INTEGER, end INTEGER,"
                + " type INTEGER, text TEXT, color INTEGER, synced INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All books, or those the selection picks, newest first. */
    public BookRecordCursor queryBooks(String selection) {
        return queryBooks(selection, null);
    }

    private BookRecordCursor queryBooks(String selection, String[] args) {
        // Null columns fetch every column, which includes data for getBook. The caller must close
        // the cursor.
        return new BookRecordCursor(getReadableDatabase().query("books", null, selection, args, null, null, "added DESC"));
    }

    public Book getBookById(int id) {
        return findBook("id = ?", id);
    }

    /** The book whose file has this id. */
    public Book getBook(int fileId) {
        return findBook("file_id = ?", fileId);
    }

    /**
     * Takes the first match only. If two books share a file_id, the more recently added one is
     * returned, because of the added DESC order. It returns null when no row matches or the data
     * cannot be deserialized.
     */
    private Book findBook(String selection, int value) {
        try (BookRecordCursor cursor = queryBooks(selection, new String[]{String.valueOf(value)})) {
            return cursor.moveToFirst() ? cursor.getBook() : null;
        }
    }

    /**
     * A row can exist for a book that is not in the library, because insertBook stores whatever
     * inLibrary value the book already has.
     */
    public boolean isInLibrary(int id) {
        Book book = getBookById(id);
        return book != null && book.inLibrary;
    }

    /** Adds the book to the library, replacing an earlier record of it. */
    public void addBook(Book book) {
        // The flag is set before insertBook serializes the book, so the stored blob carries it.
        book.inLibrary = true;
        insertBook(book);
    }

    /** Stores a book that is not in the library yet, such as a download or a sample being read. */
    public void insertBook(Book book) {
        ContentValues values = bookValues(book);
        values.put("added", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the row with the same id and inserts this one, so storing the
        // same book again is allowed.
        getWritableDatabase().insertWithOnConflict("books", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Unlike insertBook, this keeps the added time, because bookValues carries no added column.
     * When no row has this id, nothing is written.
     */
    public void updateBook(Book book) {
        getWritableDatabase().update("books", bookValues(book), "id = ?", new String[]{String.valueOf(book.getId())});
    }

    private static ContentValues bookValues(Book book) {
        ContentValues values = new ContentValues();
        values.put("id", book.getId());
        values.put("file_id", book.getFileId());
        values.put("data", serialize(book));
        return values;
    }

    /**
     * Book, and every object it refers to, must be Serializable. Otherwise writeObject throws, and
     * the error is rethrown as IllegalStateException.
     */
    static byte[] serialize(Book book) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(book);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns null for unreadable bytes or a class that no longer matches the stored form, so
     * callers see that book as missing.
     */
    static Book deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Book) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /** Every mark of every book, deleted ones included. */
    public MarkRecordCursor getMarks() {
        // Rows for all books are ordered by start offset alone, not grouped by book.
        return new MarkRecordCursor(getReadableDatabase().query("marks", null, null, null, null, null, "start"));
    }

    /** The marks of one book file that are not deleted. */
    public MarkRecordCursor getMarks(int bookId) {
        return new MarkRecordCursor(getReadableDatabase().query("marks", null, "book_id = ? AND deleted = 0",
                new String[]{String.valueOf(bookId)}, null, null, "start"));
    }

    public void insertMark(int bookId, int start, int end, int type, String text, int color) {
        insertMark(new MarkRecord(bookId, start, end, type, text, color, 0));
    }

    public void insertMark(MarkRecord mark) {
        // Stores the new row id back into the mark, because updateMark and deleteMark match rows
        // on _id. insert returns -1 on failure, and that becomes the id.
        mark.id = getWritableDatabase().insert("marks", null, markValues(mark));
    }

    public void updateMark(MarkRecord mark) {
        getWritableDatabase().update("marks", markValues(mark), "_id = ?", new String[]{String.valueOf(mark.id)});
    }

    /**
     * Removes the row outright, unlike setting the deleted flag through updateMark.
     */
    public void deleteMark(MarkRecord mark) {
        getWritableDatabase().delete("marks", "_id = ?", new String[]{String.valueOf(mark.id)});
    }

    public void deleteAllMarks() {
        getWritableDatabase().delete("marks", null, null);
    }

    private static ContentValues markValues(MarkRecord mark) {
        ContentValues values = new ContentValues();
        values.put("book_id", mark.getBookId());
        values.put("start", mark.getFrom());
        values.put("end", mark.getTo());
        values.put("type", mark.getType());
        values.put("text", mark.getText());
        values.put("color", mark.getColorIndex());
        // Booleans are stored as 1 or 0, matching the deleted = 0 filter in getMarks(int).
        values.put("synced", mark.isSynced() ? 1 : 0);
        values.put("deleted", mark.isDeleted() ? 1 : 0);
        return values;
    }
}
