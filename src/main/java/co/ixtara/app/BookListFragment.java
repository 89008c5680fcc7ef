/*
 * Shows a grid of store books for one filter chosen through a public setter. Each setter goes
 * through setList, which stores a title, a filter key, its value and an optional array of preset
 * books in the arguments. onCreateView shows the preset books if there are any. Otherwise it
 * fetches through StoreRequest with client.getBooks(filter, value), and each pull-to-refresh
 * repeats that same fetch. BooksAdapter can also lay out cards in a horizontal row, where each
 * card's width is fixed to the cover size.
 */
package co.ixtara.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.server.data.store.ResultBook;

import com.fortysevendeg.swipelistview.CustomSwipeRefreshLayout;
import com.jarir.reader.R;

import java.util.Arrays;
import java.util.List;

/**
 * The books of a category, tag, author, publisher, collection or search query, as covers in a
 * grid; pulling down fetches the list again. A collection may come with its books.
 */
public class BookListFragment extends Fragment {

    private CustomSwipeRefreshLayout refreshLayout;
    private RecyclerView bookList;

    /**
     * The id goes into the arguments as text, so every filter value has the same String type:
     * category 12 becomes "12".
     */
    public void setCategory(String title, int id) {
        setList(title, "category_id", String.valueOf(id), null);
    }

    public void setTag(String tag) {
        setList(tag, "tag", tag, null);
    }

    public void setAuthor(String title, int id) {
        setList(title, "author_id", String.valueOf(id), null);
    }

    public void setPublisher(String title, int id) {
        setList(title, "publisher_id", String.valueOf(id), null);
    }

    /**
     * Preset books skip the first fetch. A pull-to-refresh still fetches by collection_id and
     * replaces them.
     */
    public void setCollection(String title, int id, ResultBook[] books) {
        setList(title, "collection_id", String.valueOf(id), books);
    }

    public void setQuery(String query) {
        setList(query, "query", query, null);
    }

    private void setList(String title, String filter, String value, ResultBook[] books) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("filter", filter);
        args.putString("value", value);
        // A null array is stored as null, and onCreateView then fetches instead.
        args.putParcelableArray("books", books);
        // Must run before the fragment's state is saved, because Fragment.setArguments throws
        // after that.
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_list, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        bookList = view.findViewById(R.id.book_list);
        // Three covers per row.
        bookList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        refreshLayout.setOnRefreshListener(this::loadBooks);
        getActivity().setTitle(getArguments().getString("title"));

        // Any preset array must hold ResultBook items, since BooksAdapter casts each one when
        // binding.
        Parcelable[] books = getArguments().getParcelableArray("books");
        if (books != null) {
            bookList.setAdapter(new BooksAdapter(Arrays.asList(books), false));
        } else {
            loadBooks();
        }
        return view;
    }

    private void loadBooks() {
        final String filter = getArguments().getString("filter");
        final String value = getArguments().getString("value");
        // getBooks runs with the stored filter and value, and the results replace the adapter.
        // refreshLayout is handed to StoreRequest along with both steps.
        StoreRequest.load(this, refreshLayout, client -> client.getBooks(filter, value),
                results -> bookList.setAdapter(new BooksAdapter(results, false)));
    }

    /** Book covers with title, author and price; a tap opens the book's screen. */
    public static class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.Holder> {
        /**
         * Typed as Parcelable, so both the preset array and fetched results fit. Each item is
         * still cast to ResultBook in onBindViewHolder.
         */
        private final List<? extends Parcelable> books;
        private final boolean horizontal;

        public BooksAdapter(List<? extends Parcelable> books, boolean horizontal) {
            this.books = books;
            this.horizontal = horizontal;
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_card_item, parent, false);
            if (horizontal) {
                // In horizontal mode each card gets the cover width instead of the width set in
                // its layout.
                view.getLayoutParams().width = parent.getResources().getDimensionPixelSize(R.dimen.cover_size);
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The cast throws ClassCastException if the list holds any other Parcelable.
            final ResultBook book = (ResultBook) books.get(position);
            holder.title.setText(book.title);
            holder.author.setText(book.authors.length > 0 ? book.authors[0].name : "");
            UiUtils.setBalance(holder.price, book.price, holder.price.getContext(), true);
            UrlImageLoader.load(holder.cover, book.coverThumbUrl);
            // Uses the tapped view's context, because the adapter holds no activity. The book goes
            // as a Parcelable extra, which the store screen uses to show its details.
            holder.itemView.setOnClickListener(v -> v.getContext().startActivity(
                    new Intent(v.getContext(), NativeStoreActivity.class).putExtra("book", (Parcelable) book)));
        }

        /**
         * Looks up the four views once per card, so binding does not search the layout again.
         */
        public static class Holder extends RecyclerView.ViewHolder {
            final ImageView cover;
            final TextView title;
            final TextView author;
            final TextView price;

            Holder(View view) {
                super(view);
                cover = view.findViewById(R.id.book_cover);
                title = view.findViewById(R.id.book_title);
                author = view.findViewById(R.id.book_author);
                price = view.findViewById(R.id.book_price);
            }
        }
    }
}
