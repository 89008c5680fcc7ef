package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Where reading leaves its traces: when a book was last opened, the position reached (kept on the
 * Book record until SyncService sends it) and the marks of a stretch of a book.
 */
public class ReadingHistory {

    private static ReadingHistory instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized ReadingHistory getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ReadingHistory(app);
        }
        return instance;
    }

    private ReadingHistory(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public void updateTimestamp(int bookId, long epochSeconds) {
        preferences.edit().putLong("opened_" + bookId, epochSeconds).apply();
    }

    /** Epoch seconds of the last opening, 0 if never opened. */
    public long getTimestamp(int bookId) {
        return preferences.getLong("opened_" + bookId, 0);
    }

    /** Stores the position reached in the book and the part of it read (0 to 100), and leaves them for the next sync. */
    public void saveProgress(int bookId, int position, double readPercent) {
        Database database = Database.getInstance(context);
        Book book = database.getBookById(bookId);
        if (book == null) {
            return;
        }
        book.setPosition(position);
        book.lastLocation = position;
        book.readPercent = readPercent;
        book.setSynced(false);
        database.updateBook(book);
    }

    /** The marks of a book file that are not deleted, in order. */
    public List<MarkRecord> getMarks(int bookId) {
        List<MarkRecord> marks = new ArrayList<>();
        try (MarkRecordCursor cursor = Database.getInstance(context).getMarks(bookId)) {
            while (cursor.moveToNext()) {
                marks.add(cursor.getMark());
            }
        }
        return marks;
    }

    /**
     * Makes the given records the marks that start between start and end: stored ones are updated,
     * new ones inserted, and the others there are flagged deleted for the next sync.
     */
    public void saveMarks(int bookId, int start, int end, List<MarkRecord> marks) {
        Database database = Database.getInstance(context);
        Set<Long> kept = new HashSet<>();
        for (MarkRecord mark : marks) {
            kept.add(mark.id);
        }
        for (MarkRecord old : getMarks(bookId)) {
            if (old.getFrom() >= start && old.getFrom() <= end && !kept.contains(old.id)) {
                old.setDeleted(true);
                old.setSynced(false);
                database.updateMark(old);
            }
        }
        for (MarkRecord mark : marks) {
            mark.setSynced(false);
            if (mark.id == 0) {
                database.insertMark(mark);
            } else {
                database.updateMark(mark);
            }
        }
    }
}
