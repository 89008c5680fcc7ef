package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUserBook;

/**
 * What the server knows of the user's books (their library): the position reached in each book
 * file, and the books bought since their local record was made. Such a book gets a pending unlock:
 * its page then shows the whole text, and clears the unlock once it has.
 */
public class ReadingProgressStore {

    private static ReadingProgressStore instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized ReadingProgressStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ReadingProgressStore(app);
        }
        return instance;
    }

    private ReadingProgressStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("reading_progress", Context.MODE_PRIVATE);
    }

    /** Fetches the user's library from the server in the background. */
    public void refresh() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            ApiResponse response = ApiClient.getInstance(context).getLibrary();
            if (response == null || response.getStatus().getCode() != 0) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (Result result : response.getResults()) {
                ResultUserBook userBook = (ResultUserBook) result;
                editor.putInt("position_" + userBook.bookfileId, userBook.position);
                Book book = Database.getInstance(context).getBookById(userBook.bookId);
                if (userBook.bookAccess == 1 && book != null && !book.purchased) {
                    editor.putBoolean("unlock_" + userBook.bookId, true);
                }
            }
            editor.apply();
        });
    }

    public boolean hasPendingUnlock(int bookId) {
        return preferences.getBoolean("unlock_" + bookId, false);
    }

    public void clearPendingUnlock(int bookId) {
        preferences.edit().remove("unlock_" + bookId).apply();
    }

    /** The part of the book reached (0 to 1) by the server's last position, or -1 when unknown. */
    public double getProgress(Book book) {
        int position = preferences.getInt("position_" + book.getFileId(), -1);
        return position < 0 || book.getMaxPosition() <= 0 ? -1 : Math.min(1, (double) position / book.getMaxPosition());
    }
}
