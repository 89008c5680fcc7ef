/*
 * Compound row that inflates its own layout and shows a title, a description and a complete or
 * pending status image, with starting values read from XML attributes. init, run by both
 * constructors, stores the context, reads the attributes, inflates the layout into this view,
 * finds the child views and fills them. setDescription, setDone and setReward then update the
 * stored values and the views.
 */
package co.ixtara.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ixtara.app.FontManager;
import co.ixtara.app.UiUtils;

import com.jarir.reader.R;

public class UserInfoWidget extends LinearLayout {

    /**
     * Kept for the reward formatting done in setReward.
     */
    public Context context;

    public TextView descriptionView;
    public TextView rewardView;
    public ImageView completeImage;


    // component state variables
    public String title;
    public String description;
    public float reward;

    public float getReward() {
        return reward;
    }

    public void setDescription(String description) {
        this.description = description;
        descriptionView.setText(description);
    }

    public void setDone(boolean done) {
        updateStatusImage(done);
    }


    /**
     * Stores the value and writes it to rewardView. Each setDone call hides that view, so the text
     * is kept but not shown while it stays hidden.
     */
    public void setReward(float reward) {
        this.reward = reward;
        UiUtils.setReward(rewardView, reward, context);
    }

    public final void init(Context context, AttributeSet attrs) {
        this.context = context;

        // Used when attrs is null or the attribute is absent, so the status then shows pending.
        boolean done = false;

        // component attributes defined in XML
        if (attrs != null) {
            // Recycled in finally so the TypedArray is released even if a read throws. A missing
            // string attribute gives null, which setText shows as empty text.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserInfoWidget, 0, 0);
            try {
                title = a.getString(R.styleable.UserInfoWidget_infoTitle);
                description = a.getString(R.styleable.UserInfoWidget_infoDescription);
                reward = a.getFloat(R.styleable.UserInfoWidget_infoReward, 0);
                done = a.getBoolean(R.styleable.UserInfoWidget_infoDone, false);

            } finally {
                a.recycle();
            }
        }

        // inflate component XML layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.user_profile_info_widget, this, true);

        // The inflated layout must hold a view with the title id,
        // or setText below fails.
        TextView titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        rewardView = findViewById(R.id.reward_textView);
        completeImage = findViewById(R.id.complete_image);


        titleView.setText(title);
        descriptionView.setText(description);
        setDone(done);

        final FontManager fontManager = FontManager.getInstance(context);
        titleView.setTypeface(fontManager.mediumTypeface);
        descriptionView.setTypeface(fontManager.lightTypeface);

        UiUtils.setReward(rewardView, reward, this.context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UserInfoWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public UserInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    /**
     * Always shows the status image and hides rewardView, whatever done is; done only picks the
     * complete or pending drawable.
     */
    public final void updateStatusImage(boolean done) {
        completeImage.setVisibility(View.VISIBLE);
        rewardView.setVisibility(View.GONE);
        if (done) {
            completeImage.setImageResource(R.drawable.complete);
        }
        else{
            completeImage.setImageResource(R.drawable.pending);
        }
    }
}
