package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixtara.app.server.data.store.ResultBalance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's last known balance (SAR, USD and subscriptions), refreshed by AccountSync, and the
 * time of the last sign-in in Unix seconds.
 */
public class AccountManager {

    private static AccountManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized AccountManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AccountManager(app);
        }
        return instance;
    }

    private AccountManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** Never null: with no balance known yet, an empty balance of 0. */
    public ResultBalance getBalance() {
        try {
            return new ResultBalance(new JSONObject(preferences.getString("balance", "{}")));
        } catch (JSONException e) {
            return new ResultBalance(new JSONObject());
        }
    }

    public void setBalance(ResultBalance balance) {
        preferences.edit().putString("balance", balance.toJson().toString()).apply();
    }

    public long getLastLoginTime() {
        return preferences.getLong("last_login", 0);
    }

    public void setLastLoginTime(long seconds) {
        preferences.edit().putLong("last_login", seconds).apply();
    }
}
