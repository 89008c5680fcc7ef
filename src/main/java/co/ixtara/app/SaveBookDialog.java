/*
 * An AlertDialog asks whether to save a book, showing the book title in the message, with two
 * buttons that run optional callbacks. The book and the callbacks are fields set before showing.
 * The positive button runs the save callback, the negative one runs the cancel callback, and
 * either button closes the dialog.
 */
package co.ixtara.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jarir.reader.R;

/** Asks, on leaving the reader, whether to save a book that is not in the library yet. */
public class SaveBookDialog extends DialogFragment {
    private Book book;
    private Runnable onSave;
    private Runnable onCancel;

    public void setBook(Book book) {
        this.book = book;
    }

    public void setOnSaveClickListener(Runnable listener) {
        onSave = listener;
    }

    public void setOnCancelClickListener(Runnable listener) {
        onCancel = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null book puts an empty title into the message. Dismissing with back or an outside
        // touch runs neither callback, since only the button listeners call run.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.save_book)
                .setMessage(getString(R.string.save_book_message, book == null ? "" : book.getTitle()))
                .setPositiveButton(R.string.save, (dialog, which) -> run(onSave))
                .setNegativeButton(R.string.cancel, (dialog, which) -> run(onCancel))
                .create();
    }

    /**
     * Either callback may be unset; a null one is skipped.
     */
    private static void run(Runnable listener) {
        if (listener != null) {
            listener.run();
        }
    }
}
