package co.ixtara.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager of fragments made on demand. FragmentPagerAdapter adds each page under the tag
 * "android:switcher:" + pager id + ":" + position, by which UserProfileWidget finds it.
 */
public abstract class TabFragmentAdapter extends FragmentPagerAdapter {

    public TabFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(int position);

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }
}
