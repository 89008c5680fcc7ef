/*
 * Draws a horizontal row of small dots centred in the view and colours some of them to show
 * progress. init sets the dot radius from 2dp and the gap between dots to twice that radius.
 * onDraw fits as many dots as the width allows and paints the first share of them with the active
 * colour. setProgress stores the fraction and asks for a redraw.
 */
package co.ixtara.app.swipeitem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import co.ixtara.app.UiUtils;

import com.jarir.reader.R;

public class DotsProgressBar extends View
{

	private float progress;
	private float radius;
	private int spacing;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DotsProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public DotsProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{

		radius = UiUtils.dpToPx(2, context);
		// The cast applies to radius before the multiplication, so the fraction is dropped first:
		// a 2.6px radius gives a spacing of 4, not 5.
		spacing = (int) radius * 2;

		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(getResources().getColor(R.color.primary));

		inactivePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(getResources().getColor(R.color.left_menu_subtitle));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// Each dot takes its diameter plus one gap. With a width of 100, radius 4 and spacing 8,
		// this gives floor(100 / 16) = 6 dots.
		int columns = (int) Math.floor(width / (radius * 2 + spacing));
		// Progress is not clamped. A value of 0.5 with 6 dots gives 3 active dots, anything of 1
		// or more makes every dot active, and 0 or less makes none active.
		int activeColumns = Math.round(columns * progress);
		// The leftover width is split evenly as a margin, and the first dot's centre lies one
		// radius inside it. For the example, (100 - 48 - 40) / 2 + 4 = 10.
		float center = width - (columns * radius * 2) - ((columns - 1) * spacing);
		center = center / 2 + radius;
		int y = height / 2;
		// Dots are drawn from the right edge towards the left
		for (int i = 0; i < columns; i++)
		{
			// The active dots are the first ones drawn, so they fill from the right edge.
			if(i < activeColumns)
				canvas.drawCircle(width - center, y, radius, activePaint);
			else
				canvas.drawCircle(width - center, y, radius, inactivePaint);
			center += radius * 2 + spacing;
		}
	}

	/**
	 * Expects a fraction between 0 and 1, and invalidate() schedules onDraw so the new value
	 * shows.
	 */
	public void setProgress(float progress)
	{
		this.progress = progress;
		invalidate();
	}
}
