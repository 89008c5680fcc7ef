/*
 * Tests reader pieces that work without an open book: WordNormalizer's dictionary keys,
 * MutableBackgroundColorSpan, GestureListener's dispatch of raw touches to its handlers,
 * SlideAnimation's visibility swap, TabsActivity's list of marks and its result, and
 * WebDictionaryActivity's saved state and settings. Each test builds its object directly or
 * through a Robolectric activity controller. Anything timed, such as the long-press timeout, is
 * driven by idling the main looper for a set duration. Firebase's instances are cleared after each
 * test.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.jarir.reader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The reader's parts that stand alone: word keys, the flash span, gestures, the menu flip, the tabs, the web dictionary. */
@RunWith(RobolectricTestRunner.class)
public class ReaderPartsTest {
    @After
    public void forgetFirebaseApp() {
        // Clears the FirebaseApp instances left by the test, so the next test's application can
        // set them up again.
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void wordsAreLookedUpByTheirDictionaryKey() {
        // Case, curly quotes and surrounding punctuation are dropped, and so is the possessive
        // "’s". In "Don’t" the inner apostrophe is kept and becomes a straight one.
        assertEquals("reader", WordNormalizer.normalize("“Reader’s,"));
        assertEquals("don't", WordNormalizer.normalize("Don’t"));
        assertEquals("zebra", WordNormalizer.normalize("(zebra)."));
    }

    @Test
    public void theFlashSpanPaintsItsCurrentColour() {
        // The span is created with one colour and then changed; updateDrawState has to paint the
        // colour set last.
        MutableBackgroundColorSpan span = new MutableBackgroundColorSpan(0xC0FF0042);
        span.setBackgroundColor(0x30FF0042);
        TextPaint paint = new TextPaint();
        span.updateDrawState(paint);
        assertEquals(0x30FF0042, paint.bgColor);
    }

    @Test
    public void gesturesReachTheirHandlers() {
        // Records each handler call in order, with the x it received, so one string comparison
        // checks both the sequence and the coordinates.
        StringBuilder calls = new StringBuilder();
        GestureListener listener = new GestureListener(RuntimeEnvironment.getApplication()) {
            public void decreaseFontSize() { calls.append("smaller "); }
            public void increaseFontSize() { calls.append("larger "); }
            public void onDragRelease(int x, int y) { calls.append("lift ").append(x).append(' '); }
            public void onDragMove(int x, int y) { calls.append("move ").append(x).append(' '); }
            public void onTap(int x, int y) { calls.append("tap ").append(x).append(' '); }
            // Returns true only for x above 50, so the press at 60 counts as a selection and the
            // press at 20 does not.
            public boolean onLongPress(int x, int y) { calls.append("press ").append(x).append(' '); return x > 50; }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        // Three touches: 10 is lifted at once, while 60 and 20 are held past the long-press
        // timeout.
        for (int x : new int[]{10, 60, 20}) {
            long down = SystemClock.uptimeMillis();
            listener.onTouch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
            if (x > 10) {
                // Advancing the looper's clock past the timeout lets the listener's delayed
                // long-press detection fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            }
            // Held presses are dragged 30 px, so 60 moves to 90. The press at 20 moves to 50, but
            // since its long press returned false no move or lift is reported for it.
            int to = x > 10 ? x + 30 : x;
            listener.onTouch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to, 5, 0));
            listener.onTouch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, 5, 0));
        }
        // A tap; a long press that selects, dragged and lifted; one that selects nothing
        assertEquals("tap 10 press 60 move 90 lift 90 press 20 ", calls.toString());

