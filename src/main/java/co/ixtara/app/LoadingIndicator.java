package co.ixtara.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** The one spinner shown over the screen while a server call runs. */
public class LoadingIndicator {
    private static Dialog dialog;

    /** context must be an activity's. */
    public static void show(Context context) {
        hide();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void hide() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // Its activity is already gone, and the window with it
        }
        dialog = null;
    }
}
