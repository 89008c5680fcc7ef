package co.ixtara.app;

import android.content.Context;

import com.jarir.reader.R;

/**
 * The store's switches, from the app's resources: whether a book can be bought with the account's
 * credit (CreditPurchaseDialog) or only through the store's checkout.
 */
public class StoreConfig {

    public static boolean isCreditPurchaseEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.credit_purchase_enabled);
    }
}
