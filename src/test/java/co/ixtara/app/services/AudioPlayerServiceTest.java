/*
 * Drives the audiobook service on a two-chapter book that setUp writes as a zip holding info.json
 * and two tracks. Each track's text is its own length in ms, and the media info provider reads
 * that text back when a player opens the extracted file. Chapters are listed in the file with
 * "Two" (start 60) first, but the tests expect "One" (0 to 60 s) at index 0 and "Two" (60 to 105
 * s) at index 1, so the service orders chapters by start. Tests call the service directly, send it
 * notification PendingIntents as start commands, and bind the store and player activities to this
 * same instance. Every PlaybackStateEvent is captured into state.
 */
package co.ixtara.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.ixtara.app.AppSession;
import co.ixtara.app.AudioFileUtils;
import co.ixtara.app.AudioInfo;
import co.ixtara.app.AudioPlayerActivity;
import co.ixtara.app.Book;
import co.ixtara.app.Database;
import co.ixtara.app.MarkRecord;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.PlaybackStateEvent;
import co.ixtara.app.ReadingHistory;

import com.jarir.reader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The audiobook player on a two-chapter book the test builds (BRIEF format). ShadowMediaPlayer plays
 * the extracted tracks; each track file holds its own length in ms, which the media info reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per test; tearDown destroys the service it created.
     */
    private final ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class);
    private AudioPlayerService service;
    private Book book;
    /**
     * Holds the last PlaybackStateEvent received; it stays null until the service posts one.
     */
    private PlaybackStateEvent state;

    @Subscribe
    public void onEvent(PlaybackStateEvent event) {
        state = event;
    }

    @Before
    public void setUp() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Tracks are matched by comparing each audiobook_ file in the temp directory with the
            // requested data source, so the service must extract tracks under that prefix there.
            for (File track : new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("audiobook_"))) {
                if (DataSource.toDataSource(app, Uri.fromFile(track)).equals(source)) {
                    try {
                        // The file's text is the duration: "60000" gives chapter One 60,000 ms.
                        return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(new String(Files.readAllBytes(track.toPath()))), 0);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // Any other source gets no media info.
            return null;
        });
        // The file is named after fileId 70.
        File file = new File(app.getFilesDir(), "70.jarirreader");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "info.json", "{\"title\":\"Two Tales\",\"total_seconds\":105,\"chapters\":["
                    + "{\"title\":\"Two\",\"start\":60,\"duration\":45},{\"title\":\"One\",\"start\":0,\"duration\":60}]}");
            put(zip, "1.wav", "60000");
            put(zip, "2.wav", "45000");
        }
        book = new Book();
        book.id = 7;
        book.fileId = 70;
        book.format = "audio";
        book.title = "Two Tales";
        book.setFilePath(file.getPath());
        AudioInfo info = AudioFileUtils.readAudioInfo(file.getPath());   // as DownloadService records it
        // Total duration and track count are taken from the zip the same way a real download
        // stores them.
        book.setDuration(info.duration);
        book.setTrackCount(info.trackCount);
        // Inserted so savedPosition can read back the position the service writes for book id 7.
        Database.getInstance(app).insertBook(book);
        EventBus.getDefault().register(this);
        // Only onCreate runs here; no start command arrives, so the service has no book until
        // playBook.
        service = controller.create().get();
        shadowOf(app).clearStartedServices();   // App's binding of the ambient service is one
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    @After
    public void forgetFirebaseApp() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void play() {
        service.playBook(book);
        // idleFor(0) runs the tasks due now without moving the clock, which lets the player
        // prepare and start.
        idleFor(0);
        assertTrue(service.isPlaying());
    }

    /** What the progress timer does every second (seeks complete on the looper first). */
    private void tick() {
        idleFor(0);
        // updateProgress writes the current position to the database, which savedPosition then
        // reads.
        service.updateProgress();
        service.postPlaybackState();
    }

    private void assertChapter(int index, String title, int durationSeconds) {
        // The state is posted first so the assertions read the current chapter and not an older
        // event.
        service.postPlaybackState();
        assertEquals(index, state.chapterIndex);
        assertEquals(title, state.chapterTitle);
        assertEquals(2, state.chapterCount);
        assertEquals(durationSeconds, service.getDurationSeconds());
    }

    private int savedPosition() {
        // The position is stored in whole seconds from the start of the book, not of the chapter.
        return Database.getInstance(app).getBookById(7).getPosition();
    }

    @Test
    public void playsChapterByChapterAndSeeksJumpsAndChangesSpeed() {
        play();
        assertChapter(0, "One", 60);
        // Sixty-one seconds is one past the end of chapter One, so the completion moves on and the
        // saved position becomes 60, the start of "Two".
        idleFor(61);   // chapter 1 ends and chapter 2 follows
        assertTrue(service.isPlaying());
        assertChapter(1, "Two", 45);
        assertEquals(60, savedPosition());

        // 10 is a book second inside chapter One, so the service loads chapter 0 again.
        service.jumpTo(10);
        idleFor(0);
        assertChapter(0, "One", 60);
        // From 10 s plus 30 s gives 40 s, which is both the chapter progress and the saved book
        // position.
        service.seekForward(30 * 1000);
        tick();
        assertEquals(40, state.chapterProgress);
        assertEquals(40, savedPosition());
        // 40 minus 90 would be -50 s, so it is clamped to 0.
        service.seekBackward(90 * 1000);   // clamped to its start
        tick();
        assertEquals(0, state.chapterProgress);
        service.seekToSecond(20);
        tick();
        assertEquals(20, state.chapterProgress);

        // After moving on, state.bookPosition and the saved position are both 60, the start of
        // "Two".
        service.playNextChapter();
        idleFor(0);
        assertChapter(1, "Two", 45);
        assertEquals(60, savedPosition());
        assertEquals(60, state.bookPosition);
        // Book second 75 lies in chapter Two at 75 - 60 = 15 s.
        service.jumpTo(75);   // the chapter already loaded: a seek
        tick();
        assertEquals(15, state.chapterProgress);

        // The argument picks an entry in the service's speed list rather than giving a rate: 3
        // gives 1.5x and an out-of-range 5 falls back to 1x.
        service.setPlaybackSpeed(3);
        assertEquals(1.5f, state.speed, 0);
        service.setPlaybackSpeed(5);   // past the end: normal speed
        assertEquals(1f, state.speed, 0);
        // 15 s plus 90 s would be 105 s, past the 45 s chapter. It is clamped to the end, and
        // since this is the last chapter playback stops while the index stays 1.
        service.seekForward(90 * 1000);   // clamped to the end: the last chapter ends there
        tick();
        assertFalse(service.isPlaying());
        assertEquals(1, state.chapterIndex);
    }

    @Test
    public void twoQuickChapterChangesLeaveOnePlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the service creates is recorded, so the test can count the ones not
        // yet released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        play();
        service.playNextChapter();
        service.playPreviousChapter();   // before the next chapter's player exists
        idleFor(0);
        assertChapter(0, "One", 60);
        // Only one player is left outside the END state, so the player made for the abandoned
        // chapter change was released.
        assertEquals(1, players.stream().filter(player -> shadowOf(player).getState() != ShadowMediaPlayer.State.END).count());
    }

    @Test
    public void sleepTimerStopsAndIsCancelledInBothModes() {
        play();
        // Zero with true sets the end-of-chapter mode, which the state reports as -1.
        service.setSleepTimer(0, true);
        service.postPlaybackState();
        assertEquals(-1, state.sleep);
        service.cancelSleepTimer();
        service.postPlaybackState();
        // After cancelling, the state reports -2, and chapter One's end then goes straight on to
        // chapter Two.
        assertEquals(-2, state.sleep);
        idleFor(61);
        assertTrue(service.isPlaying());
        assertChapter(1, "Two", 45);

        service.jumpTo(0);
        idleFor(0);
        service.setSleepTimer(0, true);
        idleFor(61);   // stops at the end of chapter 1 instead of going on
        assertFalse(service.isPlaying());
        assertChapter(0, "One", 60);
        // When the end-of-chapter timer fires, state.sleep is 0.
        assertEquals(0, state.sleep);

        service.jumpTo(10);
        idleFor(0);
        // Timed mode counts in ms, and a positive state.sleep is the time left.
        service.setSleepTimer(5000, false);
        service.setSleepTimer(20000, false);   // replaces the 5 s timer
        idleFor(6);
        assertTrue(service.isPlaying());
        service.postPlaybackState();
        assertTrue(state.sleep > 0 && state.sleep <= 20000);
        service.cancelSleepTimer();
        idleFor(20);
        // Twenty seconds after the cancel playback is still running, so the pending stop was
        // removed.
        assertTrue(service.isPlaying());
        service.setSleepTimer(2000, false);
        idleFor(3);
        // A 2,000 ms timer has stopped playback within 3 s of looper time.
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationActionsWorkIncludingCloseAndTheBookmarkIsSaved() throws Exception {
        play();
        // The mark is stored under book id 7, and its start is the book's current position.
        service.saveHistoryEntry("a good line");
        List<MarkRecord> marks = ReadingHistory.getInstance(app).getMarks(7);
        assertEquals(1, marks.size());
        assertEquals("a good line", marks.get(0).getText());
        assertEquals(book.getPosition(), marks.get(0).getFrom());

        // The player notification is posted under id 564.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(564);
        assertEquals("Two Tales", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent opens a back stack: MainActivity first, then AudioPlayerActivity
        // carrying the serialized book.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals("co.ixtara.app.MainActivity", stack[0].getComponent().getClassName());
        assertEquals(AudioPlayerActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals(7, ((Book) stack[1].getSerializableExtra("book")).getId());

        deliver(notification.actions[4].actionIntent);   // next chapter
        idleFor(0);
        assertChapter(1, "Two", 45);
        deliver(notification.actions[2].actionIntent);   // pause
        assertFalse(service.isPlaying());

        // Closing releases the player, drops the book and cancels the notification.
        closeFromTheNotification();
        assertNull(service.player);
        assertNull(service.book);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(564));
    }

    @Test
    public void notificationButtonsDoNothingInAServiceStartedWithNoBook() {
        // Each notification action, sent to a service that never got a book, must leave it without
        // a player and without failing.
        for (String action : new String[]{"action_play", "action_pause", "action_next", "action_previous", "action_bwd_30", "action_fwd_30"}) {
            controller.withIntent(new Intent(app, AudioPlayerService.class).setAction(action)).startCommand(0, 1);
        }
        assertNull(service.player);
    }

    private void closeFromTheNotification() throws PendingIntent.CanceledException {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, with request
        // code 1 and action_close, so assertNotNull proves the service built its close action.
        PendingIntent close = PendingIntent.getService(app, 1,
                new Intent(app, AudioPlayerService.class).setAction("action_close"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(close);
        deliver(close);
    }

    /** What Android does with a service PendingIntent: start the service with its intent. */
    private void deliver(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        // send only records the start on the shadow application; the test then runs that intent
        // through its own controller.
        pendingIntent.send();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    @Test
    public void aClosedPlayerStaysClosedOnAStoreScreenAndPlayResumesWhereItStopped() throws Exception {
        Intent intent = new Intent(app, AudioPlayerService.class);
        // Binding requests for this intent resolve to this service's binder, so the activities
        // below drive the same instance the test checks.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        Intent home = new Intent(app, NativeStoreActivity.class).putExtra("extra_type", 0);
        NativeStoreActivity store = Robolectric.buildActivity(NativeStoreActivity.class, home).setup().get();
        store.showAudioPlayer(book);   // the book screen's Listen
        idleFor(0);
        // Thirty seconds forward from 0 gives position 30, which tick saves.
        store.findViewById(R.id.audio_fwd_30).performClick();
        tick();
        shadowOf(app).clearStartedServices();   // the panel's own start
        closeFromTheNotification();

        // A fresh store screen after the close must not restart playback.
        store = Robolectric.buildActivity(NativeStoreActivity.class, home).setup().get();
        idleFor(0);
        assertFalse(service.isPlaying());
        assertEquals(30, savedPosition());
        // Play resumes from the saved 30 s and not from the start of the book.
        store.findViewById(R.id.audio_play_pause).performClick();
        tick();
        assertTrue(service.isPlaying());
        assertEquals(30, state.bookPosition);
        assertEquals(30, savedPosition());
    }

    @Test
    public void theStorePanelHoldsOnePlayerAcrossResumes() {
        Intent intent = new Intent(app, AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        // The store screen shows its player panel for the session's current book.
        AppSession.getInstance(app).setCurrentBook(book);
        ActivityController<NativeStoreActivity> store = Robolectric.buildActivity(NativeStoreActivity.class,
                new Intent(app, NativeStoreActivity.class).putExtra("extra_type", 0)).setup();
        store.pause().resume();
        idleFor(0);
        // After a pause and resume the panel container still holds exactly one view, so resuming
        // does not add a second panel.
        assertEquals(1, ((ViewGroup) store.get().findViewById(R.id.audio_player_fragment)).getChildCount());
    }

    @Test
    public void destroyStopsTheProgressTicksAndTheSleepTimerAndClosesTheBook() throws InterruptedException {
        play();
        // The zip is kept in a local variable because the service may drop its own reference when
        // destroyed.
        ZipFile zip = service.zipFile;
        service.setSleepTimer(60 * 1000, false);
        controller.destroy();
        assertFalse(service.handler.hasCallbacks(service.sleepRunnable));
        // A closed ZipFile throws IllegalStateException from entries.
        assertThrows(IllegalStateException.class, zip::entries);   // closed
        // state is cleared so any tick that still runs after destroy would show up as a new event.
        state = null;
        Thread.sleep(1600);   // the progress timer ticks on its own thread every second
        // Idling after the real-time wait delivers anything a surviving timer posted, so a null
        // state shows the ticks stopped.
        idleFor(1);
        assertNull(state);
    }

    @Test
    public void playerScreenPlaysTheBookAndDrivesTheService() {
        Intent intent = new Intent(app, AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                AudioPlayerActivity.createIntent(app, book)).setup().get();
        idleFor(0);
        assertTrue(service.isPlaying());
        // The player screen also starts the service, not only binds to it.
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Two Tales", ((TextView) activity.findViewById(R.id.audio_book_title)).getText().toString());
        assertEquals("One", ((TextView) activity.findViewById(R.id.audio_chapter_title)).getText().toString());
        // While playing, the toggle's description reads "Pause"; after it is clicked it reads
        // "Play".
        assertEquals("Pause", activity.findViewById(R.id.audio_play_pause).getContentDescription());

        activity.findViewById(R.id.audio_next_chapter).performClick();
        idleFor(0);
        assertEquals("Two", ((TextView) activity.findViewById(R.id.audio_chapter_title)).getText().toString());
        activity.findViewById(R.id.audio_speed).performClick();
        // One click from the default speed shows 0.5x.
        assertEquals("0.5x", ((TextView) activity.findViewById(R.id.audio_speed)).getText().toString());
        activity.findViewById(R.id.audio_fwd_30).performClick();
        tick();
        // Thirty seconds into the 45 s chapter Two.
        assertEquals("0:30 / 0:45", ((TextView) activity.findViewById(R.id.audio_time)).getText().toString());
        activity.findViewById(R.id.audio_bookmark).performClick();
        List<MarkRecord> marks = ReadingHistory.getInstance(app).getMarks(7);
        // The bookmark is stored at book second 60 + 30 = 90, with the chapter title as its text.
        assertEquals(90, marks.get(0).getFrom());
        assertEquals("Two", marks.get(0).getText());

        activity.findViewById(R.id.audio_sleep).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        assertTrue(service.sleepAtChapterEnd);
        assertEquals("End of chapter", ((co.ixtara.app.widgets.PageFlipItemView) activity.findViewById(R.id.audio_sleep)).labelView.getText().toString());

        activity.findViewById(R.id.audio_play_pause).performClick();
        assertFalse(service.isPlaying());
        assertEquals("Play", activity.findViewById(R.id.audio_play_pause).getContentDescription());
    }
}
