/*
 * Drives NativeStoreActivity under Robolectric against the stub.StoreServer, one test per intent
 * extra, and checks each screen against stubs/data/catalogue.json or against results fetched
 * through ApiClient. The server starts once for the class and is reset before each test, and
 * FirebaseApp instances are cleared after each test. Data reaches the screens asynchronously, so
 * tests open an activity with open, then poll with await until shows, screen or adapter sees the
 * expected state. The last test logs in, then adds, edits and deletes a rating through the book
 * screen's dialog and checks the server's rating list after each step.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.widgets.BookRatingWidget;
import co.ixtara.app.widgets.PackageView;
import co.ixtara.app.widgets.TouchImageView;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J16: each extra of NativeStoreActivity opens its screen with the stand-in's data; J22: rating round trip. */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    /**
     * Runs once before any test in the class, so the server is already up when setup triggers the
     * first fetch.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        stub.StoreServer.start();
    }

    /**
     * Runs before every test, after the class-level start.
     */
    @Before
    public void resetServer() throws Exception {
        stub.StoreServer.reset();
    }

    /**
     * Runs after every test, so the next test's application starts with no FirebaseApp instances
     * left over.
     */
    @After
    public void forgetFirebaseApp() throws Exception {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Polls up to 400 times, idling the main looper and then sleeping 20 ms each round, which is
     * about 8 seconds of sleep at most. The loop stops as soon as the condition holds. The
     * condition is checked once more afterwards, so a result that arrives during the last sleep
     * still passes, and a condition that never holds fails the test.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Copies the given extras onto an explicit intent for NativeStoreActivity. Robolectric's setup
     * then drives the activity to resumed. Only the activity is returned; the controller is
     * dropped.
     */
    private static NativeStoreActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeStoreActivity.class).putExtras(extras);
        return Robolectric.buildActivity(NativeStoreActivity.class, intent).setup().get();
    }

    /**
     * Returns null when no fragment sits in R.id.fragmentContainer. The empty-screen tests assert
     * on that null, and await conditions check it before searching the view.
     */
    private static View screen(NativeStoreActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return fragment == null ? null : fragment.getView();
    }

    /**
     * Expects the fragment to be attached already, because a null screen or a missing id makes the
     * cast or the call throw.
     */
    private static RecyclerView.Adapter<?> adapter(NativeStoreActivity activity, int id) {
        return ((RecyclerView) screen(activity).findViewById(id)).getAdapter();
    }

    /**
     * Depth-first search for a TextView whose whole text equals the argument; a partial match does
     * not count. A null view returns false, since instanceof is false for null.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Reads and parses the JSON file again on every call; list names one of its top-level arrays.
     */
    private static JSONArray catalogue(String list) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json")), "UTF-8")).getJSONArray(list);
    }

    /**
     * Counts the books whose integer field key equals value, so the expected list size is derived
     * from the same data the server serves.
     */
    private static int booksWhere(String key, int value) throws Exception {
        int count = 0;
        for (int i = 0; i < catalogue("books").length(); i++) {
            count += catalogue("books").getJSONObject(i).getInt(key) == value ? 1 : 0;
        }
        return count;
    }

    @Test
    public void homeShowsTheCmsSectionsOnTheBoundLayout() throws Exception {
        // extra_type 0 opens the home screen. Once the first section title appears, the other two
        // are expected to be there already, without waiting again.
        NativeStoreActivity activity = open(new Intent().putExtra("extra_type", 0));
        await(() -> shows(screen(activity), "Author of the month"));
        assertTrue(shows(screen(activity), "Book of the week"));
        assertTrue(shows(screen(activity), "Staff picks"));
        // S8: the views bound in onCreate are those on screen
        assertTrue(activity.findViewById(R.id.sliding_layout) == activity.slidingLayout);
    }

    @Test
    public void categoriesOpenTheirReallyFilteredListsUnderTheBalanceBar() throws Exception {
        // extra_type 1 opens the category list; the test waits for one category title before going
        // on.
        NativeStoreActivity categories = open(new Intent().putExtra("extra_type", 1));
        await(() -> shows(screen(categories), "Short stories"));

        // The balance is set before the list opens so the bar shows it from the start:
        // {"SAR":12.5} is expected as "12.50 SAR", with two decimals and the currency after the
        // amount.
        AccountManager.getInstance(categories).setBalance(new ResultBalance(new JSONObject("{\"SAR\":12.5}")));
        NativeStoreActivity list = open(new Intent().putExtra("category_id", 12).putExtra("category_title", "Short stories"));
        await(() -> adapter(list, R.id.book_list) != null);
        // The list must hold exactly the books of category 12, and the next assert requires that
        // to be fewer than all books, so an unfiltered list would fail.
        assertEquals(booksWhere("category_id", 12), adapter(list, R.id.book_list).getItemCount());
        assertTrue(booksWhere("category_id", 12) < catalogue("books").length());
        assertEquals(View.VISIBLE, list.storeBar.getVisibility());
        assertEquals("12.50 SAR", list.userBalanceView.getText().toString());

        // The new balance shows only after BalanceChangedEvent is posted and the main looper runs;
        // {"SAR":3} becomes "3.00 SAR".
        AccountManager.getInstance(list).setBalance(new ResultBalance(new JSONObject("{\"SAR\":3}")));
        EventBus.getDefault().post(new BalanceChangedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.00 SAR", list.userBalanceView.getText().toString());
        // S9: the balance opens the top-off; transactions open the ledger
        list.userBalanceView.performClick();
        // getNextStartedActivity removes the intent it returns, so the following call sees the
        // transactions click's intent and not this one.
        assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("extra_topoff", false));
        list.findViewById(R.id.store_bar_transactions).performClick();
        assertEquals(UserTransactionsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void publisherListNeedsItsTitle() throws Exception {
        // The publisher list is opened with both the id and the title extras.
        NativeStoreActivity list = open(new Intent().putExtra("publisher_id", 1).putExtra("publisher_title", "Harbour Press"));
        await(() -> adapter(list, R.id.book_list) != null);
        assertEquals(booksWhere("publisher_id", 1), adapter(list, R.id.book_list).getItemCount());
        // S12: the id alone is not a publisher list
        assertNull(screen(open(new Intent().putExtra("publisher_id", 1))));
    }

    @Test
    public void bookByIdShowsItsDetailDownloadsReadsAndLeadsToAllRatings() throws Exception {
        NativeStoreActivity book = open(new Intent().putExtra("book_id", 1));
        // Waits for a rating comment, which shows only after the book detail and its ratings have
        // loaded.
        await(() -> screen(book) != null && shows(screen(book), "The storm chapter is the best."));
        assertTrue(shows(screen(book), "The Lighthouse Keeper's Notebook"));
        assertTrue(book.findViewById(R.id.sliding_layout) == book.slidingLayout);

        // Download: the local record first, then the download of its file
        screen(book).findViewById(R.id.read_button).performClick();
        Intent download;
        // Skips any services started before the download until one carries ACTION_DOWNLOAD. The
        // first click thus creates the local record and requests book 1's file.
        do download = shadowOf(book).getNextStartedService(); while (!DownloadService.ACTION_DOWNLOAD.equals(download.getAction()));
        assertEquals(1, ((DownloadRequest) download.getParcelableExtra(DownloadService.EXTRA_DOWNLOAD_REQUEST)).getBookId());
        // Giving the local record a downloaded file path makes the same button open ReaderActivity
        // on the second click instead of downloading again. The expected file id 101 matches that
        // file's name.
        Book local = Database.getInstance(book).getBookById(1);
        local.setFilePath(LocalStorageTest.downloadedFile("101.jarirreader"));
        Database.getInstance(book).updateBook(local);
        screen(book).findViewById(R.id.read_button).performClick();
        Intent read = shadowOf(book).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(101, ((Book) read.getSerializableExtra("book")).getFileId());

        // show_all starts another NativeStoreActivity. The test opens it itself from the captured
        // intent and expects the book's two ratings under its title.
        screen(book).findViewById(R.id.show_all).performClick();
        NativeStoreActivity ratings = open(shadowOf(book).getNextStartedActivity());
        await(() -> adapter(ratings, R.id.ratings_list) != null);
        assertEquals(2, adapter(ratings, R.id.ratings_list).getItemCount());
        assertTrue(shows(screen(ratings), "The Lighthouse Keeper's Notebook"));
    }

    @Test
    public void bookByIdFetchedAfterTheUserLeftShowsOnReturn() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // Async tasks are collected rather than run, so the fetch for book 1 is still pending when
        // the activity is paused and stopped.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<NativeStoreActivity> book = Robolectric.buildActivity(NativeStoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeStoreActivity.class).putExtra("book_id", 1)).setup();
        book.pause().stop();
        // The default executor is restored before the collected fetches run. They then finish
        // while the screen is stopped, and the book must still show once it is started and
        // resumed.
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetches.forEach(Runnable::run);   // the fetch ends after the screen was left
        shadowOf(Looper.getMainLooper()).idle();
        book.start().resume();
        await(() -> screen(book.get()) != null && shows(screen(book.get()), "The Lighthouse Keeper's Notebook"));
    }

    @Test
    public void aBookIdTheStoreDoesNotHaveLeavesTheScreenEmpty() {
        // Runs async tasks inline, so the fetch for the unknown book 999 finishes during open.
        // Idling the looper delivers any posted result, and no fragment may be added.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NativeStoreActivity book = open(new Intent().putExtra("book_id", 999));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen(book));
    }

    @Test
    public void anAudiobookWhoseFileIsGoneOffersItsDownload() throws Exception {
        // Book 4 is stored locally as audio, with a path under the files directory where no file
        // is written. The detail button must therefore offer "Download" instead of reading.
        Book gone = LocalStorageTest.book(4, 104, "The Night Train");
        gone.format = "audio";
        gone.setFilePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "104.jarirreader").getPath());
        Database.getInstance(RuntimeEnvironment.getApplication()).insertBook(gone);
        NativeStoreActivity book = open(new Intent().putExtra("book_id", 4));
        await(() -> screen(book) != null);
        assertEquals("Download", ((TextView) screen(book).findViewById(R.id.read_button)).getText().toString());
    }

    @Test
    public void coverLoadsWithoutTheBar() throws Exception {
        // For a cover the fragment's root view is a TouchImageView. The test waits until it has a
        // drawable, and the store bar must be hidden.
        NativeStoreActivity cover = open(new Intent().putExtra("cover", "https://cdn.example/images/2f5d8a.png"));
        await(() -> ((TouchImageView) screen(cover)).getDrawable() != null);
        assertEquals(View.GONE, cover.storeBar.getVisibility());
    }

    @Test
    public void topOffListsThePackagesByAmount() throws Exception {
        // Waits until the packages container has one child per catalogue package. It then expects
        // "topoff_25" first and "topoff_100" third, which is the amount order.
        NativeStoreActivity topOff = open(new Intent().putExtra("extra_topoff", true));
        ViewGroup packages = screen(topOff).findViewById(R.id.packages);
        int count = catalogue("topoff_packages").length();
        await(() -> packages.getChildCount() == count);
        assertEquals("topoff_25", ((PackageView) packages.getChildAt(0)).getBundle());
        assertEquals("topoff_100", ((PackageView) packages.getChildAt(2)).getBundle());
    }

    @Test
    public void checkoutLoadsThePageWithItsTokenAndStaysCancelled() throws Exception {
        // Nothing is awaited: the checkout URL, built from the token and EXTRA_ID, is already
        // loaded after setup. The result stays RESULT_CANCELED until the page reports otherwise.
        NativeStoreActivity checkout = open(new Intent().putExtra("extra_checkout_token", "T1").putExtra("EXTRA_ID", "1"));
        assertEquals("https://api.store.example/checkout?token=T1&book_id=1", shadowOf((WebView) screen(checkout)).getLastLoadedUrl());
        assertEquals(View.GONE, checkout.storeBar.getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(checkout).getResultCode());
    }

    /**
     * The dialog is a child fragment of the container's fragment with tag "rating-dialog". It must
     * already be shown, so callers idle the main looper after opening it. The stars and comment
     * are set before submit is clicked.
     */
    private static void rateInDialog(NativeStoreActivity activity, int stars, String comment) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager().findFragmentByTag("rating-dialog");
        ((RatingBar) dialog.getView().findViewById(R.id.rating_bar)).setRating(stars);
        ((EditText) dialog.getView().findViewById(R.id.rating_comment)).setText(comment);
        dialog.getView().findViewById(R.id.rating_submit).performClick();
    }

    @Test
    public void ratingIsAddedEditedAndDeletedOnTheServer() throws Exception {
        // Logs in through ApiClient and stores the user in AppSession, so ratings are sent as that
        // user; me is the id the server must record.
        ApiClient client = ApiClient.getInstance(RuntimeEnvironment.getApplication());
        ResultLoginUser user = (ResultLoginUser) client.login("reader@mail.example", "secret").getResults().get(0);
        AppSession.getInstance(RuntimeEnvironment.getApplication()).setLoginUser(user);
        int me = AppSession.getInstance(RuntimeEnvironment.getApplication()).getUserId();

        // Book 3 already has one rating from the catalogue ("Short but clear."), which is why the
        // counts below are 2 and then 1.
        NativeStoreActivity book = open(new Intent().putExtra("book_id", 3));
        await(() -> screen(book) != null && shows(screen(book), "Short but clear."));
        BookRatingWidget widget = screen(book).findViewById(R.id.rating_widget);

        widget.findViewById(R.id.user_add_rating).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rateInDialog(book, 4, "Good");
        await(() -> shows(widget, "Good"));
        // After the user's own rating is added, the add button is hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.user_add_rating).getVisibility());

        // Touching item 0 opens the dialog for the user's own rating, which is expected first in
        // the list. Submitting edits that rating: the server still has 2 ratings, and the first is
        // the user's with 2 stars.
        widget.onRatingItemTouch(null, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        rateInDialog(book, 2, "Meh");
        await(() -> shows(widget, "Meh"));
        assertEquals(2, client.getRatings(3).getResults().size());
        ResultRating mine = (ResultRating) client.getRatings(3).getResults().get(0);
        assertEquals(me, mine.userId);
        assertEquals(2, mine.rate);

        widget.onRatingItemTouch(null, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) book.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager().findFragmentByTag("rating-dialog");
        // Deleting from the same dialog removes the user's rating from the widget and leaves only
        // the original rating on the server.
        dialog.getView().findViewById(R.id.rating_delete).performClick();
        await(() -> !shows(widget, "Meh"));
        assertEquals(1, client.getRatings(3).getResults().size());
    }
}
