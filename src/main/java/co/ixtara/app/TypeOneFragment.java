package co.ixtara.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
public class TypeOneFragment extends Fragment {

    private CustomSwipeRefreshLayout refreshLayout;
    private LinearLayout categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_home, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        categories = view.findViewById(R.id.sections);
        refreshLayout.setOnRefreshListener(this::loadCategories);
        loadCategories();
        return view;
    }

    private void loadCategories() {
        refreshLayout.setRefreshing(true);
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiClient.getInstance(context).getCategories();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (!isAdded()) return;
                refreshLayout.setRefreshing(false);
                if (response == null || response.getStatus().getCode() != 0) {
                    UiUtils.showToast(context, getString(R.string.error));
                    return;
                }
                categories.removeAllViews();
                for (Result result : response.getResults()) {
                    ResultCategory category = (ResultCategory) result;
                    addCategory(R.layout.store_section_header, category.categoryId, category.title);
                    for (ResultSubCategory sub : category.subCategories) {
                        // Empty sub-categories come as placeholders with id 0.
                        if (sub.categoryId != 0) {
                            addCategory(R.layout.category_item, sub.categoryId, sub.title);
                        }
                    }
                }
            }
        }.execute();
    }

    private void addCategory(int layout, final int id, final String title) {
        TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(layout, categories, false);
        view.setText(title);
        view.setOnClickListener(v -> startActivity(new Intent(getActivity(), NativeStoreActivity.class)
                .putExtra("category_id", id)
                .putExtra("category_title", title)));
        categories.addView(view);
    }
}
