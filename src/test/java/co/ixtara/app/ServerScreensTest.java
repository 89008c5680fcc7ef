package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import co.ixtara.app.fragments.stats.UserProfileWidget;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.services.DictionaryDownloadService;
import co.ixtara.app.widgets.UserPhotoWidget;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StoreServer;

/** The screens that show what the server answers: search, ledger, profile, dictionary download. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void resetServer() throws Exception {
        StoreServer.reset();
    }

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    void signIn(String email) {
        ApiResponse login = ApiClient.getInstance(app).login(email, "secret");
        AppSession.getInstance(app).setLoginUser((ResultLoginUser) login.getResults().get(0));
    }

    static String text(ListView list, int row) {
        android.view.View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.title)).getText() + " | " + ((TextView) view.findViewById(R.id.description)).getText();
    }

    @Test
    public void aQueryListsTheMatchingBooksAndATapOpensTheBookInTheStore() throws Exception {
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        SearchResultsFragment search = (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        search.queryView.setText("tides");
        search.queryView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        eventually(() -> !search.books.isEmpty());
        ListView list = search.getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertTrue(text(list, 0).startsWith("A Pocket Guide to Tides | "));

        shadowOf(list).performItemClick(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(3, ((ResultBook) store.getParcelableExtra("book")).bookId);
    }


    @Test
    public void theAccountScreenShowsTheSignedInUsersNameAndReading() throws Exception {
        signIn("reader@books.example");
        ApiClient.getInstance(app).syncBookProgress(101, 10, 50);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        UserPhotoWidget photo = activity.findViewById(R.id.profile_photo);
        assertEquals("@reader", photo.labelView.getText().toString());

        UserProfileWidget stats = activity.findViewById(R.id.profile_stats);
        FragmentManager fragments = activity.getSupportFragmentManager();
        eventually(() -> fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 3)) != null);
        SummaryFragment summary = (SummaryFragment) fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 1));
        ReadingStatsFragment minutes = (ReadingStatsFragment) fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 2));
        ReadingStatsFragment pages = (ReadingStatsFragment) fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 3));
        eventually(() -> summary.pagesView.getText().length() > 0 && minutes.adapter.getCount() > 0 && pages.adapter.getCount() > 0);
        assertEquals("0 days, 0 hours, 10 minutes", summary.timeView.getText().toString());
        assertEquals("2 pages read", summary.pagesView.getText().toString());
        assertEquals("The Lighthouse Keeper's Notebook: 10 minutes", minutes.adapter.getItem(0));
        assertEquals("The Lighthouse Keeper's Notebook: 2 pages", pages.adapter.getItem(0));
        stats.pager.setCurrentItem(3);
        assertTrue(activity.findViewById(R.id.indicator_pages).isEnabled());
    }


}
