/*
 * Item for a page-flip bar pairing an image with a label, both read from the itemImage and
 * itemLabel attributes and shown through the inflated page_flip_item layout. Selection drives the
 * tint of both parts, a yellow resource color when selected and white otherwise.
 */
package co.ixtara.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ixtara.app.FontManager;

import com.jarir.reader.R;

public class PageFlipItemView extends LinearLayout {
	public Context context;
	public String label;
	public Drawable image;

	public ImageView imageView;
	public TextView labelView;

	public PageFlipItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PageFlipItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public final void init(Context context, AttributeSet attrs) {
		this.context = context;
		if (attrs != null) {
			TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PageFlipItemView, 0, 0);
			try {
				image = arr.getDrawable(R.styleable.PageFlipItemView_itemImage);
				label = arr.getString(R.styleable.PageFlipItemView_itemLabel);
			} finally {
				arr.recycle();
			}
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view must come before the findViewById calls that fill imageView and
		// labelView.
		inflater.inflate(R.layout.page_flip_item, this, true);
		imageView = findViewById(R.id.image);
		labelView = findViewById(R.id.label);

		// In the layout editor preview the title font is skipped.
		if (!isInEditMode()) {
			FontManager fm = FontManager.getInstance(context);
			labelView.setTypeface(fm.titleTypeface);
		}

		updateViews();
	}

	public final void updateViews() {
		labelView.setText(label);
		imageView.setImageDrawable(image);
		// Reapplies the current selection so the tint matches the newly set image and label.
		setSelected(isSelected());
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		imageView.setSelected(selected);
		if (selected) {
			// The yellow comes from resources; imageView also gets its own selected state for
			// drawable state lists.
			int color = context.getResources().getColor(R.color.page_flip_selected_yellow);
			imageView.setColorFilter(color);
			labelView.setTextColor(color);
		} else {
			imageView.setColorFilter(Color.WHITE);
			labelView.setTextColor(Color.WHITE);
		}
	}
}
