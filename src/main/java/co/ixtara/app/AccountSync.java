package co.ixtara.app;

import android.content.Context;

import co.ixtara.app.server.data.store.ResultBalance;

import org.greenrobot.eventbus.EventBus;

/**
 * Brings the account up to date from the server: its balance and subscriptions (AccountManager,
 * with a BalanceChangedEvent when they changed) and the subscription plans (SyncManager).
 */
public class AccountSync {

    /** Blocking; callers run it off the main thread. */
    public static void sync(Context context) {
        ApiResponse response = ApiClient.getInstance(context).getBalance();
        if (response != null && response.getStatus().getCode() == 0 && !response.getResults().isEmpty()) {
            AccountManager accountManager = AccountManager.getInstance(context);
            ResultBalance balance = (ResultBalance) response.getResults().get(0);
            boolean changed = !balance.toJson().toString().equals(accountManager.getBalance().toJson().toString());
            accountManager.setBalance(balance);
            if (changed) {
                EventBus.getDefault().post(new BalanceChangedEvent());
            }
        }
        SyncManager.getInstance(context).syncSubscriptionPlans();
    }
}
