package co.ixtara.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import co.ixtara.app.server.data.store.ResultBook;

/** A store screen about one book; the book is kept in the arguments. */
public class BookFragment extends Fragment {

    public void setBook(ResultBook book) {
        Bundle args = new Bundle();
        args.putParcelable("book", book);
        setArguments(args);
    }

    public ResultBook getBook() {
        return getArguments() == null ? null : getArguments().getParcelable("book");
    }
}
