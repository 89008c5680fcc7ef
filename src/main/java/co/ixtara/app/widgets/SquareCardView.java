/*
 * Card that measures itself as a square whose side is the smaller of the width and height it is
 * offered, and forces its book_cover child to measure to exactly that square.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.jarir.reader.R;

public class SquareCardView extends CardView {
    public ImageView coverView;

    public SquareCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The layout must hold a view with the book_cover id, or the measure call below fails on
        // null.
        coverView = findViewById(R.id.book_cover);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Offered 300 by 500 px, both sides become 300. A spec size of 0 on either axis gives a 0
        // by 0 card.
        height = width = Math.min(height, width);
        setMeasuredDimension(width, height);
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        coverView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public SquareCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
