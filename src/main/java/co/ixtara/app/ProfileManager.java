/*
 * Reads and writes the user's reader settings in the private SharedPreferences file "profile", one
 * key per setting, through one instance per application context. Each setter writes with apply, so
 * the getters of the same preferences object see the change at once, and the disk write happens in
 * the background. Enum settings are stored by constant name and turned back with valueOf.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings: reader behaviour (screen kept on, volume keys turning pages, the last
 * highlight colour, theme, text size and font) and the bundle banner under a sample's last page.
 */
public class ProfileManager {

    private static ProfileManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized ProfileManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new instance is built only when none exists or a different application context is
        // passed in, so callers in one process share one preferences object.
        if (instance == null || instance.context != app) {
            instance = new ProfileManager(app);
        }
        return instance;
    }

    private ProfileManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    public boolean isKeepScreenOn() {
        return preferences.getBoolean("keep_screen_on", false);
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        preferences.edit().putBoolean("keep_screen_on", keepScreenOn).apply();
    }

    public boolean isVolumeKeysEnabled() {
        return preferences.getBoolean("volume_keys", false);
    }

    public void setVolumeKeysEnabled(boolean enabled) {
        preferences.edit().putBoolean("volume_keys", enabled).apply();
    }

    public boolean isBundleBannerEnabled() {
        // The bundle banner defaults to shown, while keep-screen-on and volume keys default to
        // off.
        return preferences.getBoolean("bundle_banner", true);
    }

    public void setBundleBannerEnabled(boolean enabled) {
        preferences.edit().putBoolean("bundle_banner", enabled).apply();
    }

    /** The colour of the last highlight, the default of the next one. */
    public int getMarkColorIndex() {
        return preferences.getInt("mark_color", 0);
    }

    public void setMarkColorIndex(int colorIndex) {
        preferences.edit().putInt("mark_color", colorIndex).apply();
    }

    public ReaderTheme getReaderTheme() {
        // valueOf throws IllegalArgumentException when the stored name matches no ReaderTheme
        // constant. LIGHT is used only when nothing is stored.
        return ReaderTheme.valueOf(preferences.getString("reader_theme", ReaderTheme.LIGHT.name()));
    }

    public void setReaderTheme(ReaderTheme theme) {
        preferences.edit().putString("reader_theme", theme.name()).apply();
    }

    public ReaderTextSize getReaderTextSize() {
        return ReaderTextSize.valueOf(preferences.getString("reader_text_size", ReaderTextSize.MEDIUM.name()));
    }

    public void setReaderTextSize(ReaderTextSize size) {
        preferences.edit().putString("reader_text_size", size.name()).apply();
    }

    /** The name of the reader's FontFamily (FontManager.getFont). */
    public String getReaderFont() {
        // Unlike theme and text size, the font is kept and returned as a name, with
        // FontFamily.DEFAULT's name when none is stored.
        return preferences.getString("reader_font", FontFamily.DEFAULT.name());
    }

    public void setReaderFont(String fontName) {
        preferences.edit().putString("reader_font", fontName).apply();
    }
}
