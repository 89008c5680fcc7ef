/*
 * Lists the user's daily reading totals fetched from the server, one text row per day, in either
 * pages or minutes. The mode lives in the fragment's arguments. onCreateView builds the list and
 * adapter, and onViewCreated triggers the first refresh. refresh fetches the stats on a background
 * AsyncTask, then fills the adapter through show on the main thread. A failed or empty response
 * instead sets the empty view's text to the load-failed message.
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

import co.ixtara.app.server.data.books.ResultReadingStats;

import com.jarir.reader.R;

/**
 * The signed-in user's reading per day from the server: the minutes read (minutes mode) or the
 * pages read (pages mode). Reloaded whenever the profile pager refreshes it.
 */
public class ReadingStatsFragment extends Fragment implements RefreshableFragment {

    public ArrayAdapter<String> adapter;
    public TextView emptyView;

    public void setMinutesMode() {
        setPagesMode(false);
    }

    public void setPagesMode() {
        setPagesMode(true);
    }

    /** Kept in the arguments, so a page the pager restores keeps its mode. */
    private void setPagesMode(boolean pages) {
        // A fresh Bundle replaces any earlier arguments, so the mode is the only argument this
        // fragment keeps.
        Bundle arguments = new Bundle();
        arguments.putBoolean("pages", pages);
        setArguments(arguments);
    }

    public boolean isPagesMode() {
        // Without arguments, as when neither setter was called, the fragment shows minutes.
        return getArguments() != null && getArguments().getBoolean("pages");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.list_empty);
        // With the empty view attached, the ListView shows it whenever the adapter has no rows,
        // including before the first response arrives.
        list.setEmptyView(emptyView);
        adapter = new ArrayAdapter<>(inflater.getContext(), R.layout.stats_row);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refresh();
    }

    @Override
    public void refresh() {
        // Before onCreateView, or after the view is destroyed, there is no adapter or empty view
        // to fill, so nothing is requested.
        if (getView() == null) {
            return;
        }
        // The application context is taken here on the main thread, where requireContext is valid,
        // for doInBackground to use.
        final Context context = requireContext().getApplicationContext();
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return ApiClient.getInstance(context).getReadingStats();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // The view may have been destroyed while the request ran; the result is then
                // dropped.
                if (getView() == null) {
                    return;
                }
                // Only the first result is used. A non-zero status code counts as a failure, like
                // a null response.
                if (response != null && response.getStatus().getCode() == 0 && !response.getResults().isEmpty()) {
                    show((ResultReadingStats) response.getResults().get(0));
                } else {
                    emptyView.setText(R.string.load_failed);
                }
            }
        }.execute();
    }

    public void show(ResultReadingStats stats) {
        // Each row pairs a label with the value at the same index, and the loop stops at the
        // shorter array: with 7 labels and 5 values, 5 rows appear.
        int[] values = isPagesMode() ? stats.chartValuePages : stats.chartValueMinutes;
        // Clearing first makes a refresh replace the rows rather than append to them.
        adapter.clear();
        for (int i = 0; i < values.length && i < stats.chartValueLabels.length; i++) {
            adapter.add(getString(isPagesMode() ? R.string.stats_pages : R.string.stats_minutes, stats.chartValueLabels[i], values[i]));
        }
    }
}
