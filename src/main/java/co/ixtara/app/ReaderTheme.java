/*
 * Fixed colour sets for the reader, one constant per theme. Each holds ARGB colours for the
 * background, text, info text and lines, plus two background drawables. Callers read the colours
 * through getters and choose a plain or bordered background with getBackgroundResource.
 * ProfileManager stores the chosen theme by constant name.
 */
package co.ixtara.app;

import com.jarir.reader.R;

/** The reader's colour schemes: page background, text, footer text and progress-bar lines. */
public enum ReaderTheme {
    /**
     * Every colour here has an alpha byte of FF, so it is fully opaque.
     */
    LIGHT(0xFFFFFFFF, 0xFF212121, 0xFF757575, 0xFFBDBDBD, R.drawable.reader_bg_light, R.drawable.reader_bg_light_border),
    SEPIA(0xFFF4ECD8, 0xFF5B4636, 0xFF8D7B68, 0xFFC8B89F, R.drawable.reader_bg_sepia, R.drawable.reader_bg_sepia_border),
    DARK(0xFF121212, 0xFFE0E0E0, 0xFF9E9E9E, 0xFF424242, R.drawable.reader_bg_dark, R.drawable.reader_bg_dark_border);

    private final int backgroundColor;
    private final int textColor;
    private final int infoTextColor;
    private final int lineColor;
    private final int backgroundResource;
    private final int borderedBackgroundResource;

    ReaderTheme(int backgroundColor, int textColor, int infoTextColor, int lineColor, int backgroundResource, int borderedBackgroundResource) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.infoTextColor = infoTextColor;
        this.lineColor = lineColor;
        this.backgroundResource = backgroundResource;
        this.borderedBackgroundResource = borderedBackgroundResource;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getInfoTextColor() {
        return infoTextColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * showBorder true selects the bordered drawable; false selects the plain one.
     */
    public int getBackgroundResource(boolean showBorder) {
        return showBorder ? borderedBackgroundResource : backgroundResource;
    }
}
