/*
 * Robolectric tests that build the store's widgets inside a real AppCompatActivity and check what
 * they show after XML attributes, server data, taps, measures, gestures and drawing. Each test
 * constructs its widget directly from a built attribute set or a null one. It then drives the
 * widget through members this package can reach, such as fields and an inner listener, and asserts
 * on view visibility, text, matrix values, canvas calls or the started intent. The activity field
 * gives every test method its own activity, and the @After hook clears Firebase apps between
 * tests.
 */
package co.ixtara.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.swipeitem.DotsProgressBar;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J24: the rules of the store's controls, and their mended slips. */
@RunWith(RobolectricTestRunner.class)
public class StoreWidgetsTest {

    /**
     * Drops the FirebaseApp instances made while a test ran, so none carries over into the next
     * test.
     */
    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * JUnit makes a new instance of this class for each test method, so each test gets a fresh,
     * fully set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private PackageView offer(String type) {
        // Builds the view as XML inflation would, with only the offerType attribute set.
        return new PackageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.offerType, type).build());
    }

    @Test
    public void packageOfferTypesShowAnIconInsteadOfThePriceAndAServerPackageBringsThePriceBack() throws Exception {
        PackageView video = offer("1");
        assertEquals(View.VISIBLE, video.icon.getVisibility());
        assertEquals(View.GONE, video.priceText.getVisibility());
        // Offer type "2" yields -1 from getYaqutat and hides yaqutatText.
        assertEquals(-1, offer("2").getYaqutat());
        assertEquals(View.GONE, offer("2").yaqutatText.getVisibility());

        // A server package switches an offer back to a priced package: price_usd 4.5 must show as
        // "$4.50", with two decimals, bonus 20 as "%20", and the icon hides again.
        video.setValues(new ResultTopOffPackage(new JSONObject(
                "{\"id\":4,\"amount\":500,\"bonus\":20,\"price_usd\":4.5,\"offer_desc\":\"Best value\",\"color\":\"FF0000\"}")));
        assertEquals(View.VISIBLE, video.priceText.getVisibility());
        assertEquals("$4.50", video.priceText.getText().toString());
        assertEquals(View.GONE, video.icon.getVisibility());
        assertEquals(View.VISIBLE, video.additionalText.getVisibility());
        assertEquals("%20", video.additionalText.getText().toString());
        assertEquals(View.VISIBLE, video.offerDescriptionLayout.getVisibility());
    }

    @Test
    public void expandableTextTrimsXmlTextAtItsXmlLengthAndATapToggles() {
        // A 12-character text with trimLength 5 is expected to show its first six characters and
        // then five dots; two taps expand and then collapse it.
        ExpandableTextView view = new ExpandableTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "abcdefghijkl").addAttribute(R.attr.trimLength, "5").build());
        assertEquals("abcdef.....", view.getText().toString());
        view.performClick();
        assertTrue(view.isExpanded());
        assertEquals("abcdefghijkl", view.getText().toString());
        view.performClick();
        assertEquals("abcdef.....", view.getText().toString());
    }

    /**
     * Reads only the X scale; the assertions below treat the scale as uniform.
     */
    private static float scale(TouchImageView view) {
        float[] values = new float[9];
        view.matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void touchImageFitsImagesSetLaterKeepsADoubleTapZoomAndBoundsThePinch() {
        TouchImageView view = new TouchImageView(activity, null);
        // Measuring before any image is set and again after it shows that an image set later is
        // still fitted: a 100x100 bitmap in a 300x300 view gives scale 3.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(3f, scale(view), 0.001f);

        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // After the double-tap toggle at 400x300 the scale is 2, and measuring again at the same
        // size must keep 2 rather than refit.
        view.toggleDoubleTapZoom();
        assertEquals(2f, scale(view), 0.001f);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(2f, scale(view), 0.001f);

        // Factors far out of range show the pinch clamping currentZoom to at most 5 and at least
        // 0.5.
        assertEquals(5f, pinch(view, 100f), 0.001f);
        assertEquals(0.5f, pinch(view, 0.001f), 0.001f);
    }

    private float pinch(TouchImageView view, final float factor) {
        // Calls onScale directly with a detector whose scale factor is fixed, so no touch events
        // are needed.
        view.new ScaleListener().onScale(new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener()) {
            @Override
            public float getScaleFactor() {
                return factor;
            }
        });
        return view.currentZoom;
    }

    @Test
    public void dotsAreCentredAndSetProgressRedraws() {
        DotsProgressBar bar = new DotsProgressBar(activity, null);
        bar.layout(0, 0, 100, 10);
        // Clearing the flag first proves that setProgress itself, not the layout, asked for a
        // redraw.
        shadowOf(bar).clearWasInvalidated();
        bar.setProgress(0.5f);
        assertTrue(shadowOf(bar).wasInvalidated());
        final List<Float> xs = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        // A canvas that records each circle's centre x and paint colour instead of drawing.
        bar.draw(new Canvas(Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                xs.add(cx);
                colors.add(paint.getColor());
            }
        });
        // radius 2 and spacing 4 at this density: 12 dots, from 94 down to 6.
        assertEquals(12, xs.size());
        // First and last centres add up to the width of 100, so the row is centred.
        assertEquals(100 - xs.get(0), xs.get(11), 0.001f);
        int primary = activity.getResources().getColor(R.color.primary);
        // At progress 0.5, dot index 5 still has the primary colour and index 6 does not: the
        // first half of the 12 dots are coloured.
        assertEquals(primary, (int) colors.get(5));
        assertFalse(primary == colors.get(6));
    }

    @Test
    public void shareSendsTheSubjectAsTheSubject() {
        ShareWidget share = new ShareWidget(activity);
        share.setShareSubject("Dune");
        share.setShareText("A book");
        share.setShareUrl("http://books.example/book/7/Dune");
        // Assumes the widget's last child is the share button.
        share.getChildAt(share.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Dune", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and URL are expected in one string, joined by a newline.
        assertEquals("A book\nhttp://books.example/book/7/Dune", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
