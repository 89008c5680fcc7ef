/*
 * Pressing the keyboard action in the query box starts a search. A background task fetches the
 * matching books, and on the main thread it refills the books list that backs the adapter. The
 * empty view's text then tells the user whether the search found nothing or failed to load.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultBook;

import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A search box over the store: the books matching the query, title and author; a tap opens the
 * book's page in the store.
 */
public class SearchResultsFragment extends Fragment {

    public final List<ResultBook> books = new ArrayList<>();
    public ArrayAdapter<ResultBook> adapter;
    public EditText queryView;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        queryView = view.findViewById(R.id.search_query);
        queryView.setVisibility(View.VISIBLE);
        // The listener returns true for every action id, so this code handles every keyboard
        // action from the box.
        queryView.setOnEditorActionListener((v, actionId, event) -> {
            // The text is trimmed here, and search returns at once on an empty string, so a query
            // of only spaces does nothing.
            search(v.getText().toString().trim());
            return true;
        });
        emptyView = view.findViewById(R.id.list_empty);
        ListView list = view.findViewById(R.id.list);
        // The list shows emptyView while books is empty, both before the first search and after a
        // search that matches nothing.
        list.setEmptyView(emptyView);
        // The adapter wraps the same books list object, so the clear and add calls in
        // onPostExecute change the rows it shows. This is why the list is changed only on the main
        // thread.
        adapter = new ArrayAdapter<ResultBook>(inflater.getContext(), R.layout.library_item, R.id.title, books) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ResultBook book = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(book.title);
                ((TextView) row.findViewById(R.id.description)).setText(book.authors.length > 0 ? book.authors[0].name : "");
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) ->
                startActivity(new Intent(getActivity(), NativeStoreActivity.class).putExtra("book", (Parcelable) books.get(position))));
        return view;
    }

    public void search(final String query) {
        if (query.isEmpty()) {
            return;
        }
        // The background task holds only the application context, never the fragment's Activity.
        final Context context = requireContext().getApplicationContext();
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiClient.getInstance(context).getBooks("query", query);
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // Once the fragment's view is gone, emptyView and adapter belong to a discarded
                // layout, so the answer is dropped.
                if (getView() == null) {
                    return;
                }
                // The list is cleared before the status is checked, so a failed search also
                // removes the previous results.
                books.clear();
                // A status code of 0 counts as success; a null response or any other code shows
                // load_failed over an empty list.
                if (response != null && response.getStatus().getCode() == 0) {
                    for (Result result : response.getResults()) {
                        books.add((ResultBook) result);
                    }
                    emptyView.setText(R.string.no_results);
                } else {
                    emptyView.setText(R.string.load_failed);
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
