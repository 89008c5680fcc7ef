/*
 * create sets the source and looping, then prepares asynchronously; the listener starts playback
 * once the player is ready. The setVolume override records the louder channel, because MediaPlayer
 * offers no way to read the volume back.
 */
package co.ixtara.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** One looping ambient sound. It prepares in the background and remembers its volume. */
public class SoundPlayer extends MediaPlayer {
    private float volume = 1f;

    public static SoundPlayer create(Context context, Uri uri, MediaPlayer.OnPreparedListener listener) {
        SoundPlayer player = new SoundPlayer();
        try {
            player.setDataSource(context, uri);
        } catch (IOException e) {
            // If setting the source fails, the player comes back unprepared and without the
            // listener, so the listener is never called for it.
            return player;
        }
        player.setLooping(true);
        player.setOnPreparedListener(listener);
        player.prepareAsync();
        return player;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        super.setVolume(leftVolume, rightVolume);
        // For example, setVolume(0.3f, 0.7f) makes getVolume return 0.7f.
        volume = Math.max(leftVolume, rightVolume);
    }

    public float getVolume() {
        return volume;
    }
}
