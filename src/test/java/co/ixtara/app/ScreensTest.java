/*
 * Robolectric tests that build each screen MainActivity opens and drive it with clicks, key
 * actions, scanned frames and activity results. They talk to a stub store server that is started
 * once for the class and reset before every test. App-wide singletons such as ApiClient,
 * AppSession and ProfileManager carry the signed-in user and settings between a test's steps.
 * Screens that load over the network are checked through eventually, which keeps running
 * main-looper work until a condition holds. The scan and scanner helpers feed QR frames straight
 * to the scanner's callback, so no camera is involved.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jarir.reader.R;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.SourceData;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.StoreServer;

/** The screens MainActivity opens: settings, QR scan, transactions, search and the profile. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application, used as the context for the singletons and as the target of
     * shadowOf for started services and content streams.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static because JUnit runs it once before any test of the class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    /**
     * Runs before every test, so each one starts from the server's reset state rather than from
     * what an earlier test left.
     */
    @Before
    public void resetServer() throws Exception {
        StoreServer.reset();
    }

    /**
     * Drops the FirebaseApp instances set up during the test, so the next test's screens start
     * without one.
     */
    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Polls up to 100 times, about five seconds in all: each round runs the main looper's pending
     * work and then sleeps 50 ms. The final assert checks the condition once more, so a timeout
     * fails the test. If the condition turns true after the third round, the loop stops when i
     * reaches 3.
     */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // Work that is posted to the main thread only runs when the looper is idled, so
            // without this a loaded result would never reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Takes the first login result as the signed-in user and stores it in AppSession, where later
     * screens read it. A failed login would break the get(0) or the cast here instead of in the
     * test's asserts.
     */
    void signIn(String email) {
        ApiResponse login = ApiClient.getInstance(app).login(email, "secret");
        AppSession.getInstance(app).setLoginUser((ResultLoginUser) login.getResults().get(0));
    }

    /** The title and description of a list row. */
    static String text(ListView list, int row) {
        // A null convertView makes the adapter inflate a fresh row, which is never attached to the
        // screen. The row layout must contain both a title and a description view.
        android.view.View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.title)).getText() + " | " + ((TextView) view.findViewById(R.id.description)).getText();
    }

    @Test
    public void settingsSwitchesReachProfileManagerWhenTheUserGoesBack() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ProfileManager profile = ProfileManager.getInstance(app);
        // Each click flips a switch in the fragment only. The assert below shows that the profile
        // still reads keep-screen-on as off.
        settings.keepScreenOn.performClick();
        settings.volumeKeys.performClick();
        settings.bundleBanner.performClick();
        assertFalse(profile.isKeepScreenOn());

        // Going back is what writes the switches to ProfileManager and finishes the activity.
        // Keep-screen-on and volume keys end on, and the bundle banner ends off.
        activity.onBackPressed();
        assertTrue(profile.isKeepScreenOn());
        assertTrue(profile.isVolumeKeysEnabled());
        assertFalse(profile.isBundleBannerEnabled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDictionaryDownloadShowsItsResult() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        activity.findViewById(R.id.dictionary_download).performClick();
        assertEquals("Downloading the dictionary: 0%", settings.dictionaryStatus.getText().toString());
        // The download request is the last service started by the click.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent download = started.get(started.size() - 1);
        assertEquals("co.ixtara.app.services.action.DOWNLOAD_DICTIONARY", download.getAction());
        // Calling onHandleIntent directly runs the download on the test thread, so the status text
        // has changed by the time the next line reads it.
        Robolectric.buildService(DictionaryDownloadService.class, download).create().get().onHandleIntent(download);
        assertEquals("The dictionary is installed", settings.dictionaryStatus.getText().toString());
    }

    /** What the camera would hand on: the frame of a QR code holding the text, and its decoding. */
    static BarcodeResult scan(String text) throws Exception {
        // Builds an NV21 buffer: one luma byte per pixel, then interleaved chroma at half
        // resolution, width*height/2 bytes. A 200 by 200 matrix gives 40000 + 20000 = 60000 bytes.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int width = code.getWidth(), height = code.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour. The luma bytes are overwritten below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become luma 0 and light ones 255.
                nv21[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Rotation is 0, and the crop covers the whole frame, so createSource reads the full
        // image.
        SourceData frame = new SourceData(nv21, width, height, ImageFormat.NV21, 0);
        frame.setCropRect(new Rect(0, 0, width, height));
        // Decodes the frame with ZXing, as the scanner library would. If no code is found, decode
        // throws instead of returning.
        return new BarcodeResult(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame.createSource()))), frame);
    }

    static QrReaderActivity scanner(Intent intent) {
        QrReaderActivity scanner = Robolectric.buildActivity(QrReaderActivity.class, intent).setup().get();
        scanner.scanFeedback.setBeepEnabled(false);   // no sound device here
        return scanner;
    }

    @Test
    public void aScannedBookLinkReturnsItsIdAndAUrlWhenOneIsAskedFor() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        QrReaderActivity scanner = scanner(new Intent(app, QrReaderActivity.class));
        scanner.barcodeCallback.barcodeResult(scan("hello"));
        assertFalse(scanner.isFinishing());
        // 98765432109 is larger than the int maximum of 2147483647, so this book link is not taken
        // and the scanner keeps waiting.
        scanner.barcodeCallback.barcodeResult(scan("https://books.example/book/98765432109/typo"));
        assertFalse(scanner.isFinishing());
        // A plain http book link is accepted. Its id, 42, comes back as the book_id extra with
        // RESULT_OK, and the scanner closes.
        scanner.barcodeCallback.barcodeResult(scan("http://books.example/book/42/the-title"));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(42, shadowOf(scanner).getResultIntent().getIntExtra("book_id", 0));
        assertTrue(scanner.isFinishing());

        // With need_url set, a scan is answered with the web address itself in the url extra. Text
        // that is not an address is ignored.
        Intent needUrl = new Intent(app, QrReaderActivity.class).putExtra("need_url", true);
        scanner = scanner(needUrl);
        scanner.barcodeCallback.barcodeResult(scan("not an address"));
        assertFalse(scanner.isFinishing());
        scanner.barcodeCallback.barcodeResult(scan("https://www.example.com/page"));
        assertEquals("https://www.example.com/page", shadowOf(scanner).getResultIntent().getStringExtra("url"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theLedgerShowsTheAccountsEntries() throws Exception {
        signIn("buyer@books.example");
        // Gives this account one book, and its single ledger entry is checked below.
        StoreServer.grantBook("buyer@books.example", 3);
        UserTransactionsActivity activity = Robolectric.buildActivity(UserTransactionsActivity.class).setup().get();
        LedgerFragment ledger = (LedgerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The ledger loads in the background, so the list is read only after items fills.
        eventually(() -> !ledger.items.isEmpty());
        ListView list = ledger.getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        // The timestamp differs on each run, so only its yyyy-MM-dd HH:mm shape is matched.
        assertTrue(text(list, 0), text(list, 0).matches("10\\.00 SAR \\| DEBIT · A Pocket Guide to Tides · \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void aQueryListsTheMatchingBooksAndATapOpensTheBookInTheStore() throws Exception {
        SearchResultsActivity activity = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
        SearchResultsFragment search = (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        search.queryView.setText("tides");
        // Acts as the keyboard's search key, which is what starts the query.
        search.queryView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        eventually(() -> !search.books.isEmpty());
        ListView list = search.getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertTrue(text(list, 0).startsWith("A Pocket Guide to Tides | "));

        shadowOf(list).performItemClick(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeStoreActivity.class.getName(), store.getComponent().getClassName());
        // The store screen gets the tapped book as a parcelable, with id 3.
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
        // The pager's page fragments are found by tags built from the pager id and the position.
        // Position 3 is awaited first so that pages 1 to 3 all exist before the casts below.
        eventually(() -> fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 3)) != null);
        SummaryFragment summary = (SummaryFragment) fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 1));
        ReadingStatsFragment minutes = (ReadingStatsFragment) fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 2));
        ReadingStatsFragment pages = (ReadingStatsFragment) fragments.findFragmentByTag(UserProfileWidget.makeFragmentTag(R.id.view_pager, 3));
        // Summary, minutes and pages fill in separately, so the test waits until each one shows
        // data.
        eventually(() -> summary.pagesView.getText().length() > 0 && minutes.adapter.getCount() > 0 && pages.adapter.getCount() > 0);
        assertEquals("0 days, 0 hours, 10 minutes", summary.timeView.getText().toString());
        assertEquals("2 pages read", summary.pagesView.getText().toString());
        assertEquals("The Lighthouse Keeper's Notebook: 10 minutes", minutes.adapter.getItem(0));
        assertEquals("The Lighthouse Keeper's Notebook: 2 pages", pages.adapter.getItem(0));
        // Moving the pager to position 3 turns on the pages indicator.
        stats.pager.setCurrentItem(3);
        assertTrue(activity.findViewById(R.id.indicator_pages).isEnabled());
    }

    @Test
    public void aPickedPictureBecomesTheProfilePhotoOfBothHeaders() throws Exception {
        signIn("reader@books.example");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        UserPhotoWidget photo = activity.findViewById(R.id.profile_photo);
        photo.profilePicture.performClick();
        // Tapping the photo asks for any image through ACTION_GET_CONTENT and expects a result
        // back.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // A 40 by 30 picture in one colour, sent as PNG through a registered content URI. The
        // activity reads it just as it would read a gallery pick.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF00796B);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        // MainActivity is built after the pick, so its header can only show the picture if the
        // choice outlives AccountActivity.
        UserPhotoWidget start = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.user_photo);
        for (UserPhotoWidget header : new UserPhotoWidget[]{photo, start}) {
            Bitmap shown = ((BitmapDrawable) header.profilePicture.getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());
            // The width of 40 shows the picture is not rescaled, and the centre pixel (20, 15)
            // shows its colour survived the PNG round trip.
            assertEquals(0xFF00796B, shown.getPixel(20, 15));
        }
    }
}
