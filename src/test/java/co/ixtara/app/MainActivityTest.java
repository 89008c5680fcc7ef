/*
 * Drives MainActivity: the library list and its empty view, the order of listed books, opening a
 * book in ReaderActivity or an audio-format book in AudioPlayerActivity, the screen each options
 * menu item starts, and the store opened for a book id returned by the QR scanner. Books are
 * stored through Database with the LocalStorageTest helpers, and the activity is paused and
 * resumed so it reloads the list. Firebase instances are cleared after each test.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

/** J0: the start screen lists the local library, opens a book in the reader (an audiobook in the player) and every other screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void listsTheLibraryAndOpensABook() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.library_list);
        // With no book stored, the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.library_empty).getVisibility());

        Database database = Database.getInstance(activity);
        Book downloaded = LocalStorageTest.book(1, 101, "Downloaded");
        // Only this book gets a file, made by downloadedFile.
        downloaded.setFilePath(LocalStorageTest.downloadedFile("101.jarirreader"));
        database.insertBook(downloaded);
        database.insertBook(LocalStorageTest.book(2, 102, "Only looked at"));
        Thread.sleep(5);   // the library lists by the time added, in milliseconds
        database.addBook(LocalStorageTest.book(3, 103, "Saved"));
        // Pausing and resuming makes the activity read the library again from the database.
        controller.pause().resume();

        assertEquals(View.GONE, activity.findViewById(R.id.library_empty).getVisibility());
        // Saved, added last, comes first and Downloaded second.
        assertEquals(Arrays.asList("Saved", "Downloaded"), Arrays.asList(activity.books.get(0).getTitle(), activity.books.get(1).getTitle()));
        // Clicking position 1 opens Downloaded in ReaderActivity, with the Book passed as the
        // serializable "book" extra.
        shadowOf(list).performItemClick(1);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, ((Book) reader.getSerializableExtra("book")).getId());
    }

    @Test
    public void anAudiobookOpensInThePlayer() throws Exception {
        Book audiobook = LocalStorageTest.book(4, 104, "Night Train");
        // The "audio" format sends the book to AudioPlayerActivity instead of the reader.
        audiobook.format = "audio";
        audiobook.setFilePath(LocalStorageTest.downloadedFile("104.jarirreader"));
        Database.getInstance(RuntimeEnvironment.getApplication()).insertBook(audiobook);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf((ListView) activity.findViewById(R.id.library_list)).performItemClick(0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(4, ((Book) player.getSerializableExtra("book")).getId());
    }

    @Test
    public void theMenuOpensEveryScreenAndAScannedBookOpensInTheStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // screens and items are parallel: item i must start screen i. The store and categories
        // items both open NativeStoreActivity and differ only in extra_type.
        List<Class<? extends Activity>> screens = Arrays.asList(NativeStoreActivity.class, NativeStoreActivity.class,
                SearchResultsActivity.class, SettingsActivity.class, UserTransactionsActivity.class, QrReaderActivity.class, AccountActivity.class);
        int[] items = {R.id.menu_store, R.id.menu_categories, R.id.menu_search, R.id.menu_settings, R.id.menu_transactions, R.id.menu_scan, R.id.menu_account};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            if (i < 2) {
                // For the two store items extra_type equals the index: 0 for the store, 1 for
                // categories.
                assertEquals(i, started.getIntExtra("extra_type", -1));
            }
        }

        // The scanner's RESULT_OK with book_id 3 makes the activity open NativeStoreActivity for
        // book 3.
        shadowOf(activity).receiveResult(new Intent(activity, QrReaderActivity.class), Activity.RESULT_OK, new Intent().putExtra("book_id", 3));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, store.getIntExtra("book_id", 0));
        assertEquals(NativeStoreActivity.class.getName(), store.getComponent().getClassName());
    }
}
