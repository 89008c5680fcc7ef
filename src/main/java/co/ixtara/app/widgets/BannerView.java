/*
 * Shows an image whose height follows from its width at a fixed banner ratio. When the display is
 * rotated 90 or 270 degrees from its natural orientation, the width is capped at max_banner_width.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.jarir.reader.R;

public class BannerView extends AppCompatImageView
{
	private Context context;

	public BannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public BannerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Reads the rotation of the default display rather than the size of the view.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int orientation = display.getOrientation();
		if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)
		{
			int maxWidth = (int) getContext().getResources().getDimension(R.dimen.max_banner_width);
			if(width > maxWidth)
				width = maxWidth;
		}
		// Keeps the banner at a 1125x600 aspect ratio
		int height =  width * 600 / 1125 + 10;
		// The height from the parent's spec is ignored. A 1125px width gives 600 + 10 = 610px, so
		// the extra 10px sits on top of the ratio height.
		setMeasuredDimension(width, height);
	}
}
