/*
 * Checks that the ambient sound service App binds can fetch its sound pack from StoreServer,
 * unpack it under the app's files directory, load its sound names, and play each sound on its own
 * MediaPlayer. Each test first calls boundServiceWithPack. AsyncTask work runs inline, so the
 * whole download is finished once the main looper is idled. EventBus events are kept in arrival
 * order in events, and some assertions read positions counted from the end of that list. Players
 * are indexed by a sound's place in getSoundNames, so rain is 0, waves 1, birds 2 and fire 3.
 */
package co.ixtara.app.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import co.ixtara.app.AmbientLoadedEvent;
import co.ixtara.app.App;
import co.ixtara.app.AmbientStateEvent;
import co.ixtara.app.AmbientDownloadProgressEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.StoreServer;

/** The ambient pack as App's bound service downloads (from the stand-in), extracts, loads and mixes it (ShadowMediaPlayer plays). */
@RunWith(RobolectricTestRunner.class)
public class AmbientSoundServiceTest {

    /**
     * Started once for the whole class, so every test shares the same server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    /**
     * Cast to App so the test can reach getSoundService.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Holds every event received, in order; it is filled only while this instance is registered in
     * setUp.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(AmbientLoadedEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(AmbientStateEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(AmbientDownloadProgressEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Runs AsyncTask bodies synchronously on the posting thread, so download and extraction
        // finish inside the idle() calls and not on background threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives every data source a 10,000 ms length so the shadow players can prepare any
        // extracted sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test instance from collecting events raised by later tests.
        EventBus.getDefault().unregister(this);
    }

    @After
    public void forgetFirebaseApp() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /** App's bound service with the pack downloaded from the stand-in (its catalogue's sounds). */
    private AmbientSoundService boundServiceWithPack() {
        // Idles first so main-looper work already queued by App, such as its service binding, runs
        // before the service is read.
        idle();
        AmbientSoundService service = app.getSoundService();
        service.downloadIfMissing();
        // The second idle delivers the results of the download and load, which are posted to the
        // main looper.
        idle();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadExtractsAndLoadsThePackAndSetVolumeStartsTheNamedSound() {
        AmbientSoundService service = boundServiceWithPack();
        assertTrue(service.isSoundPackLoaded());
        assertArrayEquals(new String[]{"rain", "waves", "birds", "fire"}, service.getSoundNames());
        // The first event is a 0 percent progress report; the last three are 100 percent, an ok
        // state event and then the loaded event, in that order.
        assertEquals(0, ((AmbientDownloadProgressEvent) events.get(0)).percent);
        assertEquals(100, ((AmbientDownloadProgressEvent) events.get(events.size() - 3)).percent);
        assertTrue(((AmbientStateEvent) events.get(events.size() - 2)).ok);
        assertTrue(events.get(events.size() - 1) instanceof AmbientLoadedEvent);
        File wavesFile = new File(app.getFilesDir(), "ambient/waves.wav");
        assertEquals(wavesFile.getPath(), service.getSoundPath("waves"));
        // The requested width of 40 is returned unchanged, so the bitmap is built at the given
        // size.
        assertEquals(40, service.getBitmap("waves", 40, 30).getWidth());

        // The player is created lazily on the first non-zero volume, and the idle lets it prepare
        // and start.
        service.setVolume("waves", 5);
        idle();
        assertTrue(service.players[1].isPlaying());
        // The player's source is the extracted waves.wav file, which shows the sound plays from
        // the files directory and not from the pack.
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(wavesFile)), shadowOf(service.players[1]).getDataSource());
        assertEquals(5, service.getVolume("waves"));
        // A sound that was never given a volume has no player at all, and its volume reads 0.
        assertNull(service.players[0]);
        assertEquals(0, service.getVolume("rain"));

        // Volume 0 pauses the existing player without discarding it, since players[1] is still
        // read after this call.
        service.setVolume("waves", 0);
        assertFalse(service.players[1].isPlaying());
        assertEquals(0, service.getVolume("waves"));
    }

    @Test
    public void aPackSentWithoutItsLengthLoadsWithNoNegativePercent() throws Exception {
        // In chunked mode the server sends no length, so the total is unknown. This test only
        // checks that no progress event reports a negative percent.
        StoreServer.chunked(true);
        try {
            assertTrue(boundServiceWithPack().isSoundPackLoaded());
        } finally {
            // Reset in finally so the other tests still get a known length even if this one fails.
            StoreServer.chunked(false);
        }
        assertTrue(events.stream().noneMatch(event -> event instanceof AmbientDownloadProgressEvent && ((AmbientDownloadProgressEvent) event).percent < 0));
    }

    @Test
    public void presetsApplyInTurnAndScheduledStopEndsTheMix() {
        AmbientSoundService service = boundServiceWithPack();
        service.setVolume("birds", 3);
        // Preset levels are percentages stored as tenths: rain 60 becomes volume 6 and fire 30
        // becomes 3. Birds, which was set to 3 by hand, drops to 0 because a preset replaces the
        // whole mix.
        service.applyNextPrimaryPreset();   // {rain 60, fire 30}
        idle();
        assertEquals(6, service.getVolume("rain"));
        assertEquals(3, service.getVolume("fire"));
        assertEquals(0, service.getVolume("birds"));

        // Each call moves on to the next primary preset, and rain from the previous preset falls
        // to 0.
        service.applyNextPrimaryPreset();   // {waves 70, birds 20}
        idle();
        assertEquals(0, service.getVolume("rain"));
        assertEquals(7, service.getVolume("waves"));
        assertEquals(2, service.getVolume("birds"));

        // The secondary presets are a separate sequence; applying one clears waves from the
        // primary preset.
        service.applyNextSecondaryPreset();   // {birds 50}
        idle();
        assertEquals(0, service.getVolume("waves"));
        assertEquals(5, service.getVolume("birds"));

        // Cancelling straight after scheduling leaves birds at 5 after a full second of looper
        // time.
        service.scheduleStop();
        service.cancelScheduledStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, service.getVolume("birds"));
        // Within 500 ms of looper time the scheduled stop releases the birds player entirely, not
        // just its volume.
        service.scheduleStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(service.players[2]);
    }

    @Test
    public void focusLossPausesAndGainRestoresOnlyWhatWasPlaying() {
        AmbientSoundService service = boundServiceWithPack();
        service.setVolume("rain", 5);
        service.setVolume("birds", 3);
        idle();
        // Birds was playing and is then switched off, so focus changes must not bring it back.
        service.setVolume("birds", 0);   // the user switches birds off
        // The listener comes from the last focus request the service made on the shadow
        // AudioManager when a sound started.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // A transient loss pauses the playing players.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.players[0].isPlaying());
        // Gain restores rain at its earlier volume of 5 but leaves birds paused, because birds was
        // off before the loss.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(5, service.getVolume("rain"));
        assertFalse(service.players[2].isPlaying());

        // Ducking lowers rain from 5 to 1, and the next gain puts it back to 5.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, service.getVolume("rain"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(5, service.getVolume("rain"));

        // A permanent loss releases the player, and a later gain does not create it again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(service.players[0]);
    }
}
