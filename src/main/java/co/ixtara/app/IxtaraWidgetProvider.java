/*
 * Renders the home-screen widget from four saved book slots. Each slot's cover file is decoded
 * into a downscaled bitmap and bound to its image view, with a tap that opens that book in
 * ReaderActivity; empty or unreadable slots are hidden. updateWidgets finds the placed instances
 * of this provider and hands off to updateWidgetViews, which onUpdate also calls. Covers are
 * probed by decodeBounds, then calculateInSampleSize picks a power-of-two shrink factor before the
 * full decode.
 */
package co.ixtara.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.jarir.reader.R;

import java.util.ArrayList;

public class IxtaraWidgetProvider extends AppWidgetProvider {
    /**
     * Slot views in the same fourth-to-first order in which updateWidgetViews reads covers and
     * ids, so one index addresses a view, its cover and its book id.
     */
    public static final int[] bookViewIds = new int[] {
            R.id.fourth_book,
            R.id.third_book,
            R.id.sec_book,
            R.id.first_book
    };

    /**
     * Returns 1 when the image already fits both bounds. Example: a 1200x1800 cover against
     * 260x360 px gives halves of 600x900. 600>260 and 900>360 gives 2; 300>260 and 450>360 gives
     * 4; 225 is not >360, so the result is 4 (a 300x450 bitmap).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Growth stops as soon as either half reaches its bound. A 200x1000 image against 260x360
        // has halves of 100x500, and 100 is not >260, so the result is 1 even though the height is
        // too large. A file whose bounds could not be read leaves non-positive sizes and also gets
        // 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static void updateWidgets(Context context) {
        if (context == null) {
            return;
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager == null) {
            return;
        }

        ComponentName name = new ComponentName(context, IxtaraWidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(name);
        updateWidgetViews(context, appWidgetIds);
    }

    /**
     * Builds one RemoteViews for all four slots and pushes it by component name, so every instance
     * gets the same content. appWidgetIds is only checked for being non-empty.
     */
    public static void updateWidgetViews(Context context, int[] appWidgetIds) {
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        WidgetPreferences prefs = WidgetPreferences.getInstance(context);

        ComponentName name = new ComponentName(context, IxtaraWidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        ArrayList<String> bookCovers = new ArrayList<>();
        bookCovers.add(prefs.getFourthBookCover());
        bookCovers.add(prefs.getThirdBookCover());
        bookCovers.add(prefs.getSecondBookCover());
        bookCovers.add(prefs.getFirstBookCover());
        ArrayList<Integer> bookIds = new ArrayList<>();
        bookIds.add(prefs.getFourthBookId());
        bookIds.add(prefs.getThirdBookId());
        bookIds.add(prefs.getSecondBookId());
        bookIds.add(prefs.getFirstBookId());
        int count = 0;
        for (int i = 0; i < bookCovers.size(); ++i) {
            String bookCover = bookCovers.get(i);
            if (bookCover == null) {
                // hide view and update
                remoteViews.setViewVisibility(bookViewIds[i], View.GONE);
                AppWidgetManager.getInstance(context).updateAppWidget(name, remoteViews);
                continue;
            }
            // count includes slots whose decode fails below; it decides at the end whether the app
            // view gets its MainActivity tap.
            count++;
            float deviceDensity = context.getResources().getDisplayMetrics().density;
            BitmapFactory.Options options = decodeBounds(bookCover);
            // Bounds are 130x180 density-independent units in pixels; at density 2.0 that is
            // 260x360 px, the case worked in calculateInSampleSize.
            options.inSampleSize = calculateInSampleSize(options, (int) (130 * deviceDensity),(int) (180 * deviceDensity));
            // Decode with inSampleSize
            options.inJustDecodeBounds = false;
            // RGB_565 takes 2 bytes per pixel, so a 300x450 cover uses 270,000 bytes.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            Bitmap bitmap = BitmapFactory.decodeFile(bookCover, options);

            if (bitmap == null) {
                // hide view and update
                remoteViews.setViewVisibility(bookViewIds[i], View.GONE);
                AppWidgetManager.getInstance(context).updateAppWidget(name, remoteViews);
                continue;
            }

            remoteViews.setImageViewBitmap(bookViewIds[i], bitmap);

            Intent readerIntent  = new Intent(context, ReaderActivity.class);
            readerIntent.putExtra("BookId", bookIds.get(i));
            // The slot's view id is the request code, so each slot keeps its own PendingIntent.
            // With one shared code, FLAG_UPDATE_CURRENT would overwrite the other slots' BookId
            // extra, since extras don't make intents distinct.
            PendingIntent readerPendingIntent = PendingIntent.getActivity(
                    context, bookViewIds[i], readerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(bookViewIds[i], readerPendingIntent);
            remoteViews.setViewVisibility(bookViewIds[i], View.VISIBLE);
        }
        if (count != 4) {
            // set click to open main window
            PendingIntent mainActivityIntent = PendingIntent.getActivity(
                    context, R.id.app, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT
            );
            remoteViews.setOnClickPendingIntent(R.id.app, mainActivityIntent);
            remoteViews.setViewVisibility(R.id.app, View.VISIBLE);
        }

        AppWidgetManager.getInstance(context).updateAppWidget(name, remoteViews);
    }

    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills the size fields
     * that calculateInSampleSize reads.
     */
    public static BitmapFactory.Options decodeBounds(String bookCover) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bookCover, options);
        return options;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetViews(context, appWidgetIds);
    }
}
