/*
 * Adapts a list of ResultRating entries to rating_item rows that show the name, stars and comment.
 * The constructor copies the list and moves the signed-in user's rating to the top. setPreviewMode
 * caps the visible count through getItemCount, while getItems still returns the full reordered
 * list.
 */
package co.ixtara.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.server.data.store.ResultRating;

import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's ratings, the user's own first. In preview mode only the first PREVIEW_COUNT rows show.
 */
public class RatingsAdapter extends RecyclerView.Adapter<RatingsAdapter.Holder> {

    public static final int PREVIEW_COUNT = 1;

    private final List<ResultRating> items;
    private boolean previewMode;

    public RatingsAdapter(List<ResultRating> ratings, int userId) {
        // The list is copied, so the reordering leaves the caller's list untouched.
        items = new ArrayList<>(ratings);
        // The search starts at index 1 because a match at 0 is already first, and a userId of 0
        // skips the search entirely. Only the first match moves: for ratings by users 5, 9 and 7
        // with userId 7, the order becomes 7, 5, 9.
        for (int i = 1; i < items.size() && userId != 0; i++) {
            if (items.get(i).userId == userId) {
                items.add(0, items.remove(i));
                break;
            }
        }
    }

    public List<ResultRating> getItems() {
        return items;
    }

    /**
     * The new count reaches the RecyclerView only through a change notification, and this method
     * sends none.
     */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    public int getItemCount() {
        return previewMode ? Math.min(items.size(), PREVIEW_COUNT) : items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ResultRating rating = items.get(position);
        holder.name.setText(rating.displayName);
        holder.rate.setRating(rating.rate);
        holder.comment.setText(rating.comment);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final RatingBar rate;
        final TextView comment;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.rating_name);
            rate = view.findViewById(R.id.rating_rate);
            comment = view.findViewById(R.id.rating_comment);
        }
    }
}
