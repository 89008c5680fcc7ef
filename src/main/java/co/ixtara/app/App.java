/*
 * Starts the crash reports when the process starts, makes the "audio player" notification channel
 * and binds the ambient sound service for as long as the application lives. Screens reach the
 * service through getSoundService, which returns null until onServiceConnected has run and again
 * after onServiceDisconnected.
 */
package co.ixtara.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import co.ixtara.app.services.AmbientSoundService;

import com.google.firebase.FirebaseApp;

/**
 * The application: starts the crash reports, creates the audio player's notification channel and
 * keeps the ambient sound service bound for every screen.
 */
public class App extends Application {

    private AmbientSoundService soundService;

    /**
     * The binding callbacks set and clear the one field that getSoundService hands out.
     */
    private final ServiceConnection soundConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            soundService = ((AmbientSoundService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            soundService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Notification channels exist only from Android 8 (API 26); earlier versions post without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance lets the player's notification show without making a sound.
            manager.createNotificationChannel(new NotificationChannel("audio player", getString(com.jarir.reader.R.string.audio_player), NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while this
        // binding holds.
        bindService(new Intent(this, AmbientSoundService.class), soundConnection, Context.BIND_AUTO_CREATE);
    }

    /** Null until the service is bound. */
    public AmbientSoundService getSoundService() {
        return soundService;
    }
}
