/*
 * Checks three IntentServices against StoreServer, each started through its own static start
 * method as the app starts it. Before each test the server is reset and a user is signed in.
 * runStarted finds the matching intent among the starts recorded by the shadow application and
 * runs it synchronously. Sync pushes reading progress, marks and uuids. Loading marks replaces
 * local marks with the server's. The dictionary download installs the dictionary and posts one
 * event.
 */
package co.ixtara.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import co.ixtara.app.ApiClient;
import co.ixtara.app.AppSession;
import co.ixtara.app.Book;
import co.ixtara.app.BookUuid;
import co.ixtara.app.Database;
import co.ixtara.app.DictionaryDownloadEvent;
import co.ixtara.app.DictionaryInstaller;
import co.ixtara.app.MarkRecord;
import co.ixtara.app.ReadingHistory;
import co.ixtara.app.UuidStore;
import co.ixtara.app.server.data.books.ResultMark;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.user.ResultLoginUser;

import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.StoreServer;

/** J10 sync, J11 loading the user's marks and J13 the dictionary, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Boolean> dictionaryResults = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void signIn() throws Exception {
        // Reset on each test so the library and marks from one test do not carry into the next.
        StoreServer.reset();
        // Signs in through ApiClient and keeps the returned user in AppSession.
        AppSession.getInstance(app).setLoginUser((ResultLoginUser) ApiClient.getInstance(app).login("sync@mail.example", "secret").getResults().get(0));
    }

    @After
    public void forgetFirebaseApp() {
        EventBus.getDefault().unregister(this);
        FirebaseApp.clearInstancesForTest();
    }

    @Subscribe
    public void onEvent(DictionaryDownloadEvent event) {
        // Only the dictionary test registers, so only its events are collected.
        dictionaryResults.add(event.success);
    }

    /** Runs the intent that the app's static start sent to the service. */
    <T extends IntentService> void runStarted(Class<T> service) {
        Intent intent;
        // Skips unrelated started services until one for the requested class appears.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    @Test
    public void syncSendsProgressMarksAndUuids() throws Exception {
        Database database = Database.getInstance(app);
        Book book = new Book();
        book.id = 1;
        book.fileId = 101;
        database.addBook(book);
        ApiClient.getInstance(app).addToLibrary(1);
        // Saves position 420 for book 1, which sync must send to the server's library entry.
        ReadingHistory.getInstance(app).saveProgress(1, 420, 10);
        MarkRecord kept = new MarkRecord(101, 5, 9, MarkRecord.TYPE_HIGHLIGHT, "kept", 1, 0);
        MarkRecord dropped = new MarkRecord(101, 50, 59, MarkRecord.TYPE_NOTE, "dropped", 0, 0);
        // Kept covers 5 to 9 and dropped covers 50 to 59, both saved over the range 0 to 100.
        ReadingHistory.getInstance(app).saveMarks(101, 0, 100, Arrays.asList(kept, dropped));
        // Saving an empty list over 40 to 100 removes dropped, which lies in that range, and
        // leaves kept.
        ReadingHistory.getInstance(app).saveMarks(101, 40, 100, new ArrayList<>());
        UuidStore.getInstance(app).addUuid(new BookUuid("0b8e5a1c-3f7d-4b6a-9c2e-5d4f3a2b1c0d", 1));

        // After this sync the book is synced, the server holds only "kept", the single local mark
        // is synced, and the uuid store is empty.
        SyncService.start(app);
        runStarted(SyncService.class);

        assertTrue(database.getBookById(1).isSynced());
        ResultUserBook onServer = (ResultUserBook) ApiClient.getInstance(app).getLibrary().getResults().get(0);
        assertEquals(420, onServer.position);
        List<String> serverMarks = new ArrayList<>();
        for (Object mark : ApiClient.getInstance(app).getMarks(0).getResults()) {
            serverMarks.add(((ResultMark) mark).displayText);
        }
        assertEquals(Arrays.asList("kept"), serverMarks);
        try (co.ixtara.app.MarkRecordCursor cursor = database.getMarks()) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertTrue(cursor.getMark().isSynced());
        }
        assertEquals(0, UuidStore.getInstance(app).getUuids().length);
    }

    @Test
    public void signedInUserGetsTheServersMarks() {
        // One mark exists on the server for file 102, and a different one exists only locally.
        ApiClient.getInstance(app).saveMark(new MarkRecord(102, 7, 12, MarkRecord.TYPE_NOTE, "from server", 2, 0));
        Database.getInstance(app).insertMark(102, 1, 3, MarkRecord.TYPE_HIGHLIGHT, "local", 0);

        LoadNotesAndMarksService.start(app);
        runStarted(LoadNotesAndMarksService.class);

        List<MarkRecord> marks = ReadingHistory.getInstance(app).getMarks(102);
        // Only the server's mark remains, with its from, to, text and colour index, so the local
        // mark was replaced and not merged.
        assertEquals(1, marks.size());
        assertEquals(Arrays.asList(7, 12, "from server", 2), Arrays.asList(marks.get(0).getFrom(), marks.get(0).getTo(), marks.get(0).getText(), marks.get(0).getColorIndex()));
    }

    @Test
    public void dictionaryInstallsAndReportsSuccessOnce() {
        // Registered here because only this test checks DictionaryDownloadEvent.
        EventBus.getDefault().register(this);
        DictionaryDownloadService.startDownload(app);
        runStarted(DictionaryDownloadService.class);

        // Exactly one event is posted, and it reports success.
        assertEquals(Arrays.asList(true), dictionaryResults);
        assertEquals("منارة", DictionaryInstaller.getInstance(app).lookup("lighthouse"));
    }
}
