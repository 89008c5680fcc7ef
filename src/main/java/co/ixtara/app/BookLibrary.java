package co.ixtara.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The books of the local library: those saved to it or downloaded, newest first. */
public class BookLibrary {

    public static List<Book> loadBooks(Context context, boolean downloadedOnly) {
        List<Book> books = new ArrayList<>();
        try (BookRecordCursor cursor = Database.getInstance(context).queryBooks(null)) {
            while (cursor.moveToNext()) {
                Book book = cursor.getBook();
                if (book != null && (book.isDownloaded() || !downloadedOnly && book.inLibrary)) {
                    books.add(book);
                }
            }
        }
        return books;
    }
}
