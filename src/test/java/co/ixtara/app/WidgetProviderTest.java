/*
 * Checks IxtaraWidgetProvider's home-screen widget under Robolectric, with AllWidgetsManager
 * shadowing AppWidgetManager. The first test writes book ids and a cover file straight into
 * WidgetPreferences, creates a widget, and checks which slots are visible and which activity each
 * click starts. The second test downloads two books and reads the first through ReaderFixtures,
 * then checks the widget's covers and the stored fourth-slot id. The server starts once for the
 * class, and FirebaseApp instances are cleared after each test.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stub.StoreServer;

/** The home-screen widget: the covers ReaderActivity stored, each opening its book; the app button; J9 downloaded books' covers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.AllWidgetsManager.class)
public class WidgetProviderTest {
    /**
     * The test application that both tests read preferences, files and started activities from.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric's manager leaves out the update of every widget of a provider: here it reaches them. */
    @Implements(AppWidgetManager.class)
    public static class AllWidgetsManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the views to each id returned by getAppWidgetIds(provider) through the per-id
            // overload, so widgets made with createWidget receive updates addressed by
            // ComponentName.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void theWidgetShowsTheStoredCoversAndATapOpensThatBook() throws Exception {
        // Only the fourth and third slots are filled, with ids 7 and 8 and a copy of a drawable
        // PNG as both covers. The second and first slots stay empty.
        WidgetPreferences slots = WidgetPreferences.getInstance(app);
        File cover = new File(app.getFilesDir(), "cover.png");
        Files.copy(Paths.get("src/main/res/drawable/empty_profile.png"), cover.toPath());
        slots.setFourthBookId(7);
        slots.setFourthBookCover(cover.getPath());
        slots.setThirdBookId(8);
        slots.setThirdBookCover(cover.getPath());

        ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
        // createWidget runs the provider for a new widget id, and getViewFor returns the views it
        // produced.
        View widget = widgets.getViewFor(widgets.createWidget(IxtaraWidgetProvider.class, R.layout.app_widget));
        ImageView newest = widget.findViewById(R.id.fourth_book);
        assertNotNull(newest.getDrawable());
        // Filled slots are visible and empty slots are gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.third_book).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.sec_book).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.first_book).getVisibility());

        // Clicks start activities from the application, so its shadow records them: the fourth
        // cover opens ReaderActivity with BookId 7, and the third cover opens book 8.
        newest.performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(7, reader.getIntExtra("BookId", 0));
        widget.findViewById(R.id.third_book).performClick();
        assertEquals(8, shadowOf(app).getNextStartedActivity().getIntExtra("BookId", 0));

        // The app button is visible and opens MainActivity.
        View appButton = widget.findViewById(R.id.app);
        assertEquals(View.VISIBLE, appButton.getVisibility());
        appButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadedBooksShowTheirCoversTheOneLastReadFirst() throws Exception {
        ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(IxtaraWidgetProvider.class, R.layout.app_widget);
        // Books 1 and 2 are downloaded in that order. Book 1 is then opened in the reader and left
        // through pause, stop and destroy.
        NativeStoreActivity first = ReaderFixtures.download(1);
        ReaderFixtures.download(2);
        ReaderFixtures.read(first).pause().stop().destroy();
        View widget = widgets.getViewFor(id);
        // Covers load asynchronously, so the test waits for the third slot's drawable. The fourth
        // slot must hold book 1, the one read last, even though book 2 was downloaded after it.
        ReaderTest.waitFor(() -> ((ImageView) widget.findViewById(R.id.third_book)).getDrawable() != null);
        assertEquals(1, WidgetPreferences.getInstance(app).getFourthBookId());
        assertNotNull(((ImageView) widget.findViewById(R.id.fourth_book)).getDrawable());
        assertNotNull(((ImageView) widget.findViewById(R.id.third_book)).getDrawable());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.third_book).getVisibility());
        // With only two books the second slot stays gone.
        assertEquals(View.GONE, widget.findViewById(R.id.sec_book).getVisibility());
    }
}
