package co.ixtara.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Loads an image of a book file (an EPUB zip) by its path inside the zip. */
public class BookImageLoader {

    /**
     * Decoded no smaller than width x height where the image allows, skipping pixels a larger
     * image does not need; null when the book or the image cannot be read.
     */
    public static Bitmap loadBitmap(String bookSourcePath, String imageSrc, int width, int height) {
        try (ZipFile zip = new ZipFile(bookSourcePath)) {
            ZipEntry entry = zip.getEntry(imageSrc);
            if (entry == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = zip.getInputStream(entry)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= Math.max(width, 1) && options.outHeight / (options.inSampleSize * 2) >= Math.max(height, 1)) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
