/*
 * Draws a thin reading-progress bar whose fill grows leftward from the right edge, with tick marks
 * at chapter starts and a circle shown while loading. Callers push state through the setters
 * (chapter list, total length, progress, theme index, flags), and onDraw turns progress over
 * length into a fill ratio. Only setLoading requests a redraw itself, so after the other setters
 * the caller must invalidate the view.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.ixtara.app.Chapter;
import co.ixtara.app.ReaderTheme;

import com.jarir.reader.R;

public class IxtaraProgressBar extends View {
    
    public final Context context;
    public Chapter[] toc;

    /**
     * Static, so every instance shares one Paint; each drawing step sets its own color, style and
     * stroke width before drawing.
     */
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int barBottom;
    public final int barTop;
    public final int horizontalPadding;
    public final int progressColor;
    public long length;
    public int progress;
    /**
     * Used as an index into ReaderTheme.values(), so it must lie between zero and the number of
     * themes minus one.
     */
    public int readerTheme;
    public boolean loading;
    public boolean showProgress;

    public IxtaraProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The bar fills the vertical band from 5dp down to 8dp; the loading circle and the chapter
        // ticks reuse these bounds.
        barBottom = dpToPx(8);
        barTop = dpToPx(5);
        horizontalPadding = dpToPx(22);
        progressColor = this.context.getResources().getColor(R.color.ixtara_progress);
    }

    public IxtaraProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        barBottom = dpToPx(8);
        barTop = dpToPx(5);
        horizontalPadding = dpToPx(22);
        progressColor = this.context.getResources().getColor(R.color.ixtara_progress);
    }

    public final int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void drawTick(int left, Canvas canvas, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(left, barTop, left, barBottom, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();

        if(loading){
            // Draw loading circle
            paint.setColor(progressColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(barTop/3);
            canvas.drawCircle(
                    width - horizontalPadding/2,
                     (((barBottom+barTop)/2)),
                    (barBottom/2),
                    paint
            );
        }

        if(!showProgress)   return;
        if(toc == null)     return;

        // For example, progress 250 with length 1000 gives a ratio of 0.25.
        float ratio = (float) progress / length;

        ReaderTheme[] themes = ReaderTheme.values();

        paint.setColor(themes[readerTheme].getLineColor());
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(horizontalPadding, barTop, width - horizontalPadding, barBottom, paint);

        paint.setColor(themes[readerTheme].getBackgroundColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(horizontalPadding, barTop, width - horizontalPadding, barBottom, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);
        // The fill's left edge is the inner width minus the filled part. With an inner width of
        // 400 and a ratio of 0.25, it starts 300px right of the padding and covers the rightmost
        // 100px.
        canvas.drawRect(horizontalPadding + (width - horizontalPadding*2) - ((width - horizontalPadding*2) * ratio), barTop, width - horizontalPadding, barBottom, paint);
        // Ticks start from the second chapter, so none marks the first chapter's start. Each
        // offset is measured from the right edge, matching the fill direction.
        for(int i = 0; i < toc.length - 1; i++) {
            float curr = (float) toc[i+1].start / length;
            int offset = (int) Math.ceil((width - horizontalPadding*2) * curr);
            // Ticks at or beyond the progress point use the theme's line color; ticks inside the
            // filled part are white.
            if(curr >= ratio){
                drawTick(width - horizontalPadding - offset, canvas, themes[readerTheme].getLineColor());
            }else{
                drawTick(width - horizontalPadding - offset, canvas, Color.WHITE);
            }
        }
    }

    public void setShowProgress(boolean showProgress){
        this.showProgress = showProgress;
    }
    public void setReaderTheme(int readerTheme) {
        this.readerTheme = readerTheme;
    }

    public void setLength(long length){
        this.length = length;
    }

    public void setToc(Chapter[] toc){
        this.toc = toc;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }
}
