/*
 * onCreateView finds the two text views, and show fills them from one ResultReadingStats. The
 * inherited emptyView field points at the time view, not at a separate view.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.ixtara.app.server.data.books.ResultReadingStats;

import com.jarir.reader.R;

/** The totals of the user's reading statistics: the time spent reading and the pages read. */
public class SummaryFragment extends ReadingStatsFragment {

    public TextView timeView;
    public TextView pagesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        timeView = view.findViewById(R.id.summary_time);
        pagesView = view.findViewById(R.id.summary_pages);
        // The time view is reused as the parent's emptyView, so no extra view is inflated for it.
        emptyView = timeView;
        return view;
    }

    @Override
    public void show(ResultReadingStats stats) {
        // Days, hours and minutes are passed in that order as the three format arguments of
        // reading_time.
        timeView.setText(getString(R.string.reading_time, stats.days, stats.hours, stats.minutes));
        pagesView.setText(getString(R.string.pages_read, stats.pagesRead));
    }
}
