/*
 * Shows the account's ledger as a list: onCreateView builds the list and its adapter over the
 * shared items list, then calls load, which fetches the ledger off the main thread and refills
 * items on the main thread. Each row shows the entry's amount as a balance, then its type, its
 * source and its creation time. The empty view also reports status: after a good load it says the
 * ledger is empty, and after a failed one it says loading failed. load must run after
 * onCreateView, because onPostExecute uses adapter and emptyView.
 */
package co.ixtara.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultLedgerItem;
import co.ixtara.app.server.data.store.ResultTransaction;

import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.List;

/** The account's ledger from the server: each entry's amount, type, what it paid for and when. */
public class LedgerFragment extends Fragment {

    /**
     * The adapter wraps this same list, so the rows change only after notifyDataSetChanged is
     * called.
     */
    public final List<ResultLedgerItem> items = new ArrayList<>();
    public ArrayAdapter<ResultLedgerItem> adapter;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        emptyView = view.findViewById(R.id.list_empty);
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(emptyView);
        adapter = new ArrayAdapter<ResultLedgerItem>(inflater.getContext(), R.layout.library_item, R.id.title, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView first fills the title with the item's toString; setBalance then
                // writes the amount over it.
                View row = super.getView(position, convertView, parent);
                ResultLedgerItem item = getItem(position);
                UiUtils.setBalance(row.findViewById(R.id.title), item.amount, getContext(), true);
                // A ResultBook source shows its title, and any other source is read as a
                // ResultTransaction's description.
                String source = item.source instanceof ResultBook ? ((ResultBook) item.source).title : ((ResultTransaction) item.source).description;
                ((TextView) row.findViewById(R.id.description)).setText(item.type + " · " + source + " · " + item.created);
                return row;
            }
        };
        list.setAdapter(adapter);
        // The application context is passed so the background call keeps no reference to the
        // activity.
        load(inflater.getContext().getApplicationContext());
        return view;
    }

    public void load(final Context context) {
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiClient.getInstance(context).getLedger();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // A task that finishes after the fragment's view is gone returns here without
                // touching the list or its views.
                if (getView() == null) {
                    return;
                }
                // The list is cleared before the status check, so a failed reload leaves the list
                // empty and the failure text shows.
                items.clear();
                // Only a status code of 0 counts as success, and each result is cast to
                // ResultLedgerItem.
                if (response != null && response.getStatus().getCode() == 0) {
                    for (Result result : response.getResults()) {
                        items.add((ResultLedgerItem) result);
                    }
                    emptyView.setText(R.string.ledger_empty);
                } else {
                    emptyView.setText(R.string.load_failed);
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
