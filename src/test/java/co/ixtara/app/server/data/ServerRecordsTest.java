/*
 * Parses server JSON into Result records and checks that the data survives writeToParcel with
 * CREATOR and survives toJson. roundTrip compares each record's toJson output against the output
 * after a Parcel copy and after re-parsing its own JSON. The remaining tests re-parse toJson
 * output for single fields and edge cases: missing keys, a missing nested object, a non-object
 * inside an array, and each ResultCMS result type.
 */
package co.ixtara.app.server.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.store.ResultAuthor;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.data.store.ResultCollection;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.server.data.store.ResultShelf;
import co.ixtara.app.server.data.store.ResultStoreBanner;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.server.data.store.ResultTransaction;
import co.ixtara.app.server.data.user.ResultLoginUser;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Function;

/** J25: server records survive JSON → record → Parcel → record → toJson. */
@RunWith(RobolectricTestRunner.class)
public class ServerRecordsTest {

    /**
     * A book carrying nested authors, subscriptions and tags, reused inside the collection, ledger
     * and CMS records.
     */
    static final String BOOK = "{\"book_id\":7,\"bookfile_id\":70,\"title\":\"Dune\",\"price\":12.5,\"rating\":4.5,"
            + "\"preview_percentage\":10,\"authors\":[{\"author_id\":3,\"name\":\"Frank\"}],"
            + "\"subscriptions_available\":[{\"subscription_id\":2,\"expiry_date\":99}],\"tags\":[\"sf\"]}";

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Writes the record, rewinds to position 0 so createFromParcel reads from the start, and
     * builds the copy only from the parcel before recycling it.
     */
    static <T extends Result> T viaParcel(T record, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * The expected string is the record's own toJson output, not the input, so keys the record
     * does not keep do not matter. The checks are string equality, so they also fail on a change
     * in key order or number formatting. The second check proves the constructor accepts what
     * toJson writes.
     */
    static <T extends Result> void roundTrip(String json, Function<JSONObject, T> parse, Parcelable.Creator<T> creator) throws Exception {
        T record = parse.apply(new JSONObject(json));
        String expected = record.toJson().toString();
        assertEquals(expected, viaParcel(record, creator).toJson().toString());
        assertEquals(expected, parse.apply(new JSONObject(expected)).toJson().toString());
    }

    @Test
    public void recordsRoundTripThroughParcelAndJson() throws Exception {
        // Each line parses one record type; the category, collection and ledger item also carry
        // nested records.
        roundTrip(BOOK, ResultBook::new, ResultBook.CREATOR);
        roundTrip("{\"category_id\":1,\"title\":\"Novels\",\"no_of_books\":4,\"sub_categories\":[{\"category_id\":5,\"title\":\"SF\",\"no_of_books\":2}]}",
                ResultCategory::new, ResultCategory.CREATOR);
        roundTrip("{\"collection_id\":9,\"collection_name\":\"Best\",\"books\":[" + BOOK + "]}", ResultCollection::new, ResultCollection.CREATOR);
        roundTrip("{\"SAR\":12.75,\"USD\":3.4,\"subscriptions\":[{\"subscription_id\":1,\"subscription_name\":\"Monthly\"}]}", ResultBalance::new, ResultBalance.CREATOR);
        roundTrip("{\"id\":4,\"type\":\"DEBIT\",\"amount\":5,\"source_type\":\"BOOK\",\"source\":" + BOOK + "}", ResultLedgerItem::new, ResultLedgerItem.CREATOR);
        // The comment holds an escaped newline, which must survive the Parcel and JSON copies.
        roundTrip("{\"book_id\":7,\"rate\":4,\"comment\":\"a\\nb\",\"user_id\":2,\"avatar\":\"https://x.example/a.png\"}", ResultRating::new, ResultRating.CREATOR);
        roundTrip("{\"id\":1,\"amount\":50,\"price\":20,\"price_usd\":5.5}", ResultTopOffPackage::new, ResultTopOffPackage.CREATOR);
        // The user id arrives as the string "8", alongside nested country, devices and rewards.
        roundTrip("{\"user\":{\"id\":\"8\",\"nickname\":\"n\",\"country\":{\"id\":1}},\"access_token\":\"t\",\"devices\":{\"deviceUID\":\"d\"},"
                + "\"social_links\":[1,2],\"profile_rewards\":[{\"amount\":3,\"complete\":1}]}", ResultLoginUser::new, ResultLoginUser.CREATOR);
    }

    @Test
    public void authorNameSurvivesToJson() throws Exception {
        // The author's name must come back through toJson and the constructor.
        ResultAuthor author = new ResultAuthor(new JSONObject("{\"author_id\":3,\"name\":\"Frank\"}"));
        assertEquals("Frank", new ResultAuthor(author.toJson()).name);
    }

    @Test
    public void bookSubscriptionsAndMissingRatingSurviveToJson() throws Exception {
        // No rating key is given. The copy must still keep the book id and the subscription's id 2
        // and expiry 99.
        ResultBook book = new ResultBook(new JSONObject("{\"book_id\":7,\"subscriptions_available\":[{\"subscription_id\":2,\"expiry_date\":99}]}"));
        ResultBook copy = new ResultBook(book.toJson());
        assertEquals(7, copy.bookId);
        assertEquals(2, copy.subscriptions[0].getSubscriptionId());
        assertEquals(99L, copy.subscriptions[0].getExpiryDate());
    }

    @Test
    public void userBookWithoutPricesKeepsItsFields() throws Exception {
        // A user book with no price keys must keep its title and a subscription that has only an
        // id.
        ResultUserBook book = new ResultUserBook(new JSONObject("{\"book_id\":7,\"title\":\"Dune\",\"subscriptions_available\":[{\"subscription_id\":2}]}"));
        ResultUserBook copy = new ResultUserBook(book.toJson());
        assertEquals("Dune", copy.title);
        assertEquals(2, copy.subscriptionsAvailable[0].getSubscriptionId());
    }

    @Test
    public void missingObjectsAndNonObjectBookSurviveToJson() throws Exception {
        // A login with only an access token must keep the token. A ledger item without source gets
        // a ResultTransaction whose description is empty.
        ResultLoginUser login = new ResultLoginUser(new JSONObject("{\"access_token\":\"t\"}"));
        assertEquals("t", new ResultLoginUser(login.toJson()).accessToken);
        assertEquals("", ((ResultTransaction) new ResultLedgerItem(new JSONObject("{\"id\":4}")).source).description);
        // The shelf's books array holds one object and one number. After toJson and re-parsing,
        // the object is a book and the number's entry is null.
        ResultShelf shelf = new ResultShelf(new JSONObject("{\"name\":\"Mine\",\"books\":[{\"title\":\"Dune\"},1]}"));
        ResultShelf copy = new ResultShelf(shelf.toJson());
        assertEquals("Dune", copy.books[0].title);
        assertNull(copy.books[1]);
    }

    @Test
    public void cmsToJsonAndParcelWorkForEveryType() throws Exception {
        // Each ResultCMS type stores its result differently. For "book" it is an object with a
        // header; for "banners" it is an array read as ResultStoreBanner; for "userBooks" it is
        // plain text.
        ResultCMS book = new ResultCMS(new JSONObject("{\"type\":\"book\",\"result\":{\"header\":\"New\",\"book\":" + BOOK + "}}"));
        assertEquals("New", book.toJson().getJSONObject("result").getString("header"));
        ResultCMS banners = new ResultCMS(new JSONObject("{\"type\":\"banners\",\"result\":[{\"type\":\"book\",\"source_data\":\"7\"}]}"));
        assertEquals("7", ((ResultStoreBanner) new ResultCMS(banners.toJson()).results[0]).sourceData);
        ResultCMS userBooks = new ResultCMS(new JSONObject("{\"type\":\"userBooks\",\"result\":\"mine\"}"));
        assertEquals("mine", userBooks.toJson().getString("result"));
        // After a Parcel copy, a userBooks record keeps its text in resultText and has no results
        // array. A banners record still produces non-empty JSON.
        ResultCMS copy = viaParcel(userBooks, ResultCMS.CREATOR);
        assertEquals("mine", copy.resultText);
        assertNull(copy.results);
        assertFalse(viaParcel(banners, ResultCMS.CREATOR).toJson().toString().isEmpty());
    }
}
