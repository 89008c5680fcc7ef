/*
 * Runs the EPUB reader through ReaderActivity on the ReaderFixtures book, sending touches, keys,
 * menu choices and activity results as a user would, then checks the pages, marks, database rows
 * and started intents. Paging and loading happen on the reader's own thread, so most steps end in
 * waitFor or waitShown, which idle the main looper until a condition holds. page() always reads
 * the adapter's current primary fragment, so point, offsetOf, touch and click apply to whichever
 * page is shown after the last wait. The higher-level helpers select, writeNote, menuItem, choose
 * and dialog are built on those. Marks are read for file id 101, the one book() stores.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import co.ixtara.app.reader.PageFragment;
import co.ixtara.app.server.data.books.ResultReadingStats;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.services.SyncService;

import com.android.billingclient.api.SkuDetails;
import com.jarir.reader.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.StoreServer;

/**
 * The reader as ReaderActivity joins it: ReaderActivity, EpubReaderFragment, Reader, its adapter and
 * PageFragment over the test EPUB, with the user's gestures sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    /**
     * Holds the EPUB and dictionary files a test writes, and is deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and rebuilt after recreate(); the helpers all act on the current activity.
     */
    ActivityController<ReaderActivity> controller;
    /**
     * Must be read again from the activity after each recreate, since a new fragment replaces the
     * old one.
     */
    EpubReaderFragment reader;

    @BeforeClass
    public static void startServer() throws Exception {
        // Serves the sign-in, sync, subscription plans and purchase flows used by several tests.
        StoreServer.start();
    }

    @After
    public void forgetFirebaseApp() {
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /**
     * Stores book id 1 with file id 101 and a freshly written EPUB. When it is not purchased, the
     * 40% preview cuts the paging short, as j7 checks.
     */
    Book book(boolean purchased) throws Exception {
        Book book = new Book();
        book.id = 1;
        book.fileId = 101;
        book.title = "Test";
        book.price = 12.5f;
        book.purchased = purchased;
        book.previewPercentage = 40;
        book.filePath = ReaderFixtures.writeEpub(folder.newFile()).getPath();
        Database.getInstance(app).insertBook(book);
        return book;
    }

    void signIn() {
        // Signs in through the API client and makes the first login result the session's user.
        AppSession.getInstance(app).setLoginUser((ResultLoginUser) ApiClient.getInstance(app).login("reader@mail.example", "secret").getResults().get(0));
    }

    /** Runs the main looper until the condition holds, while the reader's own thread reads and pages (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances Robolectric's clock by 50 ms, running posted and delayed tasks, then
        // sleeps 25 ms of real time so the reader's thread can progress. Four hundred rounds come
        // to 10 s of sleeping.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition that never holds fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    PageFragment page() {
        // Null until the reader has built its adapter, which is why waitShown tests for null
        // first.
        return reader.reader.adapter == null ? null : reader.reader.adapter.primaryFragment;
    }

    /** Opens the book in ReaderActivity and waits until its page shows laid-out text. */
    void open(Book book) throws InterruptedException {
        // Passes the whole Book as the "book" extra and reads the reader fragment back once setup
        // has run.
        controller = Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra("book", book)).setup();
        reader = (EpubReaderFragment) controller.get().fragment;
        waitShown();
    }

    void waitShown() throws InterruptedException {
        // Shown means the page's text view exists and either the buy prompt is up or the text is
        // laid out and not empty.
        waitFor(() -> page() != null && page().textView != null
                && (page().showingBuyPrompt || page().textView.getLayout() != null && page().textView.getText().length() > 0));
    }

    List<MarkRecord> marks() {
        // Marks are stored under the book's file id, 101, not its id.
        return ReadingHistory.getInstance(app).getMarks(101);
    }

    /** Where on the page (its root view) the text offset lies, shifted as the page shifts a long press. */
    int[] point(int offset, boolean longPress) {
        Layout layout = page().textView.getLayout();
        int line = layout.getLineForOffset(offset);
        // The x lies 3 px past the offset's glyph edge, so it falls inside the character. The
        // page's left padding maps it from the text view to the root view.
        int x = (int) layout.getPrimaryHorizontal(offset) + 3 + page().readerMetrics.getLeftPadding();
        // A long press is shifted 10 dp right to match the page's own shift. For example, a
        // horizontal of 50 with a left padding of 20 gives 73, and a long press gives 73 plus 10
        // dp.
        return new int[]{x + (longPress ? (int) UiUtils.dpToPx(10, app) : 0),
                (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + page().readerMetrics.getTopPadding()};
    }

    int offsetOf(String word) {
        // Searches only the current page's text and returns the first match, or -1 when the word
        // is absent.
        return page().textView.getText().toString().indexOf(word);
    }

    void touch(int action, long down, int[] at) {
        // Sent to the page's root view, so the page's own touch handling runs. All events of a
        // gesture share the down time.
        page().rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
    }

    /** A long press on from, dragged to to, then lifted. */
    void select(String from, String to) {
        long down = SystemClock.uptimeMillis();
        // The +1 lands the press on the word's second character, inside the word rather than at
        // its edge.
        touch(MotionEvent.ACTION_DOWN, down, point(offsetOf(from) + 1, true));
        // Advancing past the long-press timeout turns the down into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_MOVE, down, point(offsetOf(to) + 1, true));
        // The lift uses the unshifted point of the same character.
        touch(MotionEvent.ACTION_UP, down, point(offsetOf(to) + 1, false));
        // Lets the selection finish saving its mark and showing the context menu.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        page().rootView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu item of that title, in the toolbar's menu or a submenu of it. */
    MenuItem menuItem(String title) {
        // Submenus are added to the list while it is being walked, so the outer loop reaches them
        // too, in breadth-first order.
        List<Menu> menus = new ArrayList<>(Arrays.asList(((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu()));
        for (int m = 0; m < menus.size(); m++) {
            for (int i = 0; i < menus.get(m).size(); i++) {
                MenuItem item = menus.get(m).getItem(i);
                if (item.getTitle().toString().equals(title)) {
                    return item;
                }
                if (item.hasSubMenu()) {
                    menus.add(item.getSubMenu());
                }
            }
        }
        // No item of that title at any depth fails the test, naming the title.
        throw new AssertionError(title);
    }

    void choose(MenuItem item) {
        // Routes the item through the activity as the options menu would.
        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText findInput(View view) {
        // Depth-first: children are searched before the view itself, and the first EditText found
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findInput(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** Writes a note on the selection with the menu's note button. */
    void writeNote(String text) throws InterruptedException {
        click(R.id.context_menu_addNoteButton);
        // The note dialog is a DialogFragment tagged "addNote" and shows asynchronously, so
        // dialog() waits for it.
        AlertDialog note = dialog("addNote");
        findInput(note.getWindow().getDecorView()).setText(text);
        // The positive button saves the typed text as the note.
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog(String tag) throws InterruptedException {
        // Waits until the fragment is added, then returns the AlertDialog it shows.
        waitFor(() -> page().getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) page().getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void j1OpensTurnsPagesAndReopensWhereItWasLeft() throws Exception {
        open(book(true));
        // The first page begins with chapter one's heading.
        assertTrue(page().textView.getText().toString().startsWith("One"));
        int pages = reader.reader.adapter.getCount();
        assertTrue(pages > 5);
        // Two table-of-contents entries, one per spine chapter.
        assertEquals(2, reader.progressBar.toc.length);
        // A swipe to the left turns to the next page
        long down = SystemClock.uptimeMillis();
        // Seven events from x = 280 down to 40, each timed at the distance travelled, so the
        // finger moves 1 px per ms. The up comes 10 ms after the last move.
        for (int x = 280; x >= 40; x -= 40) {
            reader.reader.dispatchTouchEvent(MotionEvent.obtain(down, down + (280 - x), x == 280 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        reader.reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, 40, 200, 0));
        waitFor(() -> reader.reader.getCurrentItem() == 1);
        // Volume keys turn pages only when the setting is on
        ReaderActivity activity = controller.get();
        KeyEvent volumeDown = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With the setting off, volume down leaves the page at 1.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown);
        assertEquals(1, reader.reader.getCurrentItem());
        ProfileManager.getInstance(app).setVolumeKeysEnabled(true);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown);
        // Two downs go from page 1 to 3, and the up brings the reader back to 2.
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        waitShown();
        assertEquals(2, reader.reader.getCurrentItem());
        // bounds holds each page's start offset, and the current page's start is stored as the
        // book's position.
        int start = reader.bounds[2];
        assertEquals(start, Database.getInstance(app).getBookById(1).getPosition());
        // Made again (a rotation), the reader pages anew and stays at its page
        controller.recreate();
        reader = (EpubReaderFragment) controller.get().fragment;
        waitShown();
        assertEquals(start, page().offset);
        // Tearing down the activity closes the reader, which saves and refreshes state.
        controller.pause().stop().destroy();
        // Closing refreshed the home widget's slots from the library (the mended cursor walk)
        waitFor(() -> WidgetPreferences.getInstance(app).getFourthBookId() == 1);

        // Reopening from the stored row shows the same page at the same offset.
        open(Database.getInstance(app).getBookById(1));
        assertEquals(2, reader.reader.getCurrentItem());
        assertEquals(start, page().offset);
    }

    @Test
    public void j3SelectsHighlightsRecoloursNotesAndDeletes() throws Exception {
        open(book(true));
        // A long press on a single word saves it as a highlight and shows the context menu, and
        // swiping stays enabled.
        select("windows", "windows");
        List<MarkRecord> marks = marks();
        assertEquals(1, marks.size());
        assertEquals(MarkRecord.TYPE_HIGHLIGHT, marks.get(0).getType());
        assertEquals("windows", marks.get(0).getText());
        assertEquals(View.VISIBLE, page().contextMenu.getVisibility());
        assertTrue(reader.reader.swipeEnabled);

        // The green button recolours the mark to index 1 and makes that the default for later
        // marks.
        click(R.id.context_menu_colorGreenButton);
        assertEquals(1, marks().get(0).getColorIndex());
        assertEquals(1, ProfileManager.getInstance(app).getMarkColorIndex());

        // The note turns the same mark into a note with the typed text and places one note view on
        // the page.
        writeNote("My note");
        assertEquals(MarkRecord.TYPE_NOTE, marks().get(0).getType());
        assertEquals("My note", marks().get(0).getText());
        assertEquals(1, page().noteHolder.getChildCount());

        // Deleting removes the only mark.
        click(R.id.context_menu_deleteMarkButton);
        assertTrue(marks().isEmpty());
    }

    /** Mended: a press on a note's middle word kept its text once and the whole note (removeMarkAndMerge, onDragMove). */
    @Test
    public void aPressInsideANoteKeepsTheNote() throws Exception {
        open(book(true));
        // A note over "opens windows onto"; the later long press on "windows" falls inside it.
        select("opens", "onto");
        writeNote("N");
        MarkRecord saved = marks().get(0);
        select("windows", "windows");
        // Still one mark, with the note's text and range unchanged, so the press neither split nor
        // shrank it.
        assertEquals(1, marks().size());
        assertEquals("N", marks().get(0).getText());
        assertEquals(saved.getFrom(), marks().get(0).getFrom());
        assertEquals(saved.getTo(), marks().get(0).getTo());
    }

    @Test
    public void j4BookmarkTogglesAndMenuKeyOpensTheMenu() throws Exception {
        open(book(true));
        // The menu key shows the bars, and with them the toolbar menu searched below.
        controller.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.helper.areBarsVisible());
        // The same item adds a bookmark at the page's start offset, labelled with the page's
        // opening text, and the second choice removes it.
        choose(menuItem(app.getString(R.string.bookmark_page)));
        assertEquals(1, marks().size());
        assertEquals(MarkRecord.TYPE_BOOKMARK, marks().get(0).getType());
        assertEquals(page().offset, marks().get(0).getFrom());
        assertTrue(marks().get(0).getText().startsWith("One"));
        assertEquals(1, page().noteHolder.getChildCount());
        choose(menuItem(app.getString(R.string.bookmark_page)));
        assertTrue(marks().isEmpty());
    }

    @Test
    public void j5SearchesLooksUpAndShares() throws Exception {
        File dictionary = folder.newFile("dictionary.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dictionary))) {
            // A one-entry dictionary: each line is a word, a tab, then its meaning.
            zip.putNextEntry(new ZipEntry(DictionaryInstaller.ENTRY));
            zip.write("windows\tنوافذ\n".getBytes(StandardCharsets.UTF_8));
        }
        // Installed before the book opens, so looking up the selected word finds it.
        DictionaryInstaller.install(app, dictionary);
        open(book(true));
        select("windows", "windows");
        // The meaning appears asynchronously after the selection.
        waitFor(() -> page().wordMeaningView.getVisibility() == View.VISIBLE);
        assertEquals("نوافذ", page().wordMeaningView.getText().toString());
        // Tapping the meaning opens WebDictionaryActivity with the word as its query.
        click(R.id.word_meaning_tv);
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebDictionaryActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("windows", web.getStringExtra("query"));

        click(R.id.context_menu_shareButton);
        // The share button starts a chooser whose EXTRA_INTENT is the send intent.
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the selection, the book's title and the book's link, each on its own
        // line.
        assertEquals("windows\nTest\nhttp://books.example/book/1/Test", share.getStringExtra(Intent.EXTRA_TEXT));

        int first = reader.reader.getCurrentItem();
        // Searching the selected word moves to a later page holding a hit and keeps the hit's
        // offset in pendingNoteStart.
        click(R.id.context_menu_searchButton);
        waitShown();
        assertTrue(reader.reader.getCurrentItem() > first);
        int hit = page().pendingNoteStart;
        // The hit is an offset into the whole book text, matched case-insensitively over the 7
        // letters of "windows", on or after the page's start.
        assertTrue(reader.epub.text.toString().regionMatches(true, hit, "windows", 0, 7));
        assertTrue(hit >= page().offset);
        // A hit within a few letters of its page's end is marked to that end (mended underlinePendingNote)
        reader.onSearch("ds.");
        waitShown();
        assertEquals(reader.epub.text.toString().lastIndexOf("ds."), page().pendingNoteStart);
        // A non-null highlightAnimator shows the hit is flashed.
        assertNotNull(page().highlightAnimator);
    }

    @Test
    public void j6ThemeAndTextSizeChangeThePages() throws Exception {
        open(book(true));
        // Themes and text sizes are picked by their titles, found in the string arrays by the
        // enums' ordinals.
        choose(menuItem(app.getResources().getStringArray(R.array.reader_themes)[ReaderTheme.DARK.ordinal()]));
        assertEquals(ReaderTheme.DARK.getTextColor(), page().textView.getCurrentTextColor());
        assertEquals(ReaderTheme.DARK, ProfileManager.getInstance(app).getReaderTheme());
        int pages = reader.reader.adapter.getCount();
        choose(menuItem(app.getResources().getStringArray(R.array.reader_text_sizes)[ReaderTextSize.EXTRA_LARGE.ordinal()]));
        // A larger text size needs more pages, so this waits until the page count rises.
        waitFor(() -> reader.reader.adapter.getCount() > pages);
        waitShown();
        // The view's size is in pixels: the size in scaled pixels times scaledDensity.
        assertEquals(FontFamily.DEFAULT.getTextSize(ReaderTextSize.EXTRA_LARGE) * app.getResources().getDisplayMetrics().scaledDensity,
                page().textView.getTextSize(), 0.01f);
        // The theme picked earlier survives the new paging.
        assertEquals(ReaderTheme.DARK.getTextColor(), page().textView.getCurrentTextColor());
    }

    @Test
    public void j7ASampleEndsInTheBuyPage() throws Exception {
        open(book(false));
        int last = reader.reader.adapter.getLastPosition();
        // A sample's last page bound stops short of the text's end.
        assertTrue(reader.bounds[reader.bounds.length - 1] < reader.epub.text.length());
        reader.reader.setCurrentItem(last, false);
        waitShown();
        assertTrue(page().showingBuyPrompt);
        assertEquals(View.VISIBLE, page().subscriptionView.getVisibility());
        assertTrue(page().bookTitleView.getText().toString().contains("\"Test\""));
        // Signed out, buying asks to sign in first (the prompt, and after a sync the sign-in screen)
        click(R.id.buy_book_layout);
        // The sign-in prompt shows first; once a sync has run, the sign-in screen is started.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(AccountActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Signed in, the store answers "top up": by card (request 300) or in the store's checkout
        // (request 100), and neither completes, so the page stays the buy page
        signIn();
        // The positive button opens the store with "buy_book", the negative with
        // "extra_checkout_token". A cancelled result leaves the buy page showing.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            click(R.id.buy_book_layout);
            dialog("payment").getButton(button).performClick();
            waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
            Intent store = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(NativeStoreActivity.class.getName(), store.getComponent().getClassName());
            assertTrue(store.hasExtra(button == AlertDialog.BUTTON_POSITIVE ? "buy_book" : "extra_checkout_token"));
            shadowOf(controller.get()).receiveResult(store, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page().showingBuyPrompt);
        }
        assertTrue(!Database.getInstance(app).getBookById(1).purchased);
        // Once bought (as a test may make the stand-in answer), the whole book is paged, with no buy page
        EventBus.getDefault().postSticky(new BookPurchasedEvent(1));
        waitFor(() -> reader.bounds[reader.bounds.length - 1] == reader.epub.text.length());
        // bounds holds each page's start plus the text's end, so 10 bounds mean 9 pages, last at
        // 8: the buy page is gone.
        assertEquals(reader.bounds.length - 2, reader.reader.adapter.getLastPosition());
        assertTrue(Database.getInstance(app).getBookById(1).purchased);
    }

    @Test
    public void j8LeavingAnUnsavedBookOffersToSaveIt() throws Exception {
        signIn();
        open(book(true));
        // Back on a book not yet in the library shows the "save" dialog; its positive button adds
        // the book and closes the reader.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("save")).getDialog();
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> controller.get().isFinishing());
        assertTrue(Database.getInstance(app).isInLibrary(1));

        Database.getInstance(app).insertBook(book(true));
        open(Database.getInstance(app).getBookById(1));
        // With BookEvent(1) posted, going back no longer offers the save dialog.
        EventBus.getDefault().post(new BookEvent(1));
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("save"));
    }

    @Test
    public void j10ClosingTheReaderSyncsThePartRead() throws Exception {
        signIn();
        open(book(true));
        // Moves to page 2 so some reading time is recorded before closing.
        reader.reader.setCurrentItem(2, false);
        waitShown();
        controller.pause().stop().destroy();
        Intent sync;
        // Pulls started services until the SyncService one, skipping any others.
        do sync = shadowOf(controller.get()).getNextStartedService(); while (!SyncService.class.getName().equals(sync.getComponent().getClassName()));
        // Runs the sync on the test thread; afterwards the server reports reading time above zero.
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        assertTrue(((ResultReadingStats) ApiClient.getInstance(app).getReadingStats().getResults().get(0)).totalInMinutes > 0);
    }

    @Test
    public void marksTabsOpenTheReaderAtTheirPlace() throws Exception {
        open(book(true));
        // An offset 5 characters into page 3, where the note is stored.
        int place = reader.bounds[3] + 5;
        Database.getInstance(app).insertMark(101, place, place + 4, MarkRecord.TYPE_NOTE, "a note", 0);
        choose(menuItem(app.getString(R.string.notes_and_bookmarks)));
        Intent tabs = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        // The tab returns the chosen mark's place (MarksFragment)
        shadowOf(controller.get()).receiveResult(tabs, Activity.RESULT_OK, new Intent().putExtra("position", place));
        waitShown();
        assertEquals(3, reader.reader.getCurrentItem());
        assertEquals(place, page().pendingNoteStart);
    }

    /** Mended: a tap inside a link on a left-to-right page follows it; a page kept live is found again by its position. */
    @Test
    public void linksAndLivePages() throws Exception {
        open(book(true));
        int link = reader.epub.text.toString().indexOf("the second chapter");
        reader.goTo(link, false);
        waitShown();
        // The neighbouring page, kept live in activeFragments, is returned again by
        // instantiateItem rather than rebuilt.
        assertSame(reader.reader.adapter.activeFragments.get(reader.reader.getCurrentItem() + 1),
                reader.reader.adapter.instantiateItem(reader.reader, reader.reader.getCurrentItem() + 1));
        // Page offsets are mapped to the page's text with pageMapper, since the page text can
        // differ from the source. "the second chapter" has 18 characters, so at + 17 is its last
        // one.
        int at = link - page().offset;
        int[] from = point(page().pageMapper.toTextIndex(at), false);
        int[] to = point(page().pageMapper.toTextIndex(at + 17), false);
        long down = SystemClock.uptimeMillis();
        // The tap lands halfway between the link's first and last characters, on the first one's
        // line.
        touch(MotionEvent.ACTION_DOWN, down, new int[]{(from[0] + to[0]) / 2, from[1]});
        touch(MotionEvent.ACTION_UP, down, new int[]{(from[0] + to[0]) / 2, from[1]});
        waitShown();
        // Following the link shows the page that starts chapter two.
        assertEquals(reader.epub.chapters[1].start, page().offset);
    }

    /** Mended: the bundle banner lies under the page's text, not over it (needs SyncManager's plans from the stand-in). */
    @Test
    public void bundleBannerSitsUnderTheText() throws Exception {
        // Loads the subscription plans first; the banner needs them.
        SyncManager.getInstance(app).syncSubscriptionPlans();
        open(book(true));
        int last = reader.pageAt(reader.epub.chapters[1].start);
        // Moves to the page before chapter two's first page and then onto it.
        reader.reader.setCurrentItem(last - 1, false);
        waitShown();
        reader.reader.setCurrentItem(last, false);
        waitShown();
        Layout layout = page().textView.getLayout();
        // The banner is a child of the page's root view. Its top margin is the bottom of the
        // text's last line plus the top padding, so it sits below the text.
        assertSame(page().rootView, page().bundleView.getParent());
        assertEquals(layout.getLineTop(layout.getLineCount()) + page().readerMetrics.getTopPadding(),
                ((ViewGroup.MarginLayoutParams) page().bundleView.getLayoutParams()).topMargin);
    }

    /** Mended: each Play plan view buys its own plan whatever order Play answers in. */
    @Test
    public void planViewsBuyTheirOwnSku() throws Exception {
        PageFragment page = new PageFragment();
        page.planList = new ArrayList<>(Arrays.asList(new ResultSubscriptionPlan(new JSONObject("{\"bundle_id\":\"monthly\"}")),
                new ResultSubscriptionPlan(new JSONObject("{\"bundle_id\":\"annual\"}"))));
        // The details come back in the opposite order to the plans.
        List<SkuDetails> details = Arrays.asList(new SkuDetails("{\"productId\":\"annual\",\"type\":\"subs\"}"),
                new SkuDetails("{\"productId\":\"monthly\",\"type\":\"subs\"}"));
        assertEquals("monthly", page.skuFor(details, 0).getSku());
        // Each plan gets the details whose product id equals its bundle id, whatever its index.
        assertEquals("annual", page.skuFor(details, 1).getSku());
        // When no details match the plan, skuFor returns null.
        assertNull(page.skuFor(details.subList(0, 1), 0));
    }
}
