/*
 * Shows one book's header (cover, titles, author and average rating) from the arguments, then
 * loads the book's ratings into a list. setBookDetails must be called before the fragment is
 * shown, since onCreateView reads every field from the arguments it sets. The ratings come from
 * StoreRequest.load using the book id. Each result is cast to ResultRating and handed to a
 * RatingsAdapter, which puts the session user's own rating first.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultRating;

import com.jarir.reader.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** All ratings of one book, under the book's cover, titles, author and average rating. */
public class RatingsFragment extends Fragment {

    public void setBookDetails(int bookId, String title, String subtitle, String author, float rating, String coverUrl) {
        // Everything goes into the arguments so the header can be rebuilt when the fragment is
        // recreated. A later call replaces the whole Bundle.
        Bundle args = new Bundle();
        args.putInt("book_id", bookId);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putString("author", author);
        args.putFloat("rating", rating);
        args.putString("cover", coverUrl);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_ratings, container, false);
        UrlImageLoader.load(view.findViewById(R.id.book_cover), args.getString("cover"));
        ((TextView) view.findViewById(R.id.book_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.book_subtitle)).setText(args.getString("subtitle"));
        ((TextView) view.findViewById(R.id.book_author)).setText(args.getString("author"));
        ((TextView) view.findViewById(R.id.rating_tv)).setText(new DecimalFormat("#.#").format(args.getFloat("rating")));
        ((RatingBar) view.findViewById(R.id.rating_bar)).setRating(args.getFloat("rating"));

        final RecyclerView list = view.findViewById(R.id.ratings_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The id is copied into a final local so the request lambda can capture it.
        final int bookId = args.getInt("book_id");
        StoreRequest.load(this, null, client -> client.getRatings(bookId), results -> {
            List<ResultRating> ratings = new ArrayList<>();
            // Each result is cast to ResultRating, so a result of another type from getRatings
            // would throw ClassCastException.
            for (Result result : results) {
                ratings.add((ResultRating) result);
            }
            // requireContext throws if the fragment is detached when the results arrive. The user
            // id read here decides which rating RatingsAdapter moves first.
            list.setAdapter(new RatingsAdapter(ratings, AppSession.getInstance(requireContext()).getUserId()));
        });
        return view;
    }
}
