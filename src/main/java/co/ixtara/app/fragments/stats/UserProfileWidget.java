/*
 * Hosts a four-page profile and reading-stats pager, with a row of page indicators, over a
 * background made from the stored profile photo. init inflates the layout, finds the pager,
 * background and indicators, paints the background and enables the first indicator. setup must be
 * called afterwards to give the pager its adapter and the FragmentManager that page lookups use.
 * Until then fragmentManager is null, so refreshes and page selection change only the background
 * and the indicators. The indicator array also sets the page count, so each page position matches
 * an indicator index.
 */
package co.ixtara.app.fragments.stats;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.ProfileFragment;
import co.ixtara.app.ProfileImageManager;
import co.ixtara.app.ReadingStatsFragment;
import co.ixtara.app.RefreshableFragment;
import co.ixtara.app.SummaryFragment;
import co.ixtara.app.TabFragmentAdapter;
import co.ixtara.app.widgets.UserPhotoWidget;

import com.jarir.reader.R;

import java.util.List;

public class UserProfileWidget extends FrameLayout implements ViewPager.OnPageChangeListener {

    public View[] indicators;

    public ViewPager pager;

    public FragmentManager fragmentManager;
    public ImageView backgroundImage;
    public Context context;

    /**
     * Builds the tag used to look up a page fragment: viewId 7 and index 2 give
     * "android:switcher:7:2". A lookup succeeds only if the adapter added its fragments under this
     * same tag.
     */
    public static String makeFragmentTag(int viewId, long index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    public UserProfileWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Both constructors run the same init, so the view is set up the same way with or without a
     * default style.
     */
    @TargetApi(11)
    public UserProfileWidget(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.user_profile_stats_layout, this, true);

        pager = findViewById(R.id.view_pager);

        backgroundImage = findViewById(R.id.profile_background);

        indicators = new View[]{
                findViewById(R.id.indicator_profile),
                findViewById(R.id.indicator_summary),
                findViewById(R.id.indicator_minutes),
                findViewById(R.id.indicator_pages)
        };

        // Clearing existing listeners first leaves this widget as the pager's only page-change
        // listener.
        pager.clearOnPageChangeListeners();
        // The limit of 5 is larger than the four pages, so every page fragment stays alive once
        // created and refreshFragments can reach all of them.
        pager.setOffscreenPageLimit(5);

        pager.addOnPageChangeListener(this);

        // This runs before setup, so only the background is painted; the fragment pass returns
        // early because fragmentManager is still null.
        refreshFragments();
        // Enables the first indicator to match the pager's starting page.
        onPageSelected(0);
    }

    /**
     * Redraws the background from the stored profile image, then asks every RefreshableFragment
     * held by the fragment manager to reload. This reaches every fragment the manager holds, not
     * only the pager's pages.
     */
    public void refreshFragments() {
        if (backgroundImage == null) return;

        Bitmap bitmap = ProfileImageManager.getInstance(context).getImage();

        // With no image, the background falls back to a flat accent colour, and any earlier
        // blurred bitmap is cleared.
        if (bitmap == null) {
            backgroundImage.setBackgroundColor(getResources().getColor(R.color.accent_dark));
            backgroundImage.setImageBitmap(null);
        }
        else {
            UserPhotoWidget.blurBackground(context, bitmap, backgroundImage);
        }

        if (fragmentManager == null) return;

        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) return;

        for (Fragment fragment : fragments) {
            if (fragment == null) continue;
            if (!(fragment instanceof RefreshableFragment)) continue;

            ((RefreshableFragment) fragment).refresh();
        }
    }

    /**
     * Forwards a permission result only to the fragment on the current page, and only while that
     * fragment is attached; other pages never receive it.
     */
    public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (fragmentManager == null) return;

        Fragment frag = fragmentManager.findFragmentByTag(makeFragmentTag(pager.getId(), pager.getCurrentItem()));

        if (frag != null && frag.isAdded()) {
            frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Disables every indicator, then enables the one for the new page. position must be 0 to 3
        // because it indexes the indicator array directly.
        for (View indicator : indicators) {
            indicator.setEnabled(false);
        }
        indicators[position].setEnabled(true);

        if (fragmentManager == null) return;

        // Refreshes the newly selected page so its data is current when it is shown.
        Fragment fragment = fragmentManager.findFragmentByTag( makeFragmentTag(pager.getId(), position ) );
        if (fragment != null && fragment instanceof RefreshableFragment) {
            ((RefreshableFragment) fragment).refresh();
        }
    }

    /**
     * Call this once after construction. It stores the manager used by later lookups and attaches
     * an adapter that creates the four pages on demand.
     */
    public void setup(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        pager.setAdapter(new TabFragmentAdapter(fragmentManager) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return new ProfileFragment();
                    case 1:
                        return new SummaryFragment();
                    case 2:
                        // Positions 2 and 3 both use ReadingStatsFragment, switched into minutes
                        // mode or pages mode before it is returned.
                        ReadingStatsFragment minutes = new ReadingStatsFragment();
                        minutes.setMinutesMode();
                        return minutes;
                    case 3:
                        ReadingStatsFragment pages = new ReadingStatsFragment();
                        pages.setPagesMode();
                        return pages;
                }
                // Not reached for valid positions, because getCount limits them to the number of
                // indicators.
                return null;
            }

            @Override
            public int getCount() {
                return indicators.length;
            }
        });
    }
}
