/*
 * Profile header that shows the user's circular photo over a blurred, darkened copy of it, plus a
 * name label and a top-off view. init, run by both constructors, picks one of two layouts from the
 * photoOrientation attribute and finds the child views. Outside the layout editor it fills them
 * through loadProfileImages, which reads the account balance, the session's login user and the
 * stored profile bitmap. The blur runs on a background task and replaces the background only when
 * it succeeds. Tapping the top-off view opens NativeStoreActivity with the extra_topoff flag.
 */
package co.ixtara.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.app.AccountManager;
import co.ixtara.app.AppSession;
import co.ixtara.app.FontManager;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.ProfileImageManager;
import co.ixtara.app.UiUtils;
import co.ixtara.app.server.data.user.ResultLoginUser;

import com.jarir.reader.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPhotoWidget extends FrameLayout {

    public Context context;


    public ImageView backgroundView;
    public CircleImageView profilePicture;
    public TextView labelView;
    public TextView topoffView;

    // component state variables
    public int orientation;

    /**
     * Blurs and darkens a copy of inputBitmap off the main thread, then sets it on background.
     * inputBitmap itself, also shown as the profile picture, is left unchanged.
     */
    public static void blurBackground(final Context context, final Bitmap inputBitmap, final ImageView background) {

        AsyncTask<Void, Void, Bitmap> drawBackgroundTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            public Bitmap doInBackground(Void... params) {
                try {
                    // Below API 19 the task yields null, so the background keeps what it showed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        return null;
                    }
                    Bitmap bitmap = inputBitmap.copy(inputBitmap.getConfig(), true);

                    final RenderScript rs = RenderScript.create(context);
                    final Allocation input = Allocation.createFromBitmap(rs, bitmap);
                    final Allocation output = Allocation.createTyped(rs, input.getType());
                    final ScriptIntrinsicBlur script
                            = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    // 25 is the largest radius the blur intrinsic accepts.
                    script.setRadius(25f);
                    script.setInput(input);
                    script.forEach(output);

                    // The blurred pixels go back into bitmap and are loaded as a new input, so
                    // output can be reused as the destination of the color matrix.
                    output.copyTo(bitmap);

                    final Allocation blurredInput = Allocation.createFromBitmap(rs, bitmap);
                    ScriptIntrinsicColorMatrix scriptColorMat = ScriptIntrinsicColorMatrix.create(rs, Element.U8_4(rs));
                    // Adds a negative constant to red, green and blue and nothing to alpha,
                    // darkening the image without changing its transparency.
                    scriptColorMat.setAdd(-0.3f, -0.3f, -0.3f, 0);
                    scriptColorMat.forEach(blurredInput, output);

                    output.copyTo(bitmap);       // Final blurred image
                    // The allocations, the scripts and, before API 23, the context itself hold
                    // native memory and threads until destroyed.
                    input.destroy();
                    blurredInput.destroy();
                    output.destroy();
                    script.destroy();
                    scriptColorMat.destroy();
                    rs.destroy();
                    return bitmap;
                } catch (Exception e) {
                    // do nothing
                }

                // Reached only after a caught exception; onPostExecute then leaves the background
                // as it was.
                return null;
            }

            @Override
            public void onPostExecute(Bitmap result) {
                if (result != null) {
                    background.setImageBitmap(result);
                }
            }
        };
        drawBackgroundTask.execute();
    }


    public void init(Context context, AttributeSet attrs) {
        // Stored first because loadProfileImages and the top-off click handler read this field.
        this.context = context;


        // component attributes defined in XML
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserPhotoWidget, 0, 0);
            try {
                orientation = a.getInt(R.styleable.UserPhotoWidget_photoOrientation, 0);
            } finally {
                a.recycle();
            }
        }

        // inflate component XML layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (orientation == 0) {
            inflater.inflate(R.layout.user_profile_landscape_layout, this, true);
        } else {
            inflater.inflate(R.layout.user_profile_portrait_layout, this, true);
        }

        backgroundView = findViewById(R.id.profile_background);
        profilePicture = findViewById(R.id.profile_picture);
        labelView = findViewById(R.id.profile_label);
        topoffView = findViewById(R.id.profile_topoff);
        // Starts hidden, though updateReward still writes the balance into it.
        topoffView.setVisibility(View.GONE);

        // In the layout editor preview, fonts and data loading are skipped; the click handler
        // below is still set.
        if (!isInEditMode()) {
            // set custom fonts
            final FontManager fontManager = FontManager.getInstance(context);
            labelView.setTypeface(fontManager.lightTypeface);

            loadProfileImages();
        }
        // setup event handlers
        topoffView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserPhotoWidget.this.context, NativeStoreActivity.class);
                intent.putExtra("extra_topoff", true);
                UserPhotoWidget.this.context.startActivity(intent);
            }
        });


    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UserPhotoWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public UserPhotoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Sets the balance, then the label, then the images. With no stored profile bitmap the default
     * images are shown. Otherwise the photo is set at once and the blurred background follows when
     * its task finishes.
     */
    public void loadProfileImages() {
        updateReward();
        updateLabel();

        // load profile picture and background blur
        Bitmap bitmap = ProfileImageManager.getInstance(context).getImage();

        if (bitmap == null) {
            showDefaultImages();
        } else {
            blurBackground(context, bitmap, backgroundView);
            profilePicture.setImageBitmap(bitmap);
        }
    }

    public void updateReward() {
        float reward = AccountManager.getInstance(context).getBalance().sar;
        UiUtils.setReward(topoffView, reward, context);
    }

    public void updateLabel() {
        ResultLoginUser userData = AppSession.getInstance(context).getLoginUser();
        if (userData == null) { return; }


        if (!userData.user.nickname.isEmpty()) {
            labelView.setText("@");
            labelView.append(userData.user.nickname);
        } else if (!userData.user.fullName.isEmpty()) {
            labelView.setText(userData.user.fullName);
        } else if (!userData.user.firstName.isEmpty()) {
            labelView.setText(userData.user.firstName);
        } else if (!userData.user.lastName.isEmpty()) {
            labelView.setText(userData.user.lastName);
        } else if (!userData.user.email.isEmpty() && userData.user.emailSet) {
            labelView.setText(userData.user.email);
        } else if (!userData.user.mobile.isEmpty()) {
            labelView.setText(userData.user.mobile);
        } else {
            labelView.setText(R.string.welcome_guest);
        }
    }

    /**
     * Clearing the background view's image lets the accent_dark color show; the profile picture
     * gets the empty_profile drawable.
     */
    public final void showDefaultImages() {
        backgroundView.setImageBitmap(null);
        backgroundView.setBackgroundColor(getResources().getColor(R.color.accent_dark));
        profilePicture.setImageBitmap(null);
        profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.empty_profile));
    }

    /**
     * Replaces the click listener on the circular photo only; the top-off view keeps its own.
     */
    public void setPhotoOnClickHandler(OnClickListener onClickListener) {
        profilePicture.setOnClickListener(onClickListener);
    }
}
