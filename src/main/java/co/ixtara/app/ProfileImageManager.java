package co.ixtara.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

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
        File file = new File(context.getFilesDir(), "profile_image.png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
