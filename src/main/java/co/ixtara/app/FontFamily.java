package co.ixtara.app;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * A reader font: the typefaces for Arabic and for Latin pages, its line spacing and its size
 * scale. FontManager loads the typefaces from the app's assets.
 */
public enum FontFamily {
    DEFAULT("fonts/naskh.ttf", "fonts/serif.ttf", 1.2f, 1f),
    NASKH("fonts/naskh.ttf", "fonts/naskh.ttf", 1.4f, 1.1f);

    private final String arabicFile;
    private final String latinFile;
    private final float lineSpacing;
    private final float sizeScale;
    private Typeface arabicTypeface = Typeface.DEFAULT;
    private Typeface latinTypeface = Typeface.SERIF;

    FontFamily(String arabicFile, String latinFile, float lineSpacing, float sizeScale) {
        this.arabicFile = arabicFile;
        this.latinFile = latinFile;
        this.lineSpacing = lineSpacing;
        this.sizeScale = sizeScale;
    }

    void load(AssetManager assets) {
        arabicTypeface = Typeface.createFromAsset(assets, arabicFile);
        latinTypeface = Typeface.createFromAsset(assets, latinFile);
    }

    public Typeface getArabicTypeface() {
        return arabicTypeface;
    }

    public Typeface getLatinTypeface() {
        return latinTypeface;
    }

    /** The Arabic typeface, which also has Latin letters and digits. */
    public Typeface getTypeface() {
        return arabicTypeface;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    /** In sp. */
    public float getTextSize(ReaderTextSize size) {
        return size.sp * sizeScale;
    }
}
