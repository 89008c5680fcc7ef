/*
 * Holds the signed-in user's login record in memory and in the "session" preferences as JSON, so
 * the sign-in survives restarts. ApiClient takes its access token for every request, and screens
 * use the user id (0 for nobody) to choose between guest and account views. The current book is
 * kept only in memory and is lost when the process ends.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.data.user.ResultUser;

import com.jarir.reader.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user (kept as the server's login record) and the book the store's player panel
 * plays. User id 0 means nobody is signed in.
 */
public class AppSession {

    private static AppSession instance;
    private final Context context;
    private final SharedPreferences preferences;
    private ResultLoginUser loginUser;
    private Book currentBook;

    public static synchronized AppSession getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The instance is tied to the application context; a different one builds a new instance,
        // which reloads the user from preferences.
        if (instance == null || instance.context != app) {
            instance = new AppSession(app);
        }
        return instance;
    }

    private AppSession(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        String json = preferences.getString("login_user", null);
        try {
            // A stored record that no longer parses counts as signed out.
            loginUser = json == null ? null : new ResultLoginUser(new JSONObject(json));
        } catch (JSONException e) {
            loginUser = null;
        }
    }

    /** Signs the user in, or out with null. */
    public void setLoginUser(ResultLoginUser user) {
        loginUser = user;
        // Writing null removes the key, so a sign-out also survives a restart; the last sign-in
        // time is updated on sign-out too.
        preferences.edit().putString("login_user", user == null ? null : user.toJson().toString()).apply();
        AccountManager.getInstance(context).setLastLoginTime(System.currentTimeMillis() / 1000);
    }

    public ResultLoginUser getLoginUser() {
        return loginUser;
    }

    public int getUserId() {
        try {
            // The server's id is a string: "42" gives 42, while a missing or non-numeric id gives
            // 0 and so reads as a guest.
            return loginUser == null ? 0 : Integer.parseInt(loginUser.user.id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getAccessToken() {
        // An empty token makes ApiClient send no Authorization header.
        return loginUser == null ? "" : loginUser.accessToken;
    }

    public boolean isGuest() {
        return getUserId() == 0;
    }

    /** The name the user goes by: nickname, full name, first, last name, e-mail or mobile. */
    public String getDisplayName(Context context) {
        if (loginUser != null) {
            ResultUser user = loginUser.user;
            // The first non-empty name wins: an empty nickname with a full name set gives the full
            // name.
            for (String name : new String[]{user.nickname, user.fullName, user.firstName, user.lastName, user.email, user.mobile}) {
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return context.getString(R.string.welcome_guest);
    }

    public void setCurrentBook(Book book) {
        currentBook = book;
    }

    public Book getCurrentBook() {
        return currentBook;
    }
}
