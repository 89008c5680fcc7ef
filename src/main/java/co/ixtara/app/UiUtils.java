package co.ixtara.app;

import android.content.Context;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jarir.reader.R;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: messages, unit conversion, amounts, book links, analytics
 * events and the folders downloads go to.
 */
public class UiUtils {

    /** A book link as the reader shares it: http://books.example/book/{id}/{title}. */
    private static final Pattern BOOK_LINK = Pattern.compile("/book/(\\d+)");

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static float dpToPx(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int pxToDp(int px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** The book id in a book link, or "" when the text is not one (a number past an int is no id). */
    public static String extractBookId(String text) {
        Matcher matcher = BOOK_LINK.matcher(text);
        if (!matcher.find()) return "";
        try {
            Integer.parseInt(matcher.group(1));
            return matcher.group(1);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static boolean isValidUrl(String text) {
        return Patterns.WEB_URL.matcher(text).matches();
    }

    public static void trackEvent(App app, String category, String action, String label, float value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("category", category).put("label", label).put("value", value);
        } catch (JSONException e) {
            return;
        }
        MixpanelAPI.getInstance(app, app.getString(R.string.mixpannel_token)).track(action, properties);
    }

    /** "12.50", with the currency after it when asked. */
    public static void setBalance(TextView view, float sar, Context context, boolean withCurrency) {
        String amount = String.format(Locale.US, "%.2f", sar);
        view.setText(withCurrency ? amount + " " + context.getString(R.string.riyal) : amount);
    }

    public static void setReward(TextView view, float reward, Context context) {
        setBalance(view, reward, context, true);
    }

    /** A coin amount; -1 (none) hides the view. */
    public static void setYaqutatText(TextView view, int amount, Context context, boolean withUnit, boolean compact) {
        view.setVisibility(amount < 0 ? View.GONE : View.VISIBLE);
        String text = compact && amount >= 1000 ? (amount / 1000) + "K" : String.valueOf(amount);
        view.setText(withUnit ? text + " " + context.getString(R.string.yaqutat) : text);
    }

    /** Where an internal (not library) download is written. */
    public static String getInternalFilePath(Context context) {
        return new File(context.getFilesDir(), "internal.jarirreader").getPath();
    }

    public static String getBooksDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "books");
        directory.mkdirs();
        return directory.getPath();
    }
}
