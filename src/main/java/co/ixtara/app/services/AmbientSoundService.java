/*
 * Runs a bound Android service that fetches an ambient sound archive, unpacks it into a sound pack
 * and plays its sounds through one SoundPlayer per sound name. downloadIfMissing fetches the
 * archive in a background task and then calls loadSoundPack, which extracts it and sizes the
 * players array to the pack; until then most methods return early or give empty results. Volumes
 * are set per sound on a 0 to 10 scale through setVolume, either directly or from preset maps via
 * applyVolumes. Audio focus changes pause, duck, stop or restore players using the volumes map,
 * and download progress and load state go out as EventBus events.
 */
package co.ixtara.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import co.ixtara.app.AmbientStateEvent;
import co.ixtara.app.AmbientDownloadProgressEvent;
import co.ixtara.app.AmbientLoadedEvent;
import org.greenrobot.eventbus.EventBus;
import co.ixtara.app.SoundPlayer;
import co.ixtara.app.SoundPack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AmbientSoundService extends Service implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = AmbientSoundService.class.getSimpleName();
    public final IBinder binder = new LocalBinder();
    /**
     * Set when a download starts and cleared in that download's onPostExecute; the sound-pack load
     * that follows is not covered by it.
     */
    public boolean loading;
    public SoundPack soundPack;
    /**
     * Indexed like soundPack.soundNames; an entry stays null until its sound first gets a positive
     * volume, and the array is empty until a pack loads.
     */
    public SoundPlayer[] players = new SoundPlayer[0];
    public Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopAllPlayers();
        }
    };
    /**
     * Both indices count up on each preset call and pick a preset modulo the preset count, so with
     * three presets they cycle 0, 1, 2, 0.
     */
    public int secondaryPresetIndex = 0;
    public int primaryPresetIndex = 0;
    /**
     * Static, so a cancel through any instance reaches the running download, which clears the flag
     * once it sees it.
     */
    public static volatile boolean downloadCancelled = false;
    /**
     * Snapshot taken on a transient focus loss, on the 100-times scale of snapshotVolumes, and
     * reapplied on focus gain.
     */
    public Map<String, Integer> volumes;

    public void cancelScheduledStop() {
        handler.removeCallbacks(stopRunnable);
    }

    /**
     * Stops every player 500 ms later unless cancelScheduledStop removes the runnable first;
     * calling this twice posts two runs.
     */
    public void scheduleStop() {
        handler.postDelayed(stopRunnable, 500);
    }

    /**
     * Released entries are set to null so setVolume will create fresh players, and the emptied
     * volumes map makes a later focus gain do nothing.
     */
    public void stopAllPlayers() {
        for (int i = 0, size = players.length; i < size; i++) {
            if (players[i] != null) {
                players[i].release();
                players[i] = null;
            }
        }
        volumes = new HashMap<>();
    }

    public class LocalBinder extends Binder {
        public AmbientSoundService getService() {
            return AmbientSoundService.this;
        }
    }

    /**
     * Built while the service is constructed, so it posts to that thread's looper, the main thread
     * for a service.
     */
    public Handler handler = new Handler();

    public void downloadIfMissing() {
        final File ambientFile = new File(getFilesDir(), "ambient.yqta");
        // An existing archive is only reported as ready here; onBind has already started
        // loadSoundPack.
        if (ambientFile.exists()) {
            EventBus.getDefault().post(new AmbientStateEvent(true));
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    return download(ambientFile);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // On success this starts loadSoundPack, which runs in its own task, so loading
                    // goes false before extraction finishes and AmbientLoadedEvent marks the real
                    // end.
                    EventBus.getDefault().post(new AmbientStateEvent(aBoolean));
                    if (!aBoolean) {
                        loading = false;
                    } else {
                        loadSoundPack();
                        loading = false;
                    }
                }
            }.execute();
            // Set after execute() yet before onPostExecute can clear it, since AsyncTask delivers
            // that callback on the main thread after this call returns.
            loading = true;
        }
    }

    public void cancelDownload() {
        downloadCancelled = true;
    }

    // Downloads into a temp file first so a cancelled download never leaves a partial file at dest.
    public static boolean download(File dest) {
        try {
            URL url = new URL("https://cdn.example/static/ambient.yqta");
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            // getContentLength gives -1 when the server sends no length, which turns off the
            // progress events below.
            int length = connection.getContentLength();
            InputStream inputStream = url.openStream();
            File temp = File.createTempFile("download", "ambient");
            OutputStream outputStream = new FileOutputStream(temp);
            byte buffer[] = new byte[1024];
            int downloadLength = 0;
            int percent;
            int bytesRead;
            EventBus.getDefault().post(new AmbientDownloadProgressEvent(0));
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                downloadLength += bytesRead;
                // Checked after each chunk of up to 1024 bytes is written, so a cancel takes
                // effect within one read; the flag is reset for the next download.
                if (downloadCancelled) {
                    downloadCancelled = false;
                    outputStream.close();
                    inputStream.close();
                    temp.delete();
                    return false;
                }
                // For example, 512 of 2048 bytes gives 25. A reply that gives no length (-1) posts
                // none.
                if (length > 0) {
                    percent = (int) (downloadLength * 100L / length);
                    EventBus.getDefault().post(new AmbientDownloadProgressEvent(percent));
                }
            }
            outputStream.close();
            inputStream.close();
            // Copies the finished temp file to dest, so dest is written only after every byte has
            // arrived.
            inputStream = new FileInputStream(temp);
            outputStream = new FileOutputStream(dest);
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            outputStream.close();
            temp.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Bitmap getBitmap(String soundName, int width, int height) {
        if (soundPack == null) {
            return null;
        }
        try {
            return soundPack.getBitmap(soundName, width, height);
        } catch (IOException e) {
            Log.e(TAG, "getBitmap: unable to load bitmap", e);
            return null;
        }
    }

    public String getSoundPath(String soundName) {
        if (soundPack == null) {
            return "";
        } else {
            return soundPack.getSoundPath(soundName);
        }
    }

    /**
     * Exact-name linear search; -1 means no pack is loaded or no such sound, and callers treat it
     * as a no-op.
     */
    public final int indexOfSound(String soundName) {
        if (soundPack == null) {
            return -1;
        }
        for (int i = 0, length = soundPack.soundNames.length; i < length; i++) {
            if (soundName.equals(soundPack.soundNames[i])) {
                return i;
            }
        }
        return -1;
    }

    public String[] getSoundNames() {
        if (soundPack == null) {
            return new String[0];
        }
        return soundPack.soundNames;
    }

    /**
     * Reports on the 0 to 10 scale, so a player volume of 0.5 gives 5; a paused or absent player
     * reads as 0.
     */
    public int getVolume(String soundName) {
        int index = indexOfSound(soundName);
        if (index < 0) {
            return 0;
        }
        SoundPlayer player = players[index];
        if (player == null || !player.isPlaying()) {
            return 0;
        } else {
            return (int) (10 * player.getVolume());
        }
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (soundPack == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Nothing to restore when no snapshot exists or stopAllPlayers has emptied it.
                if (volumes == null || volumes.isEmpty()) {
                    return;
                }
                // The snapshot is on the 100-times scale and applyVolumes divides by 10, so a
                // saved 50 becomes setVolume 5 and player volume 0.5.
                applyVolumes(volumes, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stopAllPlayers();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The snapshot has to come before pausing, because snapshotVolumes records 0 for
                // players that are not playing.
                volumes = snapshotVolumes();
                pauseAll();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                volumes = snapshotVolumes();
                duckVolume();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        loadSoundPack();
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopAllPlayers();
    }

    public boolean isSoundPackLoaded() {
        return soundPack != null;
    }

    /**
     * Each value is divided by 10 with integer division, so 55 becomes 5 and 9 becomes 0, which
     * pauses that sound; a null value ends the loop and leaves the sounds not yet visited
     * unchanged.
     */
    public final void applyVolumes(Map<String, Integer> volumes, boolean stopCurrentPlayers) {
        // With true every player is released first, so sounds missing from the map end up silent.
        if (stopCurrentPlayers) {
            stopAllPlayers();
        }
        for (String soundName : volumes.keySet()) {
            if (volumes.get(soundName) == null) {
                return;
            }
            setVolume(soundName, volumes.get(soundName) / 10);
        }
    }

    public void applyNextPrimaryPreset() {
        if (soundPack == null) {
            return;
        }
        Map<String, Integer>[] presets = soundPack.primaryPresets;
        // Needs at least one preset, since % 0 throws; the post-increment means the first call
        // applies preset 0.
        applyVolumes(presets[primaryPresetIndex++ % presets.length], true);
    }

    public void loadSoundPack() {
        final File ambientDir = new File(getFilesDir(), "ambient");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // An already extracted directory skips the archive; otherwise the archive is
                    // unpacked and checked again.
                    if (SoundPack.isExtracted(ambientDir)) {
                        return true;
                    }
                    File ambientFile = new File(getFilesDir(), "ambient.yqta");
                    if (!ambientFile.exists()) {
                        return false;
                    }
                    InputStream is = new FileInputStream(ambientFile);
                    SoundPack.extract(ambientDir, is);
                    if (!SoundPack.isExtracted(ambientDir)) {
                        return false;
                    }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Failure is silent: no event is posted and soundPack keeps its previous value.
                if (aBoolean == null || !aBoolean) {
                    return;
                }
                if (ambientDir.exists() && ambientDir.isDirectory()) {
                    try {
                        soundPack = new SoundPack(ambientDir);
                    } catch (IOException | JSONException e) {
                        return;
                    }
                    // players is sized to the new pack before the event is posted, so listeners
                    // can call setVolume at once.
                    players = new SoundPlayer[soundPack.soundNames.length];
                    EventBus.getDefault().post(new AmbientLoadedEvent());
                }
            }
        }.execute();
    }

    public void applyNextSecondaryPreset() {
        if (soundPack == null) {
            return;
        }
        Map<String, Integer>[] presets = soundPack.secondaryPresets;
        applyVolumes(presets[secondaryPresetIndex++ % presets.length], true);
    }

    public final void duckVolume() {
        for (SoundPlayer player : players) {
            if (player != null && player.isPlaying()) {
                // Drops to one tenth of full volume without touching the stored snapshot, which
                // focus gain reapplies.
                player.setVolume(0.1f, 0.1f);
            }
        }
    }

    public final void pauseAll() {
        for (SoundPlayer player : players) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Records each sound at 100 times its player volume, for example 0.5 becomes 50. Sounds
     * without a playing player record 0.
     */
    public final Map<String, Integer> snapshotVolumes() {
        Map<String, Integer> volumes = new HashMap<>();
        if (soundPack == null) {
            return volumes;
        }
        String[] soundNames = soundPack.soundNames;
        for (int index = 0, length = soundNames.length; index < length; index++) {
            String soundName = soundNames[index];
            volumes.put(soundName, players[index] == null || !players[index].isPlaying() ? 0 : (int) (100 * players[index].getVolume()));
        }
        return volumes;
    }

    /**
     * Values are clamped to 0 to 10 and divided by 10, so 15 plays at 1.0 and 7 at 0.7; a value of
     * 0 or below pauses an existing player and creates no new one.
     */
    public void setVolume(final String soundName, int volume) {
        if (soundPack == null) {
            return;
        }
        final int index = indexOfSound(soundName);
        if (index < 0) {
            return;
        } else {
            final SoundPlayer player = players[index];
            if (player != null && volume <= 0) {
                if (player.isPlaying()) {
                    player.pause();
                }
                return;
            } else {
                if (volume < 0) {
                    volume = 0;
                }
                if (volume > 10) {
                    volume = 10;
                }
                float playerVolume = volume / 10.0f;
                if (player == null) {
                    if (volume == 0) {
                        return;
                    }
                    // The new player starts only in onPrepared, so it sits in players before it
                    // plays and isPlaying may read false in between.
                    SoundPlayer newPlayer = SoundPlayer.create(this, Uri.fromFile(soundPack.getSoundFile(soundName)), new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    newPlayer.setVolume(playerVolume, playerVolume);
                    players[index] = newPlayer;
                } else {
                    // A paused player gets its new volume and is then started again.
                    player.setVolume(playerVolume, playerVolume);
                    if (!player.isPlaying()) {
                        player.start();
                    }
                }
            }
        }
    }
}
