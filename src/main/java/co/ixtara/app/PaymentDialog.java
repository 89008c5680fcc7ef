/*
 * Asks whether to buy a book with credit. The setters must be called before the dialog is shown,
 * because onCreateDialog reads the title, prices and balances when it builds the dialog. The
 * positive button reports RESULT_OK and the negative button reports RESULT_CANCELED through the
 * listener. onDismiss then reports every dismissal, including the one that follows a button press.
 */
package co.ixtara.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jarir.reader.R;

/**
 * Offers to buy a book with the account's credit: the result is Activity.RESULT_OK for paying with
 * credit and RESULT_CANCELED for paying in the store instead.
 */
public class PaymentDialog extends DialogFragment {

    /**
     * onPaymentResult comes from a button press, and onDialogDismissed comes whenever the dialog
     * goes away, by a button or otherwise.
     */
    public interface Listener {
        void onDialogDismissed(PaymentDialog dialog);

        void onPaymentResult(PaymentDialog dialog, int result);
    }

    private Listener listener;
    private float balance;
    private float balanceUsd;
    private float price;
    private float priceUsd;
    private String bookTitle;

    public void setListener(Listener listener) {
        this.listener = listener;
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

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The four amounts are passed in the order price, priceUsd, balance, balanceUsd, the order
        // payment_message's format arguments take them.
        return new AlertDialog.Builder(requireContext())
                .setTitle(bookTitle)
                .setMessage(getString(R.string.payment_message, price, priceUsd, balance, balanceUsd))
                .setPositiveButton(R.string.pay_with_credit, (dialog, which) -> result(Activity.RESULT_OK))
                .setNegativeButton(R.string.pay_in_store, (dialog, which) -> result(Activity.RESULT_CANCELED))
                .create();
    }

    /**
     * With no listener set, a button only closes the dialog.
     */
    private void result(int result) {
        if (listener != null) {
            listener.onPaymentResult(this, result);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // AlertDialog buttons dismiss after their click handler runs, so a listener sees
        // onPaymentResult first and then onDialogDismissed.
        if (listener != null) {
            listener.onDialogDismissed(this);
        }
    }
}
