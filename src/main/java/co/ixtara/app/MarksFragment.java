/*
 * Lists one book file's marks, split by kind. create stores the file id and a bookmarks flag as
 * arguments. onViewCreated reads all of the file's marks from ReadingHistory and keeps either the
 * bookmarks or everything else. A tap sets the mark's start offset as the activity's result under
 * "position" and finishes the activity.
 */
package co.ixtara.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the book's marks: its notes and highlights, or its bookmarks. Choosing one returns its
 * place ("position", a source offset) to the reader that opened the tabs.
 */
public class MarksFragment extends ListFragment {

    /**
     * Values go in the arguments bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static MarksFragment create(int bookFileId, boolean bookmarks) {
        MarksFragment fragment = new MarksFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("book_file_id", bookFileId);
        arguments.putBoolean("bookmarks", bookmarks);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean bookmarks = requireArguments().getBoolean("bookmarks");
        List<MarkRecord> marks = new ArrayList<>();
        for (MarkRecord mark : ReadingHistory.getInstance(requireContext()).getMarks(requireArguments().getInt("book_file_id"))) {
            // With bookmarks true only type 1 is kept, and with it false types 0 and 2 (and any
            // other type) are kept.
            if ((mark.getType() == MarkRecord.TYPE_BOOKMARK) == bookmarks) {
                marks.add(mark);
            }
        }
        // The kind labels are indexed by mark type, so the array needs an entry for each type
        // value a mark can hold.
        final String[] kinds = getResources().getStringArray(R.array.mark_types);
        setListAdapter(new ArrayAdapter<MarkRecord>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, marks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MarkRecord mark = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(mark.getText());
                ((TextView) row.findViewById(android.R.id.text2)).setText(kinds[mark.getType()]);
                return row;
            }
        });
        // The empty text matches the tab, so each tab says which kind of mark it lacks.
        setEmptyText(getString(bookmarks ? R.string.no_bookmarks : R.string.no_notes));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        MarkRecord mark = (MarkRecord) list.getItemAtPosition(position);
        // getFrom is the mark's book-wide start offset, which the reader uses as the place to jump
        // to.
        requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("position", mark.getFrom()));
        requireActivity().finish();
    }
}