        calls.setLength(0);
        // Spreading fingers from 200 to 500 apart enlarges the text; pinching from 500 to 200
        // shrinks it.
        pinch(listener, view, 200, 500);
        pinch(listener, view, 500, 200);
        assertEquals("larger smaller ", calls.toString());
    }

    /** Two fingers from span apart to span2 apart. */
    private static void pinch(GestureListener listener, View view, int span, int span2) {
        long down = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1, both on the line y = 200.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = 200;
        }
        // Down for pointer 0, pointer-down for index 1, three moves, pointer-up for index 1, then
        // up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
        for (int step = 0; step < actions.length; step++) {
            // The step is clamped to 0..3 after subtracting 1 and scaled to thirds. For 200 to
            // 500, steps 0 to 6 give spans 200, 200, 300, 400, 500, 500, 500.
            int s = span + (span2 - span) * Math.max(0, Math.min(step - 1, 3)) / 3;
            // The two fingers sit s apart, centred on x = 400.
            at[0].x = 400 - s / 2f;
            at[1].x = 400 + s / 2f;
            // The first and last events carry only pointer 0, matching the single-pointer down and
            // up.
            int pointers = step == 0 || step == actions.length - 1 ? 1 : 2;
            // Event times step by 20 ms from the shared down time.
            listener.onTouch(view, MotionEvent.obtain(down, down + step * 20L, actions[step], pointers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void theMenuFlipsToItsColoursAndBack() {
        View front = new View(RuntimeEnvironment.getApplication());
        View back = new View(RuntimeEnvironment.getApplication());
        back.setVisibility(View.GONE);
        for (boolean reversed : new boolean[]{false, true}) {
            // With a duration of 500 from time 0, the calls at 200 and 300 sample 40% and 60% of
            // the run, so the views swap between those two points.
            SlideAnimation animation = new SlideAnimation(front, back, 500);
            if (reversed) {
                // The reversed run starts from the views as the first run left them, front gone
                // and back visible, and swaps them back.
                animation.reverse();
            }
            // Gives the animation its own and its parent's size, which must happen before
            // getTransformation.
            animation.initialize(100, 50, 100, 50);
            animation.setStartTime(0);
            animation.getTransformation(200, new Transformation());
            assertEquals(reversed ? View.GONE : View.VISIBLE, front.getVisibility());
            animation.getTransformation(300, new Transformation());
            assertEquals(reversed ? View.VISIBLE : View.GONE, front.getVisibility());
            assertEquals(reversed ? View.GONE : View.VISIBLE, back.getVisibility());
        }
    }

    @Test
    public void tabsListTheMarksAndReturnTheChosenPlace() {
        Book book = new Book();
        // Marks are stored by file id, so the book's fileId 70 selects them.
        book.fileId = 70;
        book.title = "Test";
        Database database = Database.getInstance(RuntimeEnvironment.getApplication());
        database.insertMark(70, 40, 45, MarkRecord.TYPE_HIGHLIGHT, "place", 0);
        database.insertMark(70, 10, 18, MarkRecord.TYPE_NOTE, "a note", 1);
        database.insertMark(70, 0, 0, MarkRecord.TYPE_BOOKMARK, "One", 0);
        // A note for file 71, which must not appear in file 70's list.
        database.insertMark(71, 5, 9, MarkRecord.TYPE_NOTE, "another book", 0);
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabsActivity.class).putExtra("book", book)).setup();
        ViewPager pager = tabs.get().findViewById(R.id.pager);
        assertEquals("Notes", pager.getAdapter().getPageTitle(0));
        ListFragment notes = (ListFragment) tabs.get().getSupportFragmentManager().getFragments().get(0);
        ListView list = notes.getListView();
        // Only the highlight and the note are listed: the bookmark and the other book's note stay
        // out.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the note at 10 and row 1 the highlight at 40, whose text and type label this
        // row shows.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("place", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Highlight", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Choosing a row returns RESULT_OK with the mark's start, 40, as "position" and finishes
        // the activity.
        list.performItemClick(row, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(tabs.get()).getResultCode());
        assertEquals(40, shadowOf(tabs.get()).getResultIntent().getIntExtra("position", -1));
        assertTrue(tabs.get().isFinishing());
    }

    /** Mended: the web dictionary keeps its pages when it is made again. */
    @Test
    public void webDictionaryKeepsItsPagesAcrossRecreation() {
        ActivityController<WebDictionaryActivity> controller = Robolectric.buildActivity(WebDictionaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebDictionaryActivity.class).putExtra("query", "zebra")).setup();
        // Puts a visited page into the shadow WebView's history, which the saved state must carry.
        shadowOf(controller.get().webView).pushEntryToHistory("https://api.dictionary-store.example/v4.1/store/word/zebra");
        Bundle state = new Bundle();
        // Saves the state and then tears the activity down, as a configuration change does.
        controller.saveInstanceState(state).pause().stop().destroy();
        // A new activity from the same intent, set up with the saved bundle, has to restore the
        // history from it.
        controller = Robolectric.buildActivity(WebDictionaryActivity.class, controller.getIntent()).setup(state);
        assertEquals("https://api.dictionary-store.example/v4.1/store/word/zebra", controller.get().webView.copyBackForwardList().getCurrentItem().getUrl());
    }

    /** Mended: the dictionary's secure, scripted page loads no plain-http content. */
    @Test
    public void webDictionaryRefusesMixedContent() {
        WebDictionaryActivity activity = Robolectric.buildActivity(WebDictionaryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebDictionaryActivity.class).putExtra("query", "zebra")).setup().get();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
    }
}
