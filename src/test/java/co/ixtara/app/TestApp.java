package co.ixtara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.ixtara.app.services.AmbientSoundService;

import org.robolectric.Robolectric;

/**
 * The app as the tests run it (robolectric.properties): Robolectric connects a bound service only
 * to a binder registered beforehand, so App's ambient sound binding gets the real service's.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        AmbientSoundService service = Robolectric.setupService(AmbientSoundService.class);
        Intent intent = new Intent(this, AmbientSoundService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        super.onCreate();
    }
}
