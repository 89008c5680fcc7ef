/*
 * Calls ApiClient against StoreServer, started once for the class and reset before each test, and
 * checks both the status codes and what AppSession, AccountManager, SyncManager, Database,
 * UuidStore and ReadingProgressStore keep afterwards. A status code of 0 means success; the first
 * helper asserts it and returns the first result cast to the wanted type. Tests that need an
 * account call signIn first, which puts the login result in AppSession. The last test stops the
 * server to check that a call with no answer returns null, then restarts it.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.books.ResultMark;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.books.ResultUuid;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultBuyIntent;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.server.data.store.ResultSubCategory;
import co.ixtara.app.server.data.user.ResultLoginUser;

import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.StoreServer;

/** ApiClient's calls, each a real request to the stand-in server, and what the app keeps of them. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * The account every sign-in here uses; password "secret" signs in and "other" is refused with
     * 401.
     */
    static final String EMAIL = "reader@mail.example";

    private Context context;
    private ApiClient api;
    /**
     * Counts BalanceChangedEvent posts while this instance is registered on the default EventBus.
     */
    private int balanceEvents;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @Before
    public void setUp() throws Exception {
        StoreServer.reset();
        context = RuntimeEnvironment.getApplication();
        api = ApiClient.getInstance(context);
    }

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    @Subscribe
    public void onEvent(BalanceChangedEvent event) {
        balanceEvents++;
    }

    private void signIn() {
        // Signs in with the fixed account and keeps the first result as the session user; without
        // it the balance call answers 401 as in the first test.
        AppSession.getInstance(context).setLoginUser((ResultLoginUser) api.login(EMAIL, "secret").getResults().get(0));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Result> T first(ApiResponse response) {
        // The server's status message becomes the assertion message, so a failed call reports its
        // reason.
        assertEquals(response.getStatus().getMessage(), 0, response.getStatus().getCode());
        // The unchecked cast follows the caller's target type; a wrong one fails with
        // ClassCastException at the assignment.
        return (T) response.getResults().get(0);
    }

    @Test
    public void signInThenAccountSyncKeepsBalanceAndPlans() {
        ApiResponse guest = api.getBalance();
        assertEquals(401, guest.getStatus().getCode());
        assertTrue(guest.getResults().isEmpty());

        ResultLoginUser user = first(api.login(EMAIL, "secret"));
        assertEquals(EMAIL, user.user.email);
        assertFalse(user.accessToken.isEmpty());
        assertEquals(401, api.login(EMAIL, "other").getStatus().getCode());
        AppSession.getInstance(context).setLoginUser(user);

        EventBus.getDefault().register(this);
        try {
            // Two syncs in a row must post exactly one BalanceChangedEvent, as counted below.
            AccountSync.sync(context);
            AccountSync.sync(context);
        } finally {
            // Unregistering in finally keeps this instance off the shared default bus even if a
            // sync throws.
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, balanceEvents);
        assertEquals(0f, AccountManager.getInstance(context).getBalance().sar, 0);
        assertEquals(0, AccountManager.getInstance(context).getBalance().subscriptions.length);
        // Sync also stores the subscription plans in server order, monthly before annual.
        assertEquals("sub_monthly", SyncManager.getInstance(context).getSubscriptionPlans().get(0).getBundleId());
        assertEquals("sub_annual", SyncManager.getInstance(context).getSubscriptionPlans().get(1).getBundleId());
    }

    @Test
    public void bookListsComeFilteredFromTheCatalogue() {
        ResultCategory knowledge = null;
        for (Result result : api.getCategories().getResults()) {
            if (((ResultCategory) result).title.equals("Knowledge")) {
                knowledge = (ResultCategory) result;
            }
        }
        Set<Integer> ids = new HashSet<>();
        ids.add(knowledge.categoryId);
        for (ResultSubCategory sub : knowledge.subCategories) {
            ids.add(sub.categoryId);
        }
        // A category's books include those of its subcategories: each book's category is in ids,
        // and the count equals the category's noOfBooks.
        List<Result> books = api.getBooks("category_id", String.valueOf(knowledge.categoryId)).getResults();
        assertEquals(knowledge.noOfBooks, books.size());
        for (Result book : books) {
            assertTrue(ids.contains(((ResultBook) book).categoryId));
        }
        // An empty query returns the whole catalogue, which must hold more than this one category.
        assertTrue(books.size() < api.getBooks("query", "").getResults().size());

        ResultBook tides = first(api.getBooks("query", "TIDES"));
        assertEquals(tides.title, ((ResultBook) first(api.fetchBook(tides.bookId))).title);
        assertEquals("pdf", tides.fileType);
        // An unknown book id gives 404, and an unknown filter key such as "shelf" gives 400.
        assertEquals(404, api.fetchBook(999).getStatus().getCode());
        assertEquals(400, api.getBooks("shelf", "1").getStatus().getCode());
    }

    @Test
    public void storeHomeSectionsComeInOrder() {
        List<String> types = new ArrayList<>();
        for (Result section : api.getCms().getResults()) {
            types.add(((ResultCMS) section).type);
        }
        assertEquals("[banners, book, collection, author, collection]", types.toString());
        ResultCMS banners = first(api.getCms());
        // The first home section holds three banners.
        assertEquals(3, banners.results.length);
    }

    @Test
    public void ratingIsStoredAveragedAndDeleted() {
        signIn();
        ResultBook before = first(api.fetchBook(3));
        ResultRating mine = first(api.rateBook(3, 5, "Clear"));
        assertEquals(5, mine.rate);
        assertEquals("Clear", ((ResultRating) first(api.getRatings(3))).comment);
        // The expected average assumes one earlier rating: an old rating of 4 with the new 5 gives
        // 4.5, checked to within 0.01.
        assertEquals((before.rating + 5) / 2, ((ResultBook) first(api.fetchBook(3))).rating, 0.01);
        // A rate of 9 is out of range and refused with 400.
        assertEquals(400, api.rateBook(3, 9, "").getStatus().getCode());

        assertEquals(0, api.deleteRating(3).getStatus().getCode());
        // Deleting again fails with a non-zero code, since the rating is already gone, and the
        // average returns to its old value.
        assertNotEquals(0, api.deleteRating(3).getStatus().getCode());
        assertEquals(before.rating, ((ResultBook) first(api.fetchBook(3))).rating, 0.01);
    }

    @Test
    public void savedMarkComesBackOnceAndGoesWhenDeleted() {
        signIn();
        MarkRecord mark = new MarkRecord(101, 10, 42, MarkRecord.TYPE_NOTE, "first", 2, 7);
        assertEquals(0, api.saveMark(mark).getStatus().getCode());
        mark.setText("second");
        // Saving the same mark a second time updates it instead of adding another: getMarks below
        // returns one mark with the later text.
        assertEquals(0, api.saveMark(mark).getStatus().getCode());

        ApiResponse marks = api.getMarks(0);
        assertEquals(1, marks.getResults().size());
        ResultMark saved = first(marks);
        assertEquals(101, saved.bookfileId);
        assertEquals(10, saved.fromOffset);
        assertEquals(42, saved.toOffset);
        assertEquals("second", saved.displayText);
        assertEquals(2, saved.markColor);
        // With Integer.MAX_VALUE as the argument the saved mark is no longer returned, while 0
        // returns it.
        assertEquals(0, api.getMarks(Integer.MAX_VALUE).getResults().size());

        assertEquals(0, api.deleteMark(mark).getStatus().getCode());
        assertTrue(api.getMarks(0).getResults().isEmpty());
    }

    @Test
    public void syncUuidsAnswersTheAcknowledgedOnes() throws Exception {
        signIn();
        UuidStore store = UuidStore.getInstance(context);
        store.addUuid(new BookUuid("0f8fad5b-d9cb-469f-a165-70867728950e", 1));
        // A malformed uuid is stored locally but the server acknowledges only the well-formed one.
        store.addUuid(new BookUuid("not-a-uuid", 2));
        List<Result> acknowledged = api.syncUuids(store.getUuids()).getResults();
        assertEquals(1, acknowledged.size());
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", ((ResultUuid) acknowledged.get(0)).uuid);
    }

    @Test
    public void libraryHoldsProgressAndReadingStats() {
        signIn();
        assertEquals(0, api.addToLibrary(1).getStatus().getCode());
        assertEquals(404, api.addToLibrary(999).getStatus().getCode());
        assertEquals(0, api.syncBookProgress(101, 500, 50).getStatus().getCode());

        ResultUserBook book = first(api.getLibrary());
        assertEquals(1, book.bookId);
        assertEquals(500, book.position);
        // A book added to the library has bookAccess 0 and holds position 500 from the progress
        // call.
        assertEquals(0, book.bookAccess, 0);
        ResultReadingStats stats = first(api.getReadingStats());
        // After the progress sync the reading stats total 10 minutes, and the chart's first label
        // is the library book's title.
        assertEquals(10, stats.totalInMinutes);
        assertEquals(book.title, stats.chartValueLabels[0]);
    }

    @Test
    public void storeSellsNothingUntilATestGrantsTheBook() throws Exception {
        signIn();
        // The purchase status follows the credit amount sent: 0 gives NOT_ENOUGH_CREDIT, 50 gives
        // CREDIT_CHANGED, and once the book is granted, 0 gives HAS_BOOK.
        assertEquals("NOT_ENOUGH_CREDIT", ((ResultStatus) first(api.buyWithCredit(1, 0f))).status);
        assertEquals("CREDIT_CHANGED", ((ResultStatus) first(api.buyWithCredit(1, 50f))).status);
        ResultBuyIntent intent = first(api.getBuyIntent(1));
        // Without the book the buy intent asks for a topup of tier topoff_25, and the ledger is
        // still empty.
        assertEquals("topup", intent.action);
        assertEquals("topoff_25", intent.tierId);
        assertTrue(api.getLedger().getResults().isEmpty());
        assertEquals(3, api.getTopOffPackages().getResults().size());

        Book sample = new Book((ResultBook) first(api.fetchBook(1)));
        Database.getInstance(context).insertBook(sample);
        // After the grant the buy intent reports has-book and the ledger's first item has amount
        // 25.
        StoreServer.grantBook(EMAIL, 1);
        assertEquals("HAS_BOOK", ((ResultStatus) first(api.buyWithCredit(1, 0f))).status);
        assertEquals("has-book", ((ResultBuyIntent) first(api.getBuyIntent(1))).action);
        assertEquals(25f, ((ResultLedgerItem) first(api.getLedger())).amount, 0);

        ReadingProgressStore progress = ReadingProgressStore.getInstance(context);
        // refresh completes in the background, so the loop polls every 50 ms for at most 100 tries
        // (about 5 seconds) until book 1 shows a pending unlock.
        progress.refresh();
        for (int i = 0; i < 100 && !progress.hasPendingUnlock(1); i++) {
            Thread.sleep(50);
        }
        assertTrue(progress.hasPendingUnlock(1));
        progress.clearPendingUnlock(1);
        assertFalse(progress.hasPendingUnlock(1));
    }

    @Test
    public void noAnswerGivesNull() throws Exception {
        // With the server stopped the call gets no answer and returns null instead of a response;
        // the server restarts in finally so the class's later tests still reach it.
        StoreServer.stop();
        try {
            assertNull(api.fetchBook(1));
        } finally {
            StoreServer.start();
        }
    }
}
