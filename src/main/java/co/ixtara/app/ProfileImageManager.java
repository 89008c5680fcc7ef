package co.ixtara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The user's profile photo, kept as a file of the app's; null when none is stored. */
public class ProfileImageManager {

    private static ProfileImageManager instance;
    private final Context context;

    public static synchronized ProfileImageManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ProfileImageManager(app);
        }
        return instance;
    }

    private ProfileImageManager(Context context) {
        this.context = context;
    }

    public Bitmap getImage() {
        File file = file();
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Stores the photo in place of any earlier one. */
    public void setImage(Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private File file() {
        return new File(context.getFilesDir(), "profile_image.png");
    }
}
