/*
 * Builds a horizontal row of share buttons. It holds one icon for each app from a fixed package
 * list that is installed, up to as many as fit the screen width less one, followed by a generic
 * share icon. Every icon is made by createIconView, which sizes it, adds it to the row and sends
 * its clicks to onClick. An app icon carries its package name as its view tag. onClick reads that
 * tag and sends an ACTION_SEND intent straight to that package, or opens the system chooser for
 * the untagged generic icon. The subject, text and URL fields are read only at click time, so they
 * can be set after construction.
 */
package co.ixtara.app.widgets;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.ixtara.app.UiUtils;

import com.jarir.reader.R;

import java.util.LinkedList;
import java.util.List;

public class ShareWidget extends LinearLayout implements View.OnClickListener {

    public String shareSubject;
    public String shareText;
    public String shareUrl;

    public int backgroundColor = Color.TRANSPARENT;

    /**
     * Shared by all instances. installedApps is filled by the first getShareApps call that finds
     * it null. shareApps holds the last computed result, and later calls return a non-empty one as
     * is.
     */
    public static List<ApplicationInfo> installedApps;
    public static ApplicationInfo[] shareApps;
    /**
     * Order sets priority: getShareApps takes matches in this order, so when the limit is small
     * the earlier packages win.
     */
    public static final String[] SHARE_PACKAGES = {
        "com.facebook.katana",
        "com.twitter.android",
        "com.google.android.apps.plus",
        "com.whatsapp",
        "com.viber.voip",
        "org.telegram.messenger"
    };

    // Dimensions calculated at initialization
    public int imageSize;
    public int iconMargin;

    public ShareWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ShareWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ShareWidget(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns the installed apps whose package names appear in SHARE_PACKAGES, in that list's
     * order, at most limit of them. A cached non-empty result is returned without applying the new
     * limit. An empty result is recomputed on each call, against the same cached installed-app
     * list. A limit of zero or less gives an empty array, since the size check breaks before the
     * first match.
     */
    public static ApplicationInfo[] getShareApps(PackageManager packageManager, int limit) {
        if (shareApps != null && shareApps.length != 0) { return shareApps; }

        // cache installed apps
        if (installedApps == null) {
            installedApps = packageManager.getInstalledApplications(0);
        }

        List<ApplicationInfo> apps = new LinkedList<ApplicationInfo>();
        for (String shareApp : SHARE_PACKAGES) {
            if (apps.size() >= limit) { break; }
            for (ApplicationInfo installedApp : installedApps) {
                // The inner break stops at the first matching entry, so each package is added at
                // most once.
                if (installedApp.packageName.equals(shareApp)) {
                    apps.add(installedApp);
                    break;
                }
            }
        }

        return shareApps = apps.toArray(new ApplicationInfo[apps.size()]);
    }

    /**
     * Creates one square icon imageSize pixels wide, with iconMargin on its left and right,
     * appends it to this row and makes this widget its click listener. init sets both sizes before
     * it calls this.
     */
    public final ImageView createIconView(final Context context) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
        params.setMargins(iconMargin, 0, iconMargin, 0);
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(backgroundColor);
        addView(imageView);
        imageView.setOnClickListener(this);
        return imageView;
    }

    /**
     * applyDimension multiplies dp by the display density and the cast truncates: 5 dp at density
     * 1.5 gives 7.5, stored as 7.
     */
    public final int dpToPx(float dp, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public final void init(final Context context) {
        setOrientation(HORIZONTAL);

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.imageSize = dpToPx(44f, dm);
        this.iconMargin = dpToPx(5f, dm);

        // Counts icons across the full screen width, each taken as imageSize plus one margin. At
        // density 2 that is 88 + 10 = 98 px, so a 1080 px width gives 1080 / 98 = 11 by integer
        // division. One slot is kept for the generic button, hence the limit of numButtons - 1.
        int numButtons = dm.widthPixels / (imageSize + iconMargin);
        // An exception from the package manager or icon loading ends the loop and skips the
        // generic button; icons added before it stay in the row.
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo[] apps = getShareApps(packageManager, numButtons - 1);
                for (ApplicationInfo app : apps) {
                    Drawable icon = app.loadIcon(packageManager);
                    final ImageView imageView = createIconView(context);
                    // onClick targets this package through the tag. The generic button below gets
                    // no tag, which onClick reads as null.
                    imageView.setTag(app.packageName);
                    imageView.setImageDrawable(icon);
                }
            }
            // generic share button
            final ImageView imageView = createIconView(context);
            imageView.setImageResource(R.drawable.left_menu_share);
        } catch (Exception e) {
            // do nothing
        }
    }

    public int getImageViewHeight() {
        return imageSize;
    }

    @Override
    public void onClick(View v) {
        // The tag is a package name for app icons and null for the generic button. A null tag
        // fails the package check below and leads to the chooser.
        String pkg = (String) v.getTag();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        // The first listed package gets only the URL as its text; every other target gets the text
        // and the URL on separate lines.
        if (pkg != null && pkg.contains("com.facebook.katana")) {
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + shareUrl);
        }
        Context context = getContext();
        if (context == null) { return; }

        if (pkg != null) {
            // setPackage limits resolution to that one app. If it cannot handle the intent,
            // startActivity throws ActivityNotFoundException and a toast shows the error string
            // instead.
            intent.setPackage(pkg);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                UiUtils.showToast(context, context.getString(R.string.error));
            }
        } else {
            try {
                // createChooser lets the user pick any app that handles a text/plain send, titled
                // with the share_via string.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
            } catch (ActivityNotFoundException ex) {
                UiUtils.showToast(context, context.getString(R.string.error));
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setShareSubject(String shareSubject) {
        this.shareSubject = shareSubject;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }



}
