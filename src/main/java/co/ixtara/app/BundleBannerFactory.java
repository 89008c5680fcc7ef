package co.ixtara.app;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;

import com.jarir.reader.R;

import java.util.List;

/**
 * The subscription promotion that fills free space under a page's text: its call to subscribe, the
 * plans' names when there is room, and their offers too when there is more; a tap opens the store.
 */
public class BundleBannerFactory {

    public enum Size { SMALL, MEDIUM, LARGE }

    public static Size sizeForHeight(int heightDp) {
        return heightDp >= 200 ? Size.LARGE : heightDp >= 100 ? Size.MEDIUM : Size.SMALL;
    }

    /** Null when the store offers no plan. */
    public static View createView(final FragmentActivity activity, Size size) {
        List<ResultSubscriptionPlan> plans = SyncManager.getInstance(activity).getSubscriptionPlans();
        if (plans == null || plans.isEmpty()) {
            return null;
        }
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundResource(R.color.bundle_banner);
        banner.addView(text(activity, activity.getString(R.string.bundle_banner)));
        for (ResultSubscriptionPlan plan : plans) {
            if (size != Size.SMALL) {
                banner.addView(text(activity, plan.getName()));
            }
            if (size == Size.LARGE) {
                banner.addView(text(activity, plan.getPromotionText()));
            }
        }
        banner.setOnClickListener(v -> activity.startActivity(new Intent(activity, NativeStoreActivity.class).putExtra("extra_type", 0)));
        return banner;
    }

    private static TextView text(FragmentActivity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
