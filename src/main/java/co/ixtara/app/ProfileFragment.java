/*
 * Fills a vertical list with one UserInfoWidget row per profile reward of the session's logged-in
 * user. onCreateView inflates the layout, keeps the rewards container and fills it at once.
 * refresh, which the RefreshableFragment contract lets a pager call again later, rebuilds every
 * row from scratch each time.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.server.data.user.ResultProfileReward;
import co.ixtara.app.widgets.UserInfoWidget;

import com.jarir.reader.R;

/** The signed-in user's profile rewards, one row each: what to complete, its reward, done or not. */
public class ProfileFragment extends Fragment implements RefreshableFragment {

    public LinearLayout rewardsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        rewardsView = view.findViewById(R.id.profile_rewards);
        refresh();
        return view;
    }

    @Override
    public void refresh() {
        // refresh can be called before the view exists or after the fragment is detached; in both
        // cases the list is left as it is.
        if (rewardsView == null || getContext() == null) {
            return;
        }
        // Clearing first keeps repeated refreshes from stacking duplicate rows. With no logged-in
        // user, the list is left empty.
        rewardsView.removeAllViews();
        ResultLoginUser user = AppSession.getInstance(getContext()).getLoginUser();
        if (user == null) {
            return;
        }
        for (ResultProfileReward reward : user.profileRewards) {
            // A null entry in profileRewards is skipped rather than drawn as a blank row.
            if (reward == null) {
                continue;
            }
            UserInfoWidget row = new UserInfoWidget(getContext(), null);
            ((TextView) row.findViewById(R.id.title)).setText(reward.property);
            row.setDescription(reward.description);
            row.setReward(reward.amount);
            row.setDone(reward.complete);
            rewardsView.addView(row);
        }
    }
}
