/*
 * Runs audiobook playback as a bound Android service that also answers media-notification buttons
 * through onStartCommand. playBook opens the book's archive and reads its chapter table off the
 * main thread, then prepareAndPlay extracts the current chapter to a temp file and plays it in an
 * AudioPlayer. The book's position is an absolute second across all chapters; player positions are
 * milliseconds within one chapter file, so getChapterIndex and each chapter's startSecond convert
 * between the two. A progress timer, seeks and completion events write the position back to the
 * book and ReadingHistory, and postPlaybackState broadcasts the combined state on the EventBus.
 */
package co.ixtara.app.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import co.ixtara.app.AudioFileUtils;
import co.ixtara.app.AudioInfo;
import co.ixtara.app.AudioPlayer;
import co.ixtara.app.AudioPlayerActivity;
import co.ixtara.app.Book;
import co.ixtara.app.Chapter;
import co.ixtara.app.MarkRecord;
import co.ixtara.app.PlaybackStateEvent;
import co.ixtara.app.ReadingHistory;
import co.ixtara.app.ReadingProgressStore;

import com.jarir.reader.R;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

public class AudioPlayerService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * Playback rates selected by speedIndex; index 0 (1.0) is the default, and setPlaybackSpeed
     * wraps any index past the end back to 0.
     */
    public static final float[] PLAYBACK_SPEEDS = new float[]{1.0f, .5f, .75f, 1.5f, 2.0f};

    public Book book;
    public AudioInfo audioInfo;
    /**
     * Chapter table read in playBook, ordered by startSecond; most methods return early while it
     * is null.
     */
    public Chapter[] chapters;
    /**
     * Holds one chapter file at a time, tagged with the chapter key it was loaded for.
     */
    public AudioPlayer player;

    public Timer progressTimer;
    public int speedIndex = 0;
    public Handler handler;
    /**
     * Fires when a timed sleep timer runs out: pauses playback and stops progress updates, but
     * leaves the notification in place.
     */
    public Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                player.pause();
            }
            stopProgressTimer();
        }
    };
    /**
     * Wall-clock end of the timed sleep timer in milliseconds; 0 means no timer, and onCompletion
     * sets 1 so the timer reads as expired.
     */
    public long sleepTimerEndTime;
    public boolean sleepAtChapterEnd = false;

    public ReadingHistory history;
    /**
     * Kept open after playBook so prepareAndPlay can extract any chapter without reopening it;
     * closed on book change, close and destroy.
     */
    public ZipFile zipFile;

    /**
     * Finds the last chapter whose startSecond is not after the book position. With starts 0, 600,
     * 1500: position 900 fails 900 < 600 at i = 1, passes 900 < 1500 at i = 2, and returns 1;
     * position 2000 falls through to 2. An empty array gives 0 for position 0 and -1 otherwise.
     */
    public static int getChapterIndex(Book book, Chapter[] chapters) {
        int position = book.getPosition();
        if (position == 0) {
            return 0;
        }

        for (int i = 1; i < chapters.length; ++i) {
            if (position < chapters[i].startSecond) {
                return i - 1;
            }
        }

        return chapters.length - 1;
    }

    // Identifies the chapter file loaded into the player
    public static int getChapterKey(Book book, Chapter[] chapters) {
        int chapterIndex = getChapterIndex(book, chapters);
        // Book 7 at chapter 3 gives 70003, so the key stays distinct per chapter while a book has
        // fewer than 10000 chapters.
        return book.getId() * 10000 + chapterIndex;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Takes an absolute second; updatePosition ignores values beyond the book's maximum, and
     * prepareAndPlay then resumes or reloads the chapter that holds the new position.
     */
    public void jumpTo(int position) {
        updatePosition(position);
        prepareAndPlay();
    }

    /**
     * Handles the notification buttons, which reach the service through onStartCommand. Play and
     * pause call the player directly, so they do nothing while no player exists.
     */
    public final void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "action_play":
                if (player == null) {
                    break;
                }
                player.start();
                showNotification(buildAction(R.drawable.ic_pause_button, getString(R.string.pause), "action_pause"));
                break;
            case "action_pause":
                if (player == null) {
                    break;
                }
                player.pause();
                showNotification(buildAction(R.drawable.ic_play_button, getString(R.string.play), "action_play"));
                break;
            case "action_next":
                playNextChapter();
                break;
            case "action_previous":
                playPreviousChapter();
                break;
            // The seek methods take milliseconds and stay inside the current chapter file.
            case "action_bwd_30":
                seekBackward(30 * 1000);
                break;
            case "action_fwd_30":
                seekForward(30 * 1000);
                break;
            case "action_close":
                closePlayer();
                break;
        }
    }

    /**
     * Choosing the book that is already loaded does nothing, so playback is not restarted.
     */
    public void playBook(Book newBook) {
        if (newBook == null) {
            return;
        }
        if (this.book != null && this.book.getId() == newBook.getId()) {
            return;
        }

        this.book = newBook;

        stopProgressTimer();

        // The old player is dropped before the new book loads, so no chapter of the previous book
        // keeps playing.
        if (player != null) {
            player.release();
            player = null;
        }

        // Opening the archive and reading chapters is file I/O and runs in the background;
        // onPostExecute then runs on the main thread, where the player is built.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // Any earlier archive is closed first; if opening fails zipFile stays null and
                    // chapter extraction later fails, leaving no player.
                    if (zipFile != null) {
                        zipFile.close();
                    }
                    zipFile = new ZipFile(new File(book.getFilePath()));
                } catch (IOException e) {
                    zipFile = null;
                    e.printStackTrace();
                }
                audioInfo = AudioFileUtils.readAudioInfo(book.getFilePath());
                chapters = AudioFileUtils.readChapters(book.getFilePath());
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                // When the saved position exceeds the saved id and the current position differs
                // from the start position, the book is moved to its start position; otherwise the
                // current epoch second is stored as the saved position. Both branches refresh the
                // history timestamp.
                if (book.getSavedPosition() > book.getSavedId() && book.getPosition() != book.getStartPosition()) {
                    history.updateTimestamp(book.getId(), System.currentTimeMillis() / 1000);
                    updatePosition(book.getStartPosition());
                    book.setSavedPosition(book.getSavedPosition());
                } else {
                    long timestamp = System.currentTimeMillis() / 1000;
                    book.setSavedPosition((int) timestamp);
                    history.updateTimestamp(book.getId(), timestamp);
                }

                // State is posted before playback starts, so listeners see the new book's chapter
                // and length even while the chapter is still extracting.
                postPlaybackState();
                prepareAndPlay();
            }
        }.execute();
    }

    /**
     * Records a mark at the current position; start and end are both that position, with the given
     * note.
     */
    public void saveHistoryEntry(String note) {
        if (book == null) {
            return;
        }
        history.saveMarks(book.getId(),
                (book.getPosition() ), book.getPosition(),
                Collections.singletonList(new MarkRecord(book.getId(), (book.getPosition()), book.getPosition(), 0, note ,0, 0)));
    }

    /**
     * Shows the media notification for the current book and chapter, so book and chapters must be
     * loaded.
     */
    public final void showNotification(NotificationCompat.Action action) {
        MediaStyle style = new MediaStyle();
        // Tapping the notification opens the player screen with its parent activities built as the
        // back stack.
        Intent resultIntent = AudioPlayerActivity.createIntent(this, book);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(AudioPlayerActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio player");
        builder.setContentTitle(book.getTitle());
        builder.setContentText(chapters[getChapterIndex(book, chapters)].title);
        builder.setSmallIcon(R.drawable.icon_white_flat);
        builder.setContentIntent(pendingIntent);
        builder.setStyle(style);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.addAction(buildAction(R.drawable.ic_prev_chapter,
                getString(R.string.prev_chapter),
                "action_previous"));
        builder.addAction(buildAction(R.drawable.ic_bwd_30,
                "",
                "action_bwd_30"));
        // Actions are indexed in the order added: 0 previous, 1 back 30 s, 2 the given play or
        // pause action, 3 forward 30 s, 4 next.
        builder.addAction(action);
        builder.addAction(buildAction(R.drawable.ic_fwd_30, "", "action_fwd_30"));
        builder.addAction(buildAction(R.drawable.ic_next_chapter,
                getString(R.string.next_chapter),
                "action_next"));

        // The compact view shows indexes 1, 2 and 3: back 30 s, play or pause, and forward 30 s.
        style.setShowActionsInCompactView(1,2,3);
        style.setShowCancelButton(true);
        style.setCancelButtonIntent(buildAction(R.drawable.icon_white_flat, "", "action_close").getActionIntent());

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posting under a fixed id replaces the previous notification instead of adding
            // another; closePlayer and onDestroy cancel the same id.
            manager.notify(564, builder.build());
        }
    }

    public void playNextChapter() {
        if (book == null || chapters == null) {
            return;
        }
        // Nothing happens once the position has reached the last chapter's start, so index + 1
        // below never runs past the array.
        if (book.getPosition() >= chapters[chapters.length - 1].startSecond) {
            return;
        }

        int index = getChapterIndex(book, chapters);
        updatePosition(chapters[index + 1].startSecond);
        prepareAndPlay();
    }

    /**
     * With no player but a loaded book this starts playback instead of pausing. Pausing cancels
     * every notification of the app and stops the progress timer, but posts no new state.
     */
    public void pausePlayback() {
        if (player == null) {
            if (book != null) {
                prepareAndPlay();
            }
            return;
        }

        if (player.isPlaying()) {
            player.pause();
            NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
            stopProgressTimer();
        }
    }

    /**
     * Plays the chapter holding the book position. A player that already holds that chapter is
     * resumed and sought in place; any other player is released and the chapter is extracted to a
     * temp file and loaded fresh.
     */
    @SuppressLint("StaticFieldLeak")
    public void prepareAndPlay() {
        if (book == null || chapters == null) {
            return;
        }

        stopProgressTimer();

        if (player != null) {
            if (player.getLoadedKey() == getChapterKey(book, chapters)) {
                player.start();
                int chapterIndex = getChapterIndex(book, chapters);
                // Offset into the chapter file: position 900 in a chapter starting at 600 gives
                // 300 s, sought as 300000 ms.
                int chapterProgress = (book.getPosition() - chapters[chapterIndex].startSecond);
                player.seekTo(chapterProgress * 1000);
                startProgressTimer();
                return;
            } else {
                player.stop();
                player.release();
                player = null;
            }
        }

        // Extraction runs in the background; any failure yields null, and onPostExecute then
        // returns without a player.
        new AsyncTask<Object, Object, File>() {
            @Override
            public File doInBackground(Object... objects) {
                try {
                    File temp = File.createTempFile("audiobook_", ".mp3");
                    // The archive entry is looked up as the chapter index plus one.
                    AudioFileUtils.extractToFile(zipFile, temp, getChapterIndex(book, chapters) + 1);
                    return temp;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onPostExecute(File file) {
                if (file == null) {
                    return;
                }
                try {
                    // An earlier call's player (a second chapter change made while this one was
                    // extracted) gives way to this one.
                    if (player != null) {
                        player.release();
                    }
                    player = new AudioPlayer();
                    player.setLoadedKey(getChapterKey(book, chapters));
                    player.setDataSource(AudioPlayerService.this, Uri.fromFile(file));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .build();
                        player.setAudioAttributes(audioAttributes);
                    }

                    // The saved speed is applied to each new player, so the rate survives chapter
                    // changes on API 23 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PlaybackParams playbackParams = new PlaybackParams()
                                .setSpeed(PLAYBACK_SPEEDS[speedIndex]);
                        player.setPlaybackParams(playbackParams);
                    }

                    // Seeking and starting wait until preparation finishes, since a MediaPlayer
                    // cannot seek before it is prepared.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            int chapterIndex = getChapterIndex(book, chapters);
                            int chapterProgress = (book.getPosition() - chapters[chapterIndex].startSecond);
                            mediaPlayer.seekTo(chapterProgress * 1000);
                            mediaPlayer.start();
                            startProgressTimer();
                            postPlaybackState();
                            showNotification(buildAction(R.drawable.icon_pause,
                                    getString(R.string.pause), "action_pause"));
                            // The completion listener is attached only once the chapter is
                            // actually playing.
                            player.setOnCompletionListener(AudioPlayerService.this);
                        }
                    });
                    player.prepareAsync();
                } catch (Exception e) {
                    player.release();
                    player = null;
                } finally {
                    // The player holds the file open once its data source is set, so the temp
                    // file goes whether or not preparing succeeds.
                    file.delete();
                }
            }
        }.execute();
    }

    /**
     * More than 5 s into the current chapter file, this restarts the chapter instead of going back
     * one.
     */
    public void playPreviousChapter() {
        if (player != null && player.getCurrentPosition() > 5000) {
            seekToSecond(0);
            return;
        }

        // Within the first chapter, or with a single chapter, there is no earlier chapter to go
        // to, which also keeps index - 1 from going below 0.
        if (book == null || chapters == null || chapters.length <= 1 || book.getPosition() < chapters[1].startSecond) {
            return;
        }

        int index = getChapterIndex(book, chapters);
        updatePosition(chapters[index - 1].startSecond);
        prepareAndPlay();
    }

    /**
     * The second is relative to the current chapter file, not the book.
     */
    public void seekToSecond(int second) {
        if (player == null) {
            return;
        }

        player.seekTo(second * 1000);
        updateProgress();
        postPlaybackState();
    }

    /**
     * A new timer always replaces the old one. With endOfChapter no delay is posted; onCompletion
     * pauses at the chapter's end instead.
     */
    public void setSleepTimer(int ms, boolean endOfChapter) {
        cancelSleepTimer();
        sleepAtChapterEnd = endOfChapter;

        if (sleepAtChapterEnd) {
            sleepTimerEndTime = 0;
        } else {
            // The handler is bound to the calling thread's looper, so the sleep runnable runs
            // there after ms milliseconds; a 900000 ms timer ends 15 minutes from now.
            handler = new Handler();
            handler.postDelayed(sleepRunnable, ms);
            sleepTimerEndTime = System.currentTimeMillis() + ms;
        }
    }

    public void setPlaybackSpeed(int speedIndex) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Below API 23 or while paused the call is ignored and speedIndex stays as it was.
        if (player == null || !player.isPlaying()) {
            return;
        }

        if (speedIndex >= PLAYBACK_SPEEDS.length) {
            speedIndex = 0;
        }

        this.speedIndex = speedIndex;
        PlaybackParams playbackParams = new PlaybackParams()
                .setSpeed(PLAYBACK_SPEEDS[speedIndex]);
        player.setPlaybackParams(playbackParams);
        player.start();
        postPlaybackState();
    }

    /**
     * Any running timer is cancelled first, so only one drives updates. The timer thread posts
     * each tick to a handler on the calling thread, so the position and state updates run there:
     * first after 500 ms, then every second.
     */
    public void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer(false);
        final Handler handler = new Handler();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) {
                            return;
                        }

                        updateProgress();
                        postPlaybackState();
                    }
                });
            }
        };
        progressTimer.schedule(timerTask, 500, 1000);
    }

    /**
     * The cancelled timer stays in the field; startProgressTimer cancels it again, which a Timer
     * allows.
     */
    public void stopProgressTimer() {
        if (progressTimer == null) {
            return;
        }
        progressTimer.cancel();
    }

    /**
     * With no player but a loaded book this starts playback. Otherwise it flips between pause
     * (removing notifications and stopping the timer) and play (showing a pause button and
     * restarting the timer), then posts the new state.
     */
    public void togglePlayback() {
        if (player == null) {
            if (book != null) {
                prepareAndPlay();
            }
            return;
        }

        if (player.isPlaying()) {
            player.pause();
            NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
            stopProgressTimer();
        } else {
            player.start();
            showNotification(buildAction(R.drawable.ic_pause_button, getString(R.string.pause), "action_pause"));
            startProgressTimer();
        }

        postPlaybackState();
    }

    /**
     * After this book and chapters are null, so the play and navigation methods return early until
     * playBook is called again.
     */
    public void closePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        book = null;
        audioInfo = null;
        chapters = null;
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
            }
            zipFile = null;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(564);
        }
    }

    /**
     * Takes an absolute second. Values past the book's maximum or equal to the current position
     * are ignored. Saved percent is 100 * progress / max, e.g. 900 of 3600 gives 25.0; Math.max
     * keeps a maximum of 0 from dividing by zero.
     */
    public final void updatePosition(int progress) {
        if (book == null || progress > book.getMaxPosition() || progress == book.getPosition()) {
            return;
        }
        history.saveProgress(book.getId(), progress, 100.0 * progress / Math.max(1, book.getMaxPosition()));
        book.setPosition(progress);
    }

    public final void updateProgress() {
        if (player == null) {
            return;
        }

        // While a chapter change is loading, the old player still holds the previous chapter;
        // skipping here keeps its position from being written over the new one.
        if (player.getLoadedKey() != getChapterKey(book, chapters)) {
            return;
        }

        // Player milliseconds become absolute seconds: 125400 ms into a chapter starting at 600
        // gives 600 + 125 = 725.
        int playerProgress = player.getCurrentPosition() / 1000;
        int chapterIndex = getChapterIndex(book, chapters);
        updatePosition(chapters[chapterIndex].startSecond + playerProgress);

        double readingProgress = ReadingProgressStore.getInstance(getApplicationContext()).getProgress(book);
        if (readingProgress == -1) {
            readingProgress = book.getDefaultProgress();
        }

    }

    /**
     * Builds a PlaybackStateEvent from the player, chapter table and sleep timer; without a book
     * or audio info nothing is posted, and any exception while building it drops that update.
     */
    public final void postPlaybackState() {
        if (book == null || audioInfo == null) {
            return;
        }
        try {
            int playerProgress = player == null ? 0 : player.getCurrentPosition() / 1000;
            int chapterIndex = getChapterIndex(book, chapters);
            int totalSecondsElapsed = chapters[chapterIndex].startSecond + playerProgress;
            // Fraction of the whole book heard, e.g. 1800 of 3600 seconds gives 0.5.
            float totalAudioProgress = (float) totalSecondsElapsed / audioInfo.totalSeconds;
            int sleepTimerMillis = (int) Math.max(sleepTimerEndTime - System.currentTimeMillis(), 0);
            if (sleepTimerMillis < 0) {
                sleepTimerMillis = 0;
            }
            // Sleep timer is encoded as -1 for stop at chapter end, -2 for no timer, otherwise the
            // remaining milliseconds, floored at 0. An end time of 1 from onCompletion therefore
            // reports 0, an expired timer.
            if (sleepAtChapterEnd) {
                sleepTimerMillis = -1;
            } else if (sleepTimerEndTime == 0) {
                sleepTimerMillis = -2;
            }

            double readingProgress = ReadingProgressStore.getInstance(getApplicationContext()).getProgress(book);
            if (readingProgress == -1) {
                readingProgress = book.getDefaultProgress();
            }

            EventBus.getDefault().post(new PlaybackStateEvent(
                    chapters[chapterIndex].title,
                    chapterIndex,
                    chapters.length,
                    PLAYBACK_SPEEDS[speedIndex],
                    player != null && player.isPlaying(),
                    chapters[chapterIndex].duration,
                    playerProgress,
                    audioInfo.totalSeconds,
                    book.getPosition(),
                    sleepTimerMillis,
                    totalAudioProgress,
                    readingProgress));
        } catch (Exception e) {
        }
    }

    /**
     * Lets in-process clients that bind get this service instance through LocalBinder.getService.
     */
    public final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Ignores completion from any player other than the current one.
        if (mediaPlayer != player) {
            return;
        }

        stopProgressTimer();
        // A chapter-end sleep timer ends playback here without advancing, and is reset so it fires
        // once.
        if (sleepAtChapterEnd) {
            sleepTimerEndTime = 1;
            sleepAtChapterEnd = false;
            postPlaybackState();
            return;
        }

        int chapterIndex = getChapterIndex(book, chapters);
        // After the last chapter playback simply stops.
        if (chapterIndex < chapters.length - 1) {
            playNextChapter();
        }
    }

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * History must exist before any playback call, since playBook and updatePosition write to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        history = ReadingHistory.getInstance(this);
    }

    /**
     * Stops the timers, closes the archive, removes notifications and releases the player.
     */
    @Override
    public void onDestroy() {
        stopProgressTimer();
        cancelSleepTimer();
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
            }
            zipFile = null;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(564);
            manager.cancelAll();
        }
        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        player = null;
    }

    /**
     * Notification buttons arrive here as intents carrying one of the action strings handled by
     * handleAction.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Swiping the app's task away stops the service, which then runs onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Clamped to the start of the current chapter file: from 20000 ms, going back 30000 ms seeks
     * to 0 instead of -10000.
     */
    public void seekBackward(int ms) {
        if (player == null) {
            return;
        }
        int progress = player.getCurrentPosition() - ms;
        if (progress >= 0) {
            player.seekTo(progress);
        } else {
            player.seekTo(0);
        }
        updateProgress();
        postPlaybackState();
    }

    /**
     * Resetting the end time to 0 makes postPlaybackState report no timer (-2).
     */
    public void cancelSleepTimer() {
        if (handler != null) {
            handler.removeCallbacks(sleepRunnable);
        }
        sleepAtChapterEnd = false;
        sleepTimerEndTime = 0;
    }

    /**
     * Clamped to the end of the current chapter file; seeking forward never crosses into the next
     * chapter.
     */
    public void seekForward(int ms) {
        if (player == null) {
            return;
        }
        int progress = player.getCurrentPosition() + ms;
        if (progress <= player.getDuration()) {
            player.seekTo(progress);
        } else {
            player.seekTo(player.getDuration());
        }
        updateProgress();
        postPlaybackState();
    }

    /**
     * Builds a notification button that sends an intent to this service carrying actionName.
     */
    public final NotificationCompat.Action buildAction(int iconResource, String actionTitle, String actionName) {
        Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
        intent.setAction(actionName);

        // All buttons share request code 1, but intents that differ in action are compared as
        // different, so each button keeps its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder(iconResource, actionTitle, pendingIntent).build();
    }

    /**
     * Length of the loaded chapter file in whole seconds, not of the whole book; 0 with no player.
     */
    public int getDurationSeconds() {
        if (player == null) {
            return 0;
        }
        return player.getDuration() / 1000;
    }
}
