/*
 * There are two pages, and both are MarksFragment for the book's file id. Position 1 passes true
 * and is titled bookmarks; position 0 passes false and is titled notes.
 */
package co.ixtara.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jarir.reader.R;

/** The tabs of a book: its notes and highlights, then its bookmarks. */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    private final TabsActivity activity;
    private final Book book;

    public TabsPagerAdapter(FragmentManager fm, TabsActivity activity, Book book) {
        // With this behavior only the visible page reaches RESUMED; the other page stays at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.book = book;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment yet for the position.
        return MarksFragment.create(book.getFileId(), position == 1);
    }

    @Override
    public int getCount() {
        // The count has to match the two positions that getItem and getPageTitle handle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 1 ? R.string.bookmarks : R.string.notes);
    }
}
