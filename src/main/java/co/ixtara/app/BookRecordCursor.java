package co.ixtara.app;

import android.database.Cursor;
import android.database.CursorWrapper;

/** Rows of the books table, each read back as its Book record. */
public class BookRecordCursor extends CursorWrapper {

    public BookRecordCursor(Cursor cursor) {
        super(cursor);
    }

    public Book getBook() {
        return Database.deserialize(getBlob(getColumnIndexOrThrow("data")));
    }
}
