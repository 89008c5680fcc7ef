/*
 * Builds the store's category list as one flat column of text views: each category as a section
 * header, followed by its sub-categories as items. Each view opens NativeStoreActivity with its
 * own id and title. The list is fetched when the view is created and again on each pull to
 * refresh.
 */
package co.ixtara.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultCategory;
import co.ixtara.app.server.data.store.ResultSubCategory;

import com.fortysevendeg.swipelistview.CustomSwipeRefreshLayout;
import com.jarir.reader.R;

/** The store's categories and their sub-categories; a tap opens the category's books. */
public class CategoriesFragment extends Fragment {

    private CustomSwipeRefreshLayout refreshLayout;
    private LinearLayout categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_home, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        categories = view.findViewById(R.id.sections);
        // Pull to refresh reruns the same load, and refreshLayout is handed to StoreRequest.load
        // with it.
        refreshLayout.setOnRefreshListener(this::loadCategories);
        loadCategories();
        return view;
    }

    private void loadCategories() {
        StoreRequest.load(this, refreshLayout, ApiClient::getCategories, results -> {
            // Clears the previous rows so that a refresh replaces the list instead of appending a
            // second copy.
            categories.removeAllViews();
            for (Result result : results) {
                ResultCategory category = (ResultCategory) result;
                addCategory(R.layout.store_section_header, category.categoryId, category.title);
                for (ResultSubCategory sub : category.subCategories) {
                    // Empty sub-categories come as placeholders with id 0.
                    if (sub.categoryId != 0) {
                        addCategory(R.layout.category_item, sub.categoryId, sub.title);
                    }
                }
            }
        });
    }

    /**
     * Inflates with the column as parent but not attached, so the layout params come from the
     * column, then adds the view. Headers and items share the same click target, and only the
     * layout differs.
     */
    private void addCategory(int layout, final int id, final String title) {
        TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(layout, categories, false);
        view.setText(title);
        view.setOnClickListener(v -> startActivity(new Intent(getActivity(), NativeStoreActivity.class)
                .putExtra("category_id", id)
                .putExtra("category_title", title)));
        categories.addView(view);
    }
}
