/*
 * Fetches an image over HTTP on the AsyncTask thread pool, decodes it to a Bitmap and sets it on
 * the view only if the view's tag still holds the same URL, so a view reused for another URL never
 * shows an older request's image.
 */
package co.ixtara.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads a store picture (cover, banner) from its URL off the main thread into an ImageView. */
public class UrlImageLoader {

    public static void load(final ImageView view, final String url) {
        // The tag is set before the empty check, so an empty URL still cancels an earlier load for
        // this view: that load's onPostExecute finds a different tag and drops its bitmap.
        view.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Any network or stream failure gives null, which onPostExecute ignores, so
                    // the view keeps what it already shows.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A recycled row may show another book by now.
                if (bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
