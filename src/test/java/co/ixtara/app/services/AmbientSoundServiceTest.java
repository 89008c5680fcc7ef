package co.ixtara.app.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import co.ixtara.app.AmbientLoadedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The ambient pack as App's bound service extracts, loads and mixes it (ShadowMediaPlayer plays). */
@RunWith(RobolectricTestRunner.class)
public class AmbientSoundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private int loadedEvents;

    @Subscribe
    public void onEvent(AmbientLoadedEvent event) {
        loadedEvents++;
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @After
    public void forgetFirebaseApp() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /** The pack as the download leaves it in filesDir/ambient.yqta; the bound service loads it. */
    private AmbientSoundService boundServiceWithPack() throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "ambient.yqta")))) {
            put(zip, "pack.json", "{\"sounds\":[{\"name\":\"rain\",\"file\":\"rain.wav\",\"image\":\"rain.png\"},"
                    + "{\"name\":\"birds\",\"file\":\"birds.wav\",\"image\":\"birds.png\"}],"
                    + "\"primary_presets\":[{\"rain\":50},{\"birds\":80,\"rain\":20}],"
                    + "\"secondary_presets\":[{\"birds\":100}]}");
            put(zip, "rain.wav", "RIFF rain");
            put(zip, "birds.wav", "RIFF birds");
        }
        AmbientSoundService service = Robolectric.buildService(AmbientSoundService.class).create().bind().get();
        idle();
        return service;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindingExtractsAndLoadsThePackAndSetVolumeStartsTheNamedSound() throws IOException {
        AmbientSoundService service = boundServiceWithPack();
        assertTrue(service.isSoundPackLoaded());
        assertEquals(1, loadedEvents);
        assertArrayEquals(new String[]{"rain", "birds"}, service.getSoundNames());
        File rainFile = new File(app.getFilesDir(), "ambient/rain.wav");
        assertEquals(rainFile.getPath(), service.getSoundPath("rain"));

        service.setVolume("rain", 5);
        idle();
        assertTrue(service.players[0].isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(rainFile)), shadowOf(service.players[0]).getDataSource());
        assertEquals(5, service.getVolume("rain"));
        assertNull(service.players[1]);
        assertEquals(0, service.getVolume("birds"));

        service.setVolume("rain", 0);
        assertFalse(service.players[0].isPlaying());
        assertEquals(0, service.getVolume("rain"));
    }

    @Test
    public void presetsApplyInTurnAndScheduledStopEndsTheMix() throws IOException {
        AmbientSoundService service = boundServiceWithPack();
        service.setVolume("birds", 3);
        service.applyNextPrimaryPreset();
        idle();
        assertEquals(5, service.getVolume("rain"));
        assertEquals(0, service.getVolume("birds"));

        service.applyNextPrimaryPreset();
        idle();
        assertEquals(2, service.getVolume("rain"));
        assertEquals(8, service.getVolume("birds"));

        service.applyNextSecondaryPreset();
        idle();
        assertEquals(0, service.getVolume("rain"));
        assertEquals(10, service.getVolume("birds"));

        service.scheduleStop();
        service.cancelScheduledStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, service.getVolume("birds"));
        service.scheduleStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(service.players[1]);
    }

    @Test
    public void focusLossPausesAndGainRestoresOnlyWhatWasPlaying() throws IOException {
        AmbientSoundService service = boundServiceWithPack();
        service.setVolume("rain", 5);
        service.setVolume("birds", 3);
        idle();
        service.setVolume("birds", 0);   // the user switches birds off
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.players[0].isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(5, service.getVolume("rain"));
        assertFalse(service.players[1].isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, service.getVolume("rain"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(5, service.getVolume("rain"));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(service.players[0]);
    }
}
