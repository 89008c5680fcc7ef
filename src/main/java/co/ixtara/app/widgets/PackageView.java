/*
 * Card for one top-off package showing amount, price, discount and an optional offer banner.
 * Fields come from XML attributes in init or from a server package in setValues, and both paths
 * end in updateViews, which rebuilds all child text and visibility from the fields.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import co.ixtara.app.FontFamily;
import co.ixtara.app.FontManager;
import co.ixtara.app.UiUtils;
import co.ixtara.app.server.data.store.ResultTopOffPackage;

import com.jarir.reader.R;

public class PackageView extends CardView {
	public Context context;
	public TextView yaqutatText;
	public TextView priceText;
	public TextView additionalText;
	public TextView additionalLabel;
	public TextView offerDescriptionText;
	public ImageView icon;
	public View offerDescriptionLayout;
	public View additionalValueLayout;
	public String offerDescription;
	public String tierDescription;
	public int yaqutat;
	public float priceUsd;
	public int color;
	public int discountPercent;
	public int tierId;

	public int offerType;


	public String bundle;
	public PackageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public PackageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context , attrs);
	}

	public final void init(final Context context, final AttributeSet attrs) {
		this.context = context;
		if (attrs != null) {
			TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PackageView, 0, 0);
			try {
				// -1 marks a plain paid package; any other value makes updateViews draw an offer
				// tile.
				offerType = arr.getInt(R.styleable.PackageView_offerType, -1);
				tierId = arr.getInt(R.styleable.PackageView_tierId, 0);
				offerDescription = arr.getString(R.styleable.PackageView_offerDescription);
				tierDescription = arr.getString(R.styleable.PackageView_tierDescription);
				yaqutat = arr.getInt(R.styleable.PackageView_yaqutat, 0);
				// Transparent unless offerColor is set, so the banner background shows nothing by
				// default.
				color = arr.getColor(R.styleable.PackageView_offerColor, Color.TRANSPARENT);
				priceUsd = arr.getFloat(R.styleable.PackageView_priceUsd, 0.0f);
				discountPercent = arr.getInt(R.styleable.PackageView_discountPercent, 0);
			} finally {
				arr.recycle();
			}
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the package layout into this card; the findViewById calls below depend on it.
		inflater.inflate(R.layout.topoff_package, this, true);
		// Stops CardView from adding inner padding to keep content clear of its rounded corners.
		setPreventCornerOverlap(false);
		yaqutatText = findViewById(R.id.yaqutat);
		priceText = findViewById(R.id.price);
		icon = findViewById(R.id.icon);
		additionalText = findViewById(R.id.additional);
		additionalLabel = findViewById(R.id.additional_label);
		offerDescriptionText = findViewById(R.id.offer_description);
		offerDescriptionLayout = findViewById(R.id.offer_description_layout);
		additionalValueLayout = findViewById(R.id.offer_additional_value_layout);

		FontManager fm = FontManager.getInstance(context);
		additionalLabel.setTypeface(fm.bodyTypeface);
		additionalText.setTypeface(fm.numbersTypeface);
		offerDescriptionText.setTypeface(fm.bodyTypeface);
		priceText.setTypeface(FontFamily.NASKH.getTypeface());

		updateViews();
	}

	public final void updateViews() {
		// Two decimals after a dollar sign, so 4.5 becomes "$4.50", in the default locale's number
		// format.
		priceText.setText(String.format("$%1$1.2f", priceUsd));
		offerDescriptionLayout.setBackgroundColor(color);
		// check for discount
		additionalLabel.setText(context.getString(R.string.save_yaqutat));
		// %% is a literal percent sign, so 15 shows as "%15".
		additionalText.setText(String.format("%%%d", discountPercent));

		offerDescriptionText.setVisibility(View.VISIBLE);

		// check for special offer
		if (offerDescription == null || offerDescription.isEmpty()) {
			offerDescriptionLayout.setVisibility(GONE);
		} else {
			offerDescriptionText.setText(offerDescription);
			offerDescriptionLayout.setVisibility(VISIBLE);
		}

		icon.setVisibility(GONE);
		// clear all discount if need
		if (discountPercent == 0) {
			// INVISIBLE rather than GONE keeps the discount slot's space when there is no bonus.
			additionalLabel.setVisibility(INVISIBLE);
			additionalText.setVisibility(INVISIBLE);
		} else {
			additionalLabel.setVisibility(VISIBLE);
			additionalText.setVisibility(VISIBLE);
		}

		// offer types show an icon instead of the price
		if (offerType != -1) {
			// Runs after the discount and banner steps and overrides them: the label shows
			// offerDescription, while the percentage, banner and price are hidden.
			offerDescriptionLayout.setVisibility(GONE);
			additionalValueLayout.setVisibility(VISIBLE);
			additionalLabel.setVisibility(VISIBLE);
			additionalText.setVisibility(GONE);
			additionalLabel.setText(offerDescription);
			icon.setVisibility(VISIBLE);
			priceText.setVisibility(GONE);
			switch (offerType) {
				case 1:
					icon.setImageResource(R.drawable.video);
					break;
				case 2:
					// Type 2 replaces the amount with -1 before setYaqutatText below writes it.
					yaqutat = -1;
					icon.setImageResource(R.drawable.tapjoy);
					break;
				case 3:
					icon.setImageResource(R.drawable.fab_profile);
					// Type 3 also tints the icon with the primary color.
					icon.setColorFilter(getResources().getColor(R.color.primary));
					break;
				default:
					break;
			}
		} else {
			priceText.setVisibility(VISIBLE);
		}


		// Runs last so it sees any amount changed by the offer switch.
		UiUtils.setYaqutatText(yaqutatText, yaqutat, context, true, false);

	}

	public String getBundle() {
		return bundle;
	}

	public float getPriceUsd() {
		return priceUsd;
	}

	public String getTierDescription() {
		return tierDescription;
	}

	public int getTierId() {
		return tierId;
	}

	public int getYaqutat() {
		return yaqutat;
	}

	public void setValues(ResultTopOffPackage o) {
		offerDescription = o.offerDesc;
		tierDescription = o.name;
		yaqutat = o.amount;
		// Only a six-character string such as "FF8800" is parsed, as "#FF8800"; anything else
		// keeps the previous color.
		if (o.color != null && o.color.length() == 6) {
			color = Color.parseColor("#" + o.color);
		}
		priceUsd = o.priceUsd;
		discountPercent = o.bonus;

		tierId = o.id;
		// Server packages are shown as priced packages, not offer tiles.
		offerType = -1;
		bundle = o.bundle;

		updateViews();
		invalidate();
	}

	public void setYaqutat(int yaqutat) {
		// Updates only the amount and its text; the other views are not rebuilt.
		this.yaqutat = yaqutat;
		UiUtils.setYaqutatText(yaqutatText, yaqutat, context, true, false);
	}
}
