package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The server's subscription plans as last fetched by AccountSync, in the server's order (plan 0
 * monthly, plan 1 annual); their bundle ids are the Play subscription SKUs.
 */
public class SyncManager {

    private static SyncManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized SyncManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SyncManager(app);
        }
        return instance;
    }

    private SyncManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    /** Empty until the first sync. */
    public ArrayList<ResultSubscriptionPlan> getSubscriptionPlans() {
        ArrayList<ResultSubscriptionPlan> plans = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("subscription_plans", "[]"));
            for (int i = 0; i < array.length(); i++) {
                plans.add(new ResultSubscriptionPlan(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            plans.clear();
        }
        return plans;
    }

    /** Blocking: fetches the plans and keeps them; without an answer the old ones stay. */
    public void syncSubscriptionPlans() {
        ApiResponse response = ApiClient.getInstance(context).getSubscriptionPlans();
        if (response == null || response.getStatus().getCode() != 0) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Result plan : response.getResults()) {
            array.put(plan.toJson());
        }
        preferences.edit().putString("subscription_plans", array.toString()).apply();
    }
}
