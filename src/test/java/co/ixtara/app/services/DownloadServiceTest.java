/*
 * Checks that DownloadService fetches store books from StoreServer into the library. Each download
 * inserts the book's local record, starts the service through its static starter, and runs the
 * captured start intent on a Robolectric IntentService. Results are observed through EventBus
 * progress and finished events and through the success flag of the result broadcast, and waitFor
 * polls for them. The stop test blocks the progress subscriber with latches, holding book 4 and
 * book 1 at chosen points. That lets book 4 be stopped while book 1 is still downloading, and book
 * 1 is then shown to finish on its own.
 */
package co.ixtara.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.ixtara.app.ApiClient;
import co.ixtara.app.Book;
import co.ixtara.app.Database;
import co.ixtara.app.DownloadFinishedEvent;
import co.ixtara.app.DownloadProgressEvent;
import co.ixtara.app.MainActivity;
import co.ixtara.app.UuidStore;
import co.ixtara.app.server.data.store.ResultBook;

import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.StoreServer;

/** J12: a store book downloads from the stand-in into the library, and a stopped download stops alone. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because events and broadcasts may be added from threads other than the
     * test's.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    final List<Boolean> results = new CopyOnWriteArrayList<>();
    /** Held open while the test stops this book's download, from its first progress report. */
    volatile int holdBook = -1;
    /**
     * held opens once book 4 is paused, and stopped lets its download go on after the stop.
     */
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch stopped = new CountDownLatch(1);
    /** The other book, held mid-copy while the first is stopped, until released. */
    volatile int holdOther = -1;
    final CountDownLatch otherHeld = new CountDownLatch(1);
    final CountDownLatch otherReleased = new CountDownLatch(1);

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void listen() {
        // Resets shared static state: a new HTTP client is built, no book from an earlier test
        // counts as active, and no sticky event is replayed on register.
        DownloadService.httpClient = null;
        DownloadService.activeBookIds.clear();
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        // Records each result broadcast's success flag in arrival order.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra(DownloadService.EXTRA_RESULT_SUCCESS, false));
            }
        }, new android.content.IntentFilter(DownloadService.BROADCAST_DOWNLOAD_RESULT));
    }

    @After
    public void forgetFirebaseApp() {
        EventBus.getDefault().unregister(this);
        FirebaseApp.clearInstancesForTest();
    }

    @Subscribe
    public void onEvent(DownloadProgressEvent event) throws InterruptedException {
        events.add(event);
        // The hold waits for the book's notification so the test can read its actions. holdBook is
        // reset so only the first matching event blocks, and the wait is capped at 10 s.
        if (event.bookId == holdBook && notifications().getNotification(holdBook) != null) {
            holdBook = -1;
            held.countDown();
            stopped.await(10, TimeUnit.SECONDS);
        } else if (event.bookId == holdOther) {
            holdOther = -1;
            otherHeld.countDown();
            otherReleased.await(10, TimeUnit.SECONDS);
        }
    }

    @Subscribe
    public void onEvent(DownloadFinishedEvent event) {
        events.add(event);
    }

    org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The store's download: the book's local record, then the service started with its request. */
    ResultBook download(ResultBook book) {
        // The local record must exist before the service starts, since the service updates that
        // record.
        Database.getInstance(app).insertBook(new Book(book));
        DownloadService.startDownloadService(app, new DownloadRequest(book));
        runStarted();
        return book;
    }

    void runStarted() {
        // Skips other started services until the DownloadService intent is found.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(DownloadService.class.getName()));
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 200 × 25 ms, about 5 s, idling the main looper each time so
        // main-thread deliveries such as the broadcast can run, then asserts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    ResultBook storeBook(int id) {
        // Fetches the book's store record from the server through ApiClient.
        return (ResultBook) ApiClient.getInstance(app).fetchBook(id).getResults().get(0);
    }

    @Test
    public void aStoreBookDownloadsIntoTheLibrary() throws Exception {
        ResultBook book = download(storeBook(1));
        waitFor(() -> results.size() == 1);

        assertEquals(true, results.get(0));
        Book stored = Database.getInstance(app).getBookById(1);
        // The file is saved under files/books and named by bookfile id 101.
        assertEquals(new File(app.getFilesDir(), "books/101.jarirreader").getPath(), stored.getFilePath());
        assertTrue(new File(stored.getFilePath()).length() > 0);
        assertTrue(events.get(0) instanceof DownloadProgressEvent);
        assertTrue(events.get(events.size() - 1) instanceof DownloadFinishedEvent);
        // A successful download records one uuid in UuidStore.
        assertEquals(1, UuidStore.getInstance(app).getUuids().length);
        Notification done = notifications().getNotification(book.bookId);
        // The book's notification, posted under its book id, ends with the success text.
        assertEquals(app.getString(com.jarir.reader.R.string.toast_download_success), shadowOf(done).getContentText());
    }

    @Test
    public void stoppingOneOfTwoDownloadsStopsThatOneAlone() throws Exception {
        // Set before starting, so the first progress event for book 4 blocks.
        holdBook = 4;
        download(storeBook(4));
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // Set only after book 4 is held, so book 1 blocks on its own first progress event.
        holdOther = 1;
        download(storeBook(1));
        assertTrue(otherHeld.await(10, TimeUnit.SECONDS));
        // The notification opens the book's store screen over the start screen, and its pause
        // action stops the book through the service's stop intent
        Notification progress = notifications().getNotification(4);
        Intent[] screens = shadowOf(progress.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), screens[0].getComponent().getClassName());
        assertEquals(4, screens[1].getIntExtra("book_id", 0));
        progress.actions[0].actionIntent.send();
        runStarted();
        runStarted();
        // The other book, mid-copy while this one stopped, still completes
        otherReleased.countDown();
        waitFor(() -> results.size() == 1);
        stopped.countDown();
        waitFor(() -> results.size() == 2);

        assertEquals(true, results.get(0));
        assertEquals(false, results.get(1));
        assertNull(notifications().getNotification(4));
        assertFalse(DownloadService.isBookActive(4));
        // The stopped book's record keeps no file path, and its notification is removed.
        assertNull(Database.getInstance(app).getBookById(4).getFilePath());
    }

    @Test
    public void aMissingFileFails() throws Exception {
        // A store record whose file the server cannot supply.
        download(new ResultBook(new JSONObject("{\"book_id\":9,\"bookfile_id\":909,\"title\":\"Gone\",\"book_file_url\":\"https://cdn.example/books/909.epub\"}")));
        waitFor(() -> results.size() == 1);

        assertEquals(false, results.get(0));
        assertFalse(DownloadService.isBookActive(9));
        assertFalse(Database.getInstance(app).getBookById(9).isDownloaded());
        // The failure comes before any progress is reported, so no event is posted at all.
        assertTrue(events.isEmpty());
    }
}
