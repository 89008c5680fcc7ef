/*
 * Asks how to pay for a book when the credit is short. It shows the title, the price and the
 * balance, each in local currency and USD, and reports the choice to a Listener. The setters must
 * run before onCreateDialog, which reads the fields once when it builds the dialog.
 */
package co.ixtara.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jarir.reader.R;

/** When the credit does not cover a book: top it up by card, or pay in the store. */
public class CreditPurchaseDialog extends DialogFragment {

    public interface Listener {
        void onCardPurchase();

        void onStorePurchase();
    }

    private Listener listener;
    private String bookTitle;
    private float balance;
    private float balanceUsd;
    private float price;
    private float priceUsd;

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public void setBalanceUsd(float balanceUsd) {
        this.balanceUsd = balanceUsd;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPriceUsd(float priceUsd) {
        this.priceUsd = priceUsd;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message string takes four format arguments in this order: price, price in USD,
        // balance, balance in USD.
        return new AlertDialog.Builder(requireContext())
                .setTitle(bookTitle)
                .setMessage(getString(R.string.credit_purchase_message, price, priceUsd, balance, balanceUsd))
                .setPositiveButton(R.string.pay_by_card, (dialog, which) -> {
                    // With no listener set, either button only closes the dialog.
                    if (listener != null) {
                        listener.onCardPurchase();
                    }
                })
                .setNegativeButton(R.string.pay_in_store, (dialog, which) -> {
                    if (listener != null) {
                        listener.onStorePurchase();
                    }
                })
                .create();
    }
}
