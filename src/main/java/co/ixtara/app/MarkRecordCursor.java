/*
 * Wraps a cursor over the marks table, and getMark reads the current row into a MarkRecord, with
 * _id as its id and any non-zero synced or deleted value as true.
 */
package co.ixtara.app;

import android.database.Cursor;
import android.database.CursorWrapper;

/** Rows of the marks table, each read as a MarkRecord that keeps its row id. */
public class MarkRecordCursor extends CursorWrapper {

    public MarkRecordCursor(Cursor cursor) {
        super(cursor);
    }

    public MarkRecord getMark() {
        // getColumnIndexOrThrow throws if the query did not select one of these columns.
        MarkRecord mark = new MarkRecord(getInt(getColumnIndexOrThrow("book_id")), getInt(getColumnIndexOrThrow("start")),
                getInt(getColumnIndexOrThrow("end")), getInt(getColumnIndexOrThrow("type")), getString(getColumnIndexOrThrow("text")),
                getInt(getColumnIndexOrThrow("color")), getLong(getColumnIndexOrThrow("_id")));
        mark.setSynced(getInt(getColumnIndexOrThrow("synced")) != 0);
        mark.setDeleted(getInt(getColumnIndexOrThrow("deleted")) != 0);
        return mark;
    }
}
