package co.ixtara.app;

import android.media.MediaPlayer;

/** The audiobook's MediaPlayer; its key tells which chapter file it holds (bookId * 10000 + chapter). */
public class AudioPlayer extends MediaPlayer {
    private int loadedKey = -1;

    public int getLoadedKey() {
        return loadedKey;
    }

    public void setLoadedKey(int loadedKey) {
        this.loadedKey = loadedKey;
    }
}
