/*
 * Loads every typeface from the app's assets the first time getInstance runs, then hands out that
 * one shared instance. Building it also loads each FontFamily's own typefaces. getFont and
 * getFontName convert between a family and the name stored in preferences.
 */
package co.ixtara.app;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, loaded once from assets/fonts: the UI's regular, light, medium, title,
 * body and numbers faces, and the reader's font families.
 */
public class FontManager {

    private static FontManager instance;

    public final Typeface typeface;
    public final Typeface lightTypeface;
    public final Typeface mediumTypeface;
    public final Typeface titleTypeface;
    public final Typeface bodyTypeface;
    public final Typeface numbersTypeface;

    /**
     * Synchronized so that two threads calling this at the same time cannot both build an
     * instance.
     */
    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager(context.getApplicationContext());
        }
        return instance;
    }

    private FontManager(Context context) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/naskh.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/light.ttf");
        // The medium face is the naskh face in bold, not a separate asset, and the title face
        // reuses it.
        mediumTypeface = Typeface.create(typeface, Typeface.BOLD);
        titleTypeface = mediumTypeface;
        bodyTypeface = typeface;
        numbersTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/numbers.ttf");
        // Until this loop runs, each FontFamily keeps its system default typefaces.
        for (FontFamily family : FontFamily.values()) {
            family.load(context.getAssets());
        }
    }

    /** The family saved under this name, or null. */
    public FontFamily getFont(String name) {
        // The match against the enum constant's name is exact and case-sensitive. A null or
        // unknown name returns null.
        for (FontFamily family : FontFamily.values()) {
            if (family.name().equals(name)) {
                return family;
            }
        }
        return null;
    }

    public String getFontName(FontFamily family) {
        return family == null ? null : family.name();
    }
}
