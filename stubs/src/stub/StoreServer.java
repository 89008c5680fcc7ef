/*
 * Stand-in for the app's outside servers, which can't be had here: the store and account API at
 * https://api.store.example/ (what ApiClient calls, and the store's checkout page), the files the
 * app downloads from https://cdn.example/ (book files, covers and pictures, the ambient sound pack)
 * and https://dictionary-cdn.example/ (the dictionary zip), and the web dictionary's form at
 * https://api.dictionary-store.example/v4.1/store/dictionary.
 *
 * One HTTPS server (JDK com.sun.net.httpserver) on the address stubs/hosts gives its hosts
 * (127.0.0.1), port 443, with the self-signed key target/stub-server.p12 (password changeit; System property stub.keystore) that
 * names every host of stubs/hosts. It computes its answers from stubs/data (catalogue.json, the
 * texts in books/, words.tsv; System property stub.data) and from what clients sent it (sign-ins,
 * marks, reading progress, ratings, the user's library, uuids), kept in memory.
 *
 * It sells nothing: the balance is 0, buying with credit answers NOT_ENOUGH_CREDIT, the buy intent
 * is "topup" and the checkout page never completes. Only a test may make it answer "paid", with
 * grantBook.
 */
package stub;

import static stub.StubFiles.html;
import static stub.StubFiles.utf8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() is idempotent (tests call it in @BeforeClass); reset() forgets all that clients sent
 * (accounts, tokens, marks, progress, users' ratings, libraries, uuids), for a test's @Before;
 * stop() closes the server. The copy of this class on the JVM's own class path holds the server,
 * so the tests of every Robolectric sandbox (each loads its own copy) share one.
 */
public final class StoreServer {

    private static final String API = "api.store.example", CDN = "https://cdn.example/";
    private static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/data"));

    private static HttpsServer server;
    private static volatile boolean chunked;
    private static JSONObject catalogue;
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, String> words = new TreeMap<>();
    private static final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>(), checkouts = new HashMap<>();
    private static final Map<Integer, List<JSONObject>> ratings = new HashMap<>();

    private static class User {
        final int id;
        final String email;
        String password;
        final Map<String, JSONObject> marks = new LinkedHashMap<>();
        final Map<Integer, JSONObject> progress = new LinkedHashMap<>(), library = new LinkedHashMap<>();
        final Set<String> uuids = new HashSet<>();

        User(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StoreServer: serving " + API + " and the CDN hosts on port 443");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (forward("start") || server != null) return;
        catalogue = new JSONObject(text("catalogue.json"));
        StringBuilder tsv = new StringBuilder();
        for (String line : text("words.tsv").split("\n")) {
            String[] pair = line.split("\t");
            if (pair.length == 2) words.put(pair[0].trim().toLowerCase(), pair[1].trim());
        }
        words.forEach((word, meaning) -> tsv.append(word).append('\t').append(meaning).append('\n'));
        for (JSONObject book : list(catalogue, "books")) {
            String author = find("authors", "author_id", book.getJSONArray("authors").getInt(0)).getString("name");
            files.put(fileUrl(book), StubFiles.book(book, text("books/" + book.getInt("book_id") + ".txt"), author));
        }
        files.put(CDN + "static/ambient.yqta", StubFiles.ambientPack(catalogue.getJSONObject("ambient")));
        files.put("https://dictionary-cdn.example/static/dictionary.zip", StubFiles.zip(Map.of("dictionary.tsv", utf8(tsv.toString()))));
        reset();

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // Under Robolectric the JVM's first security provider is Conscrypt, which the JDK's own TLS
        // engine fails with: then the server takes its TLS from Conscrypt too.
        SSLContext tls;
        try {
            tls = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ReflectiveOperationException e) {
            tls = SSLContext.getInstance("TLS");
        }
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StoreServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "StoreServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static synchronized void stop() throws Exception {
        if (forward("stop") || server == null) return;
        server.stop(0);
        server = null;
    }

    public static synchronized void reset() throws Exception {
        if (forward("reset")) return;
        users.clear();
        tokens.clear();
        checkouts.clear();
        ratings.clear();
        for (JSONObject rating : list(catalogue, "ratings")) {
            ratings.computeIfAbsent(rating.getInt("book_id"), id -> new ArrayList<>()).add(rating);
        }
    }

    /** For tests only: the account (made if new) owns the book, as if it had paid for it. */
    public static synchronized void grantBook(String email, int bookId) throws Exception {
        if (forward("grantBook", email, bookId)) return;
        libraryEntry(account(email), bookId).put("book_access", 1);
    }

    /** For tests only: replies go chunked, without their length, while on. */
    public static synchronized void chunked(boolean on) throws Exception {
        if (forward("chunked", on)) return;
        chunked = on;
    }

    /** Runs the call on the class path's own copy of this class when this is another copy. */
    private static boolean forward(String name, Object... args) throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StoreServer.class.getClassLoader() == system) return false;
        Class<?> owner;
        try {
            owner = Class.forName(StoreServer.class.getName(), true, system);
        } catch (ClassNotFoundException e) {
            return false;
        }
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(name)) continue;
            try {
                method.invoke(null, args);
                return true;
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                throw (Error) e.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String path = exchange.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
            String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            synchronized (StoreServer.class) {
                answer = answer(host, exchange.getRequestMethod(), path, form(exchange.getRequestURI().getRawQuery()), in, tokens.get(auth));
            }
            if (answer == null) {
                code = 404;
                type = "text/plain";
                body = utf8("not found");
            } else if (answer instanceof byte[]) {
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf" : "application/zip";
                body = (byte[]) answer;
            } else {
                type = answer instanceof String ? "text/html; charset=utf-8" : type;
                body = utf8(answer.toString());
            }
        } catch (Exception e) {
            code = 500;
            type = "text/plain";
            body = utf8(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object answer(String host, String method, String path, Map<String, String> query, String in, User user) throws Exception {
        String url = "https://" + host + path;
        if (files.containsKey(url)) return files.get(url);
        if (url.matches("https://cdn\\.example/images/[0-9a-f]{6}\\.png")) return StubFiles.png(Integer.parseInt(path.substring(8, 14), 16), 48, 72);
        if (url.equals("https://api.dictionary-store.example/v4.1/store/dictionary") && method.equals("POST")) {
            Map<String, String> form = form(in);
            String word = form.getOrDefault("search", "").trim().toLowerCase();
            String meaning = "enar".equals(form.get("ddict")) ? words.get(word) : null;
            return "<html><body><h2>" + html(word) + "</h2><p dir=\"auto\">" + (meaning == null ? "No meaning found." : html(meaning)) + "</p></body></html>";
        }
        if (!host.equals(API)) return null;
        if (path.equals("/checkout")) {
            User buyer = checkouts.get(query.get("token"));
            return "<html><body><h1>Checkout</h1><p>" + (buyer == null ? "This checkout link is not valid." : "Signed in as " + html(buyer.email)
                    + ". Balance: 0.00 SAR.</p><p>Payments are not taken here: this order stays open.") + "</p></body></html>";
        }
        String call = method + " " + path.substring(1), route = call.replaceAll("/\\d+", "/{id}");
        int id = route.equals(call) ? 0 : Integer.parseInt(call.replaceAll("^\\D*(\\d+).*$", "$1"));
        return api(route, id, query, in.isEmpty() ? new JSONObject() : new JSONObject(in), user);
    }

    private static JSONObject api(String route, int id, Map<String, String> query, JSONObject in, User user) throws Exception {
        JSONArray results = new JSONArray();
        switch (route) {
            case "POST login":
                return login(in.optString("email").trim().toLowerCase(), in.optString("password"));
            case "GET subscription-plans":
                return ok(catalogue.getJSONArray("subscription_plans"));
            case "GET topoff-packages":
                return ok(catalogue.getJSONArray("topoff_packages"));
            case "GET categories":
                for (JSONObject category : list(catalogue, "categories")) {
                    if (category.getInt("parent_id") != 0) continue;
                    JSONArray subs = new JSONArray();
                    for (JSONObject sub : list(catalogue, "categories")) {
                        if (sub.getInt("parent_id") == category.getInt("category_id")) subs.put(categoryJson(sub));
                    }
                    results.put(categoryJson(category).put("sub_categories", subs));
                }
                return ok(results);
            case "GET books":
                if (query.size() != 1) return error(400, "One filter is needed");
                String filter = query.keySet().iterator().next();
                for (JSONObject book : list(catalogue, "books")) {
                    Boolean match = matches(book, filter, query.get(filter));
                    if (match == null) return error(400, "Unknown filter " + filter);
                    if (match) results.put(bookJson(book));
                }
                return ok(results);
            case "GET cms":
                for (JSONObject section : list(catalogue, "home")) {
                    String type = section.getString("type");
                    Object result;
                    if (type.equals("banners")) {
                        JSONArray banners = new JSONArray();
                        for (JSONObject banner : list(section, "banners")) {
                            String image = image(banner.getString("color"));
                            banners.put(new JSONObject(banner.toString()).put("image_url", image).put("image_url_x2", image).put("image_url_x3", image));
                        }
                        result = banners;
                    } else if (type.equals("book")) {
                        result = new JSONObject().put("header", section.getString("header")).put("book", bookJson(find("books", "book_id", section.getInt("book_id"))));
                    } else if (type.equals("author")) {
                        result = new JSONObject().put("header", section.getString("header")).put("author", authorJson(section.getInt("author_id")));
                    } else {
                        result = collectionJson(find("collections", "collection_id", section.getInt("collection_id")));
                    }
                    results.put(new JSONObject().put("type", type).put("result", result));
                }
                return ok(results);
        }
        JSONObject book = route.matches("\\w+ books/\\{id}.*") ? find("books", "book_id", id) : null;
        if (route.matches("\\w+ books/\\{id}.*") && book == null) return error(404, "No such book");
        if (route.equals("GET books/{id}")) return ok(results.put(bookJson(book)));
        if (route.equals("GET books/{id}/ratings")) {
            List<JSONObject> list = new ArrayList<>(ratings.getOrDefault(id, List.of()));
            list.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
            return ok(new JSONArray(list));
        }
        if (user == null) return error(401, "Sign in first");
        switch (route) {
            case "GET balance":
                return ok(results.put(new JSONObject().put("SAR", 0).put("USD", 0).put("subscriptions", new JSONArray())));
            case "POST books/{id}/ratings":
                int rate = in.optInt("rate");
                if (rate < 1 || rate > 5) return error(400, "A rating is 1 to 5");
                removeRating(id, user);
                JSONObject rating = new JSONObject().put("book_id", id).put("user_id", user.id).put("rate", rate)
                        .put("comment", in.optString("comment")).put("created", now()).put("display_name", user.email.replaceFirst("@.*", ""));
                ratings.computeIfAbsent(id, key -> new ArrayList<>()).add(rating);
                return ok(results.put(rating));
            case "DELETE books/{id}/ratings":
                return removeRating(id, user) ? ok(results) : error(404, "No rating of yours");
            case "POST library":
                if (find("books", "book_id", in.optInt("book_id")) == null) return error(404, "No such book");
                libraryEntry(user, in.optInt("book_id"));
                return ok(results);
            case "GET library":
                for (JSONObject entry : user.library.values()) {
                    JSONObject each = find("books", "book_id", entry.getInt("book_id"));
                    JSONObject progress = user.progress.getOrDefault(each.getInt("bookfile_id"), new JSONObject());
                    byte[] md5 = MessageDigest.getInstance("MD5").digest(files.get(fileUrl(each)));
                    results.put(bookJson(each).put("id", entry.getInt("id")).put("authors_name", authorNames(each)).put("book_access", entry.getInt("book_access"))
                            .put("date_added", entry.getLong("date_added")).put("position", progress.optInt("last_location"))
                            .put("position_date", progress.optLong("date")).put("book_file_md5", String.format("%032x", new java.math.BigInteger(1, md5))));
                }
                return ok(results);
            case "POST books/{id}/buy":
                // The balance is always 0 and every book has a price: credit never buys one.
                String status = owns(user, id) ? "HAS_BOOK" : Math.abs(in.optDouble("balance", 0)) > 0.005 ? "CREDIT_CHANGED" : "NOT_ENOUGH_CREDIT";
                return ok(results.put(new JSONObject().put("status", status)));
            case "GET books/{id}/buy-intent":
                // With a balance of 0 the route is a top-up, with the smallest package that covers the price.
                JSONObject intent = new JSONObject().put("action", owns(user, id) ? "has-book" : "topup");
                for (JSONObject pack : list(catalogue, "topoff_packages")) {
                    if (!owns(user, id) && !intent.has("tier-id") && pack.getDouble("amount") >= book.getDouble("price")) intent.put("tier-id", pack.getString("bundle"));
                }
                return ok(results.put(intent));
            case "POST single-login-token":
                String token = UUID.randomUUID().toString();
                checkouts.put(token, user);
                return ok(results.put(new JSONObject().put("token", token)));
            case "GET ledger":
                for (JSONObject entry : user.library.values()) {
                    if (entry.getInt("book_access") != 1) continue;
                    JSONObject each = find("books", "book_id", entry.getInt("book_id"));
                    results.put(new JSONObject().put("id", entry.getInt("id")).put("type", "DEBIT").put("amount", each.getDouble("price"))
                            .put("amount_usd", each.getDouble("price_usd")).put("status", "COMPLETED").put("created", java.time.Instant.ofEpochSecond(entry.getLong("date_added")).toString().replace('T', ' ').substring(0, 16))
                            .put("source_type", "BOOK").put("source", bookJson(each)));
                }
                return ok(results);
            case "GET reading-stats":
                return ok(results.put(readingStats(user)));
            case "GET marks":
                for (JSONObject mark : user.marks.values()) {
                    if (mark.getLong("updated") >= number(query, "since")) results.put(mark);
                }
                return ok(results);
            case "POST marks":
                JSONObject mark = new JSONObject(in, new String[]{"bookfile_id", "from_offset", "to_offset", "type", "display_text", "mark_color"});
                user.marks.put(mark.optInt("bookfile_id") + ":" + mark.optInt("from_offset") + ":" + mark.optInt("to_offset") + ":" + mark.optInt("type"),
                        mark.put("updated", now()));
                return ok(results);
            case "DELETE marks":
                user.marks.remove(number(query, "bookfile_id") + ":" + number(query, "from_offset") + ":" + number(query, "to_offset") + ":" + number(query, "type"));
                return ok(results);
            case "POST progress":
                if (find("books", "bookfile_id", in.optInt("bookfile_id")) == null) return error(404, "No such book file");
                user.progress.put(in.optInt("bookfile_id"), new JSONObject().put("last_location", in.optInt("last_location"))
                        .put("read_percent", in.optDouble("read_percent", 0)).put("date", now()));
                return ok(results);
            case "POST uuids":
                JSONArray uuids = in.optJSONArray("uuids");
                for (int i = 0; uuids != null && i < uuids.length(); i++) {
                    String uuid = uuids.getJSONObject(i).optString("uuid");
                    if (!uuid.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}")) continue;
                    user.uuids.add(uuid);
                    results.put(new JSONObject().put("uuid", uuid));
                }
                return ok(results);
        }
        return null;
    }

    /** Signs in the account it is given: a new address becomes an account with that password. */
    private static JSONObject login(String email, String password) throws JSONException {
        if (!email.matches("[^@\\s]+@[^@\\s]+") || password.isEmpty()) return error(400, "An e-mail address and a password are needed");
        User user = account(email);
        if (user.password == null) user.password = password;
        if (!user.password.equals(password)) return error(401, "Wrong password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JSONObject record = new JSONObject().put("id", String.valueOf(user.id)).put("email", email).put("nickname", email.replaceFirst("@.*", ""))
                .put("registered", 1).put("email_set", 1).put("verified", 1).put("passwordSet", 1);
        return ok(new JSONArray().put(new JSONObject().put("user", record).put("access_token", token)
                .put("devices", new JSONArray()).put("social_links", new JSONArray()).put("profile_rewards", new JSONArray())));
    }

    private static User account(String email) {
        return users.computeIfAbsent(email, key -> new User(1000 + users.size() + 1, key));
    }

    private static JSONObject libraryEntry(User user, int bookId) throws JSONException {
        if (!user.library.containsKey(bookId)) {
            user.library.put(bookId, new JSONObject().put("id", user.library.size() + 1).put("book_id", bookId).put("book_access", 0).put("date_added", now()));
        }
        return user.library.get(bookId);
    }

    private static boolean owns(User user, int bookId) {
        return user.library.containsKey(bookId) && user.library.get(bookId).optInt("book_access") == 1;
    }

    private static boolean removeRating(int bookId, User user) {
        return ratings.getOrDefault(bookId, new ArrayList<>()).removeIf(rating -> rating.optInt("user_id") == user.id);
    }

    /** Null for an unknown filter. */
    private static Boolean matches(JSONObject book, String filter, String value) throws JSONException {
        switch (filter) {
            case "category_id":
                int category = book.getInt("category_id");
                return value.equals("" + category) || value.equals("" + find("categories", "category_id", category).getInt("parent_id"));
            case "tag":
                return contains(book.getJSONArray("tags"), value);
            case "author_id":
                return contains(book.getJSONArray("authors"), value);
            case "publisher_id":
                return value.equals("" + book.getInt("publisher_id"));
            case "collection_id":
                JSONObject collection = find("collections", "collection_id", value.matches("\\d+") ? Integer.parseInt(value) : -1);
                return collection != null && contains(collection.getJSONArray("books"), "" + book.getInt("book_id"));
            case "query":
                String text = book.getString("title") + " " + book.getString("sub_title") + " " + book.getString("description") + " " + authorNames(book);
                return text.toLowerCase().contains(value.toLowerCase());
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i).toString().equals(value)) return true;
        }
        return false;
    }

    private static JSONArray authorNames(JSONObject book) throws JSONException {
        JSONArray names = new JSONArray();
        for (int i = 0; i < book.getJSONArray("authors").length(); i++) {
            names.put(find("authors", "author_id", book.getJSONArray("authors").getInt(i)).getString("name"));
        }
        return names;
    }

    private static JSONObject bookJson(JSONObject book) throws JSONException {
        JSONObject json = new JSONObject(book.toString());
        JSONObject category = find("categories", "category_id", book.getInt("category_id"));
        JSONObject parent = find("categories", "category_id", category.getInt("parent_id"));
        JSONArray authors = new JSONArray();
        for (int i = 0; i < book.getJSONArray("authors").length(); i++) authors.put(authorJson(book.getJSONArray("authors").getInt(i)));
        double sum = 0;
        List<JSONObject> rated = ratings.getOrDefault(book.getInt("book_id"), List.of());
        for (JSONObject rating : rated) sum += rating.getInt("rate");
        json.remove("color");
        json.remove("minutes");
        return json.put("authors", authors).put("category", category.getString("title")).put("child_category", category.getString("title"))
                .put("parent_category", parent == null ? "" : parent.getString("title"))
                .put("publisher", find("publishers", "publisher_id", book.getInt("publisher_id")).getString("title"))
                .put("cover_thumb_url", image(book.getString("color"))).put("book_file_url", fileUrl(book))
                .put("size", files.get(fileUrl(book)).length).put("rating", rated.isEmpty() ? 0 : sum / rated.size())
                .put("subscriptions_available", new JSONArray());
    }

    private static JSONObject authorJson(int id) throws JSONException {
        JSONObject author = find("authors", "author_id", id);
        return new JSONObject().put("author_id", id).put("name", author.getString("name"))
                .put("description", author.getString("description")).put("image", image(author.getString("color")));
    }

    private static JSONObject categoryJson(JSONObject category) throws JSONException {
        int count = 0;
        for (JSONObject book : list(catalogue, "books")) count += matches(book, "category_id", "" + category.getInt("category_id")) ? 1 : 0;
        return new JSONObject(category.toString()).put("no_of_books", count);
    }

    private static JSONObject collectionJson(JSONObject collection) throws JSONException {
        JSONArray books = new JSONArray();
        for (int i = 0; i < collection.getJSONArray("books").length(); i++) books.put(bookJson(find("books", "book_id", collection.getJSONArray("books").getInt(i))));
        return new JSONObject().put("collection_id", collection.getInt("collection_id")).put("collection_name", collection.getString("collection_name")).put("books", books);
    }

    /** Totals, and one chart entry per book read, from the progress the user's devices sent (read_percent 0-100). */
    private static JSONObject readingStats(User user) throws JSONException {
        JSONArray labels = new JSONArray(), minutes = new JSONArray(), pages = new JSONArray();
        int totalMinutes = 0, totalPages = 0;
        for (Map.Entry<Integer, JSONObject> entry : user.progress.entrySet()) {
            JSONObject book = find("books", "bookfile_id", entry.getKey());
            double part = Math.min(100, entry.getValue().getDouble("read_percent")) / 100;
            int bookMinutes = (int) Math.round(book.getInt("minutes") * part), bookPages = (int) Math.round(book.getInt("number_of_pages") * part);
            labels.put(book.getString("title"));
            minutes.put(bookMinutes);
            pages.put(bookPages);
            totalMinutes += bookMinutes;
            totalPages += bookPages;
        }
        return new JSONObject().put("days", totalMinutes / 1440).put("hours", totalMinutes / 60 % 24).put("minutes", totalMinutes % 60)
                .put("total_in_minutes", totalMinutes).put("pages_read", totalPages)
                .put("chart_value_labels", labels).put("chart_value_minutes", minutes).put("chart_value_pages", pages);
    }

    private static String fileUrl(JSONObject book) throws JSONException {
        String type = book.getString("file_type");
        return CDN + "books/" + book.getInt("bookfile_id") + (type.equals("audio") ? ".zip" : "." + type);
    }

    private static String image(String color) {
        return CDN + "images/" + color.substring(1).toLowerCase() + ".png";
    }

    private static JSONObject ok(JSONArray results) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("code", 0).put("message", "")).put("results", results);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("code", code).put("message", message)).put("results", new JSONArray());
    }

    private static List<JSONObject> list(JSONObject json, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < json.getJSONArray(key).length(); i++) list.add(json.getJSONArray(key).getJSONObject(i));
        return list;
    }

    private static JSONObject find(String listKey, String idKey, int id) throws JSONException {
        for (JSONObject item : list(catalogue, listKey)) {
            if (item.getInt(idKey) == id) return item;
        }
        return null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] parts = (pair + "=").split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1].replaceFirst("=$", ""), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static long number(Map<String, String> query, String key) {
        String value = query.getOrDefault(key, "0");
        return value.matches("-?\\d+") ? Long.parseLong(value) : 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String text(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }
}
