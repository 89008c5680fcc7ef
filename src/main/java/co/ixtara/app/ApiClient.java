package co.ixtara.app;

import android.content.Context;
import android.text.TextUtils;

import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.books.ResultMark;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.data.books.ResultUserBook;
import co.ixtara.app.server.data.books.ResultUuid;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultBuyIntent;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.server.data.store.ResultSingleLoginToken;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.server.data.user.ResultLoginUser;

import com.jarir.reader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's one client for its server (the store and the user's account) at R.string.api_base_url.
 * Every call is a blocking HTTPS request (callers run it off the main thread) that carries the
 * signed-in user's access token; it returns the server's JSON answer as an ApiResponse, or null
 * when there was no answer.
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static ApiClient instance;
    private final Context context;
    private final HttpUrl baseUrl;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized ApiClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ApiClient(app);
        }
        return instance;
    }

    private ApiClient(Context context) {
        this.context = context;
        baseUrl = HttpUrl.get(context.getString(R.string.api_base_url));
    }

    public ApiResponse login(String email, String password) {
        return send(post("login", json("email", email, "password", password)), ResultLoginUser::new);
    }

    public ApiResponse getBalance() {
        return send(get("balance"), ResultBalance::new);
    }

    public ApiResponse getSubscriptionPlans() {
        return send(get("subscription-plans"), ResultSubscriptionPlan::new);
    }

    /** The store's home sections, in order. */
    public ApiResponse getCms() {
        return send(get("cms"), ResultCMS::new);
    }

    public ApiResponse getCategories() {
        return send(get("categories"), ResultCategory::new);
    }

    /** The books that match: filter is "category_id", "tag", "author_id", "publisher_id", "collection_id" or "query". */
    public ApiResponse getBooks(String filter, String value) {
        return send(new Request.Builder().url(baseUrl.resolve("books").newBuilder().addQueryParameter(filter, value).build()), ResultBook::new);
    }

    public ApiResponse fetchBook(int bookId) {
        return send(get("books/" + bookId), ResultBook::new);
    }

    public ApiResponse getRatings(int bookId) {
        return send(get("books/" + bookId + "/ratings"), ResultRating::new);
    }

    /** Sets the user's own rating of the book; the answer holds it. */
    public ApiResponse rateBook(int bookId, int rating, String comment) {
        return send(post("books/" + bookId + "/ratings", json("rate", rating, "comment", comment)), ResultRating::new);
    }

    public ApiResponse deleteRating(int bookId) {
        return send(new Request.Builder().url(baseUrl.resolve("books/" + bookId + "/ratings")).delete(), null);
    }

    public ApiResponse addToLibrary(int bookId) {
        return send(post("library", json("book_id", bookId)), null);
    }

    /** The user's books; book_access 1 marks a bought one. */
    public ApiResponse getLibrary() {
        return send(get("library"), ResultUserBook::new);
    }

    /** Buys the book with the account's credit; balanceSar is the balance the app shows. */
    public ApiResponse buyWithCredit(int bookId, float balanceSar) {
        return send(post("books/" + bookId + "/buy", json("balance", balanceSar)), item -> new ResultStatus(item.optString("status")));
    }

    /** The purchase route the server picks for the book: "use-credit", "topup", "archived" or "has-book". */
    public ApiResponse getBuyIntent(int bookId) {
        return send(get("books/" + bookId + "/buy-intent"), ResultBuyIntent::new);
    }

    /** A one-time token that opens the store's checkout page (api_base_url + "checkout?token=") signed in. */
    public ApiResponse getSingleLoginToken() {
        return send(post("single-login-token", new JSONObject()), item -> new ResultSingleLoginToken(item.optString("token")));
    }

    public ApiResponse getTopOffPackages() {
        return send(get("topoff-packages"), ResultTopOffPackage::new);
    }

    public ApiResponse getLedger() {
        return send(get("ledger"), ResultLedgerItem::new);
    }

    public ApiResponse getReadingStats() {
        return send(get("reading-stats"), ResultReadingStats::new);
    }

    /** The user's marks changed since the time (Unix seconds); 0 gives them all. */
    public ApiResponse getMarks(int since) {
        return send(new Request.Builder().url(baseUrl.resolve("marks").newBuilder().addQueryParameter("since", String.valueOf(since)).build()), ResultMark::new);
    }

    /** Stores the mark; the server knows a mark by its book file, offsets and type. */
    public ApiResponse saveMark(MarkRecord mark) {
        return send(post("marks", json("bookfile_id", mark.getBookId(), "from_offset", mark.getFrom(), "to_offset", mark.getTo(),
                "type", mark.getType(), "display_text", mark.getText(), "mark_color", mark.getColorIndex())), null);
    }

    public ApiResponse deleteMark(MarkRecord mark) {
        HttpUrl url = baseUrl.resolve("marks").newBuilder()
                .addQueryParameter("bookfile_id", String.valueOf(mark.getBookId()))
                .addQueryParameter("from_offset", String.valueOf(mark.getFrom()))
                .addQueryParameter("to_offset", String.valueOf(mark.getTo()))
                .addQueryParameter("type", String.valueOf(mark.getType())).build();
        return send(new Request.Builder().url(url).delete(), null);
    }

    public ApiResponse syncBookProgress(int fileId, int lastLocation, double readPercent) {
        return send(post("progress", json("bookfile_id", fileId, "last_location", lastLocation, "read_percent", readPercent)), null);
    }

    /** Reports the uuids; the answer holds those the server acknowledged. */
    public ApiResponse syncUuids(BookUuid[] uuids) throws JSONException {
        JSONArray array = new JSONArray();
        for (BookUuid uuid : uuids) {
            array.put(uuid.toJson());
        }
        return send(post("uuids", new JSONObject().put("uuids", array)), ResultUuid::new);
    }

    private Request.Builder get(String path) {
        return new Request.Builder().url(baseUrl.resolve(path));
    }

    private Request.Builder post(String path, JSONObject body) {
        return new Request.Builder().url(baseUrl.resolve(path)).post(RequestBody.create(JSON, body.toString()));
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private ApiResponse send(Request.Builder request, ApiResponse.Parser parser) {
        String token = AppSession.getInstance(context).getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return new ApiResponse(new JSONObject(response.body().string()), parser);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
