/*
 * Manages the reader's page fragments and keeps their state. Subclasses create pages on demand
 * through createFragment; a page removed by the pager has its instance state saved by position so
 * it can be rebuilt later. Adds and removes made during one update pass share a single
 * FragmentTransaction, which finishUpdate commits and executes. activeFragments holds the live
 * pages that receive theme and text-size changes, and saveState and restoreState carry both maps
 * across recreation. Subclasses supply the position range, the typeface handling and the reaction
 * to content changes.
 */
package co.ixtara.app.reader;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import co.ixtara.app.FontFamily;
import co.ixtara.app.ReaderTextSize;
import co.ixtara.app.ReaderTheme;

public abstract class ReaderAdapter extends PagerAdapter {
    public interface SwipeEnabledListener {
        void onSwipeEnabledChanged(boolean enabled);
    }

    /**
     * Opened by the first add or remove in an update pass, and reset to null after the commit in
     * finishUpdate.
     */
    public FragmentTransaction transaction = null;

    /**
     * Instance state of removed pages, keyed by position. An entry stays here and is applied again
     * whenever that position is recreated.
     */
    public final SparseArray<Fragment.SavedState> savedStates = new SparseArray<Fragment.SavedState>();
    public final SparseArray<PageFragment> activeFragments = new SparseArray<PageFragment>();
    /**
     * The page currently shown, tracked by setPrimaryItem.
     */
    public PageFragment primaryFragment = null;
    public final FragmentManager fragmentManager;

    /**
     * Receives swipe changes; Reader installs one in setAdapter.
     */
    public SwipeEnabledListener swipeListener;

    @Override
    public float getPageWidth(int position) {
        // the reader is a fullscreen text reader
        return 1f;
    }

    public ReaderAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public FontFamily typeface = FontFamily.DEFAULT;
    public ReaderTextSize textSize = ReaderTextSize.MEDIUM;
    public ReaderTheme readerColors = ReaderTheme.LIGHT;

    /**
     * Used by setTextSize, so it must be assigned before that method is called.
     */
    public TextView textView;
    public boolean initialized;

    public ReaderTheme getReaderColors() {
        return readerColors;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // State is saved before the remove so instantiateItem can restore this position later.
        savedStates.put(position, fragmentManager.saveFragmentInstanceState(fragment));
        activeFragments.remove(position);
        transaction.remove(fragment);
    }

    public final PositionedFragmentSavedState[] toPositionedStates(SparseArray<Fragment.SavedState> states) {
        int size = states.size();
        PositionedFragmentSavedState[] result = new PositionedFragmentSavedState[size];
        for (int i = 0; i < size; ++i) {
            result[i] = new PositionedFragmentSavedState(states.keyAt(i), states.valueAt(i));
        }
        return result;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Allowing state loss keeps the commit from throwing after the host has saved its
            // state. Executing pending transactions right away makes the adds and removes take
            // effect now rather than later.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches the view that is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Both maps are replaced by the restored contents, not merged with them.
            savedStates.clear();
            activeFragments.clear();
            if (fss != null) {
                for (Parcelable fs : fss) {
                    PositionedFragmentSavedState pfs = (PositionedFragmentSavedState)fs;
                    savedStates.put(pfs.getPosition(), pfs.getState());
                }
            }
            // Live pages are stored under "f" plus their position, so "f3" restores position 3.
            // The "states" key does not start with "f", so this loop skips it.
            for (String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null && f instanceof PageFragment) {
                        f.setMenuVisibility(false);
                        activeFragments.put(index, (PageFragment) f);
                    }
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // Returns null when there is neither saved state nor a live page, and restoreState then
        // does nothing.
        if (savedStates.size() > 0) {
            state = new Bundle();
            state.putParcelableArray("states", toPositionedStates(savedStates));
        }
        for (int i = 0; i < activeFragments.size(); i++) {
            int position = activeFragments.keyAt(i);
            Fragment f = activeFragments.get(position);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                fragmentManager.putFragment(state, "f" + position, f);
            }
        }
        return state;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page already live at this position is reused, with no new transaction.
        if (activeFragments.get(position) != null) {
            Fragment f = activeFragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // createFragment must return a PageFragment, because the result is cast when it is stored
        // in activeFragments.
        Fragment fragment = createFragment(position);

        if (savedStates.get(position) != null) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // New pages start hidden; setPrimaryItem marks the shown page visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        activeFragments.put(position, (PageFragment) fragment);

        transaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        PageFragment fragment = (PageFragment) object;
        // Acts only when the primary page changes, so repeated calls for the same page do nothing.
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryFragment = fragment;

            if (primaryFragment != null) {
                // Each page refreshes its subscription view when it becomes primary.
                primaryFragment.updateSubscriptionView();
            }
        }
    }

    public abstract Fragment createFragment(int position);

    public void setSwipeListener(SwipeEnabledListener listener) {
        this.swipeListener = listener;
    }

    public void setReaderColors(ReaderTheme colors) {
        this.readerColors = colors;

        // Only the pages in activeFragments receive the new scheme directly; the value is also
        // kept in readerColors.
        for (int i = 0 ; i < activeFragments.size() ; i++) {
            PageFragment fragment = activeFragments.valueAt(i);
            fragment.applyColorScheme(colors);

        }
    }

    public abstract void setTypeface(FontFamily typeface);

    public void setTextSize(ReaderTextSize size) {
        this.textSize = size;

        // The font size comes from the current typeface for the chosen size, and is applied to
        // textView before the pages.
        float textSize = typeface.getTextSize(size);
        textView.setTextSize(textSize);

        for (int i = 0 ; i < activeFragments.size() ; i++) {
            PageFragment fragment = activeFragments.valueAt(i);
            fragment.applyTextSize(size);
        }

        // Called last, after every live page has the new size.
        onContentChanged();
    }

    public abstract int getFirstPosition();
    public abstract int getLastPosition();

    /**
     * Parcelable pair of a removed page's saved state and its position, used to build the "states"
     * array in saveState.
     */
    public static class PositionedFragmentSavedState implements Parcelable {
        public final Fragment.SavedState state;
        public final int position;

        public PositionedFragmentSavedState(int position, Fragment.SavedState state) {
            this.state = state;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public Fragment.SavedState getState() {
            return state;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes the state, then the position. The Parcel constructor reads them back in that
            // order, so the two must stay in step.
            state.writeToParcel(out, 0);
            out.writeInt(position);
        }

        public PositionedFragmentSavedState(Parcel in) {
            state = Fragment.SavedState.CREATOR.createFromParcel(in);
            position = in.readInt();
        }

        public static final Parcelable.Creator<PositionedFragmentSavedState> CREATOR
                = new Parcelable.Creator<PositionedFragmentSavedState>() {
            public PositionedFragmentSavedState createFromParcel(Parcel in) {
                return new PositionedFragmentSavedState(in);
            }

            public PositionedFragmentSavedState[] newArray(int size) {
                return new PositionedFragmentSavedState[size];
            }
        };
    }

    public abstract void onContentChanged();
}
