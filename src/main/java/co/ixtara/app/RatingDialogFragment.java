/*
 * A dialog that collects a star rating and a comment for a book and reports the outcome through a
 * RatingListener. newInstance opens it empty and hides the delete button. editInstance puts the
 * existing rate and comment in the arguments, so onCreateView prefills them and keeps delete
 * visible. The listener and the book title are plain fields rather than arguments, so they must be
 * set again whenever the system recreates the fragment.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.ixtara.app.server.data.store.ResultRating;

import com.jarir.reader.R;

/** Asks for a rating and a comment; editing the user's own rating also offers to delete it. */
public class RatingDialogFragment extends DialogFragment {

    public interface RatingListener {
        void submitRating(int rating, String comment);

        void onCancel();

        /** Deletes the user's rating. */
        void deleteRating();
    }

    private RatingListener listener;
    private String bookTitle;

    public static RatingDialogFragment newInstance() {
        RatingDialogFragment dialog = new RatingDialogFragment();
        // An empty Bundle is always set, so editInstance and onCreateView can use getArguments
        // without a null check.
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public static RatingDialogFragment editInstance(ResultRating rating) {
        RatingDialogFragment dialog = newInstance();
        dialog.getArguments().putBoolean("edit", true);
        dialog.getArguments().putInt("rate", rating.rate);
        dialog.getArguments().putString("comment", rating.comment);
        return dialog;
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating_dialog, container, false);
        final RatingBar ratingBar = view.findViewById(R.id.rating_bar);
        final EditText comment = view.findViewById(R.id.rating_comment);
        ((TextView) view.findViewById(R.id.rating_book_title)).setText(bookTitle);
        Bundle args = getArguments();
        // A fresh dialog has no "edit" key, so getBoolean returns false and the else branch hides
        // delete.
        if (args.getBoolean("edit")) {
            ratingBar.setRating(args.getInt("rate"));
            comment.setText(args.getString("comment"));
        } else {
            view.findViewById(R.id.rating_delete).setVisibility(View.GONE);
        }
        view.findViewById(R.id.rating_submit).setOnClickListener(v -> {
            // Each button dismisses first and then calls the listener, so the listener runs while
            // the dialog is already closing.
            dismiss();
            // A rating is one to five stars.
            if (listener != null && ratingBar.getRating() >= 1) {
                // A submit with no stars is dropped without calling the listener. Any fractional
                // bar value, such as 3.5, is truncated to 3 by the int cast.
                listener.submitRating((int) ratingBar.getRating(), comment.getText().toString());
            }
        });
        view.findViewById(R.id.rating_delete).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.deleteRating();
        });
        view.findViewById(R.id.rating_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onCancel();
        });
        return view;
    }
}
