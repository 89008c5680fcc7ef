package co.ixtara.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.reader.PageFragment;
import co.ixtara.app.reader.Reader;
import co.ixtara.app.reader.ReaderAdapter;
import co.ixtara.app.widgets.IxtaraProgressBar;
import co.ixtara.app.widgets.TouchImageView;

import com.jarir.reader.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an EPUB book file and shows it page by page in a Reader: the book is split into pages that
 * fit the pager's text area (again when the area, the font or the text size changes), and each page
 * is a PageFragment with the marks that start on it. The reader reopens at the page it left; a
 * book not bought shows its preview share, then the buy page.
 */
public class EpubReaderFragment extends ReaderFragment implements PageCallbacks {
    static final int REQUEST_MARKS = 51;
    private static final int GROUP_THEME = 1;
    private static final int GROUP_SIZE = 2;
    private static final int GROUP_FONT = 3;
    private static final int ITEM_BOOKMARK = 1;
    private static final int ITEM_SEARCH = 2;
    private static final int ITEM_MARKS = 3;

    public Book book;
    public EpubBook epub;
    public Reader reader;
    public IxtaraProgressBar progressBar;
    /** Styled like the pages' text views; the pages are measured with its paint. */
    public TextView measureView;
    /** Page i is the source range [bounds[i], bounds[i + 1]). */
    public int[] bounds;
    /** The source offset of the page shown, or to show once the book is paged. */
    public int position;
    /** A place to flash on the page that holds it, -1 for none. */
    public int pendingJump = -1;
    public List<MarkRecord> marks;
    public ProfileManager preferences;
    private int generation;
    private int pagedWidth;
    private int pagedHeight;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        preferences = ProfileManager.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made again with its activity, the fragment is created before the activity has its book
        book = ((ReaderActivity) requireActivity()).book;
        View view = inflater.inflate(R.layout.fragment_epub_reader, container, false);
        reader = view.findViewById(R.id.reader);
        progressBar = view.findViewById(R.id.reader_progress);
        // Pages are made again for the new pagination rather than restored
        reader.setSaveEnabled(false);
        measureView = new TextView(requireContext());
        FontFamily font = FontManager.getInstance(requireContext()).getFont(preferences.getReaderFont());
        styleMeasureView(font == null ? FontFamily.DEFAULT : font, preferences.getReaderTextSize());
        progressBar.setReaderTheme(preferences.getReaderTheme().ordinal());
        reader.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> paginate(false));
        reader.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                pageShown(page);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pages restored with the fragment belong to the pagination before it: new ones replace them
        FragmentManager pages = getChildFragmentManager();
        if (!pages.getFragments().isEmpty()) {
            FragmentTransaction transaction = pages.beginTransaction();
            for (Fragment page : pages.getFragments()) {
                transaction.remove(page);
            }
            transaction.commitNow();
        }
        open();
    }

    public final void styleMeasureView(FontFamily font, ReaderTextSize size) {
        measureView.setTypeface(book.isArabic() ? font.getArabicTypeface() : font.getLatinTypeface());
        measureView.setLineSpacing(0, font.getLineSpacing());
        measureView.setTextSize(font.getTextSize(size));
        measureView.getPaint().setAntiAlias(true);
        measureView.getPaint().setLinearText(true);
        measureView.getPaint().setSubpixelText(true);
    }

    /** Reads the book file off the main thread, then pages it; a book that cannot be read closes the reader. */
    public final void open() {
        Book stored = Database.getInstance(requireContext()).getBookById(book.getId());
        position = stored != null ? stored.getPosition() : book.getPosition();
        ReadingHistory history = ReadingHistory.getInstance(requireContext());
        history.updateTimestamp(book.getId(), System.currentTimeMillis() / 1000);
        marks = history.getMarks(book.getFileId());
        progressBar.setLoading(true);
        final String path = book.getFilePath();
        worker.execute(() -> {
            EpubBook read;
            try {
                read = new EpubBook(path);
            } catch (Exception e) {
                read = null;
            }
            final EpubBook result = read;
            main.post(() -> opened(result));
        });
    }

    private void opened(EpubBook result) {
        if (!isAdded()) {
            return;
        }
        if (result == null) {
            UiUtils.showToast(requireActivity(), getString(R.string.book_not_found_error));
            requireActivity().finish();
            return;
        }
        epub = result;
        progressBar.setToc(epub.chapters);
        progressBar.setLength(epub.text.length());
        paginate(false);
    }

    /** The end of the share a reader may read: all of a bought book, the preview of a sample. */
    public final int readableLength() {
        return book.purchased ? epub.text.length() : (int) (epub.text.length() * book.previewPercentage / 100);
    }

    /** Pages the book for the pager's text area off the main thread, unless it is paged for that size already. */
    public final void paginate(boolean force) {
        if (epub == null || reader.getWidth() == 0
                || !force && reader.getWidth() == pagedWidth && reader.getHeight() == pagedHeight) {
            return;
        }
        pagedWidth = reader.getWidth();
        pagedHeight = reader.getHeight();
        final int pass = ++generation;
        final TextPaint paint = new TextPaint(measureView.getPaint());
        final float spacing = measureView.getLineSpacingMultiplier();
        final int textWidth = reader.getMainTextWidth() - reader.metrics.getHorizontalPadding();
        final int height = reader.getMainTextHeight();
        final int limit = readableLength();
        final boolean arabic = book.isArabic();
        progressBar.setLoading(true);
        worker.execute(() -> {
            final int[] result = epub.paginate(paint, spacing, textWidth, height, arabic, limit);
            main.post(() -> {
                if (pass == generation && isAdded()) {
                    bounds = result;
                    progressBar.setLoading(false);
                    showPages();
                }
            });
        });
    }

    /** Puts a new set of pages in the pager, at the page that holds position. */
    public final void showPages() {
        ReaderAdapter old = reader.adapter;
        PagesAdapter adapter = new PagesAdapter(getChildFragmentManager());
        if (old != null) {
            adapter.typeface = old.typeface;
            adapter.textSize = old.textSize;
            adapter.readerColors = old.readerColors;
        } else {
            FontFamily font = FontManager.getInstance(requireContext()).getFont(preferences.getReaderFont());
            adapter.typeface = font == null ? FontFamily.DEFAULT : font;
            adapter.textSize = preferences.getReaderTextSize();
            adapter.readerColors = preferences.getReaderTheme();
        }
        reader.setAdapter(adapter);
        reader.setBackgroundColor(adapter.readerColors.getBackgroundColor());
        reader.setCurrentItem(pageAt(position), false);
        pageShown(reader.getCurrentItem());
    }

    public final int pageAt(int offset) {
        int i = Arrays.binarySearch(bounds, 0, bounds.length - 1, offset);
        return Math.max(0, Math.min(i >= 0 ? i : -i - 2, bounds.length - 2));
    }

    /** Keeps the place of the page shown (the buy page keeps the sample's end) and shows it in the progress bar. */
    public final void pageShown(int page) {
        if (bounds == null) {
            return;
        }
        if (page < bounds.length - 1) {
            position = bounds[page];
            ReadingHistory.getInstance(requireContext()).saveProgress(book.getId(), position, 100.0 * position / Math.max(1, epub.text.length()));
        }
        progressBar.setProgress(Math.min(position, bounds[bounds.length - 1]));
        progressBar.setShowProgress(true);
        progressBar.invalidate();
    }

    /** Shows the page that holds offset; flash marks the place there. */
    public final void goTo(int offset, boolean flash) {
        position = offset;
        pendingJump = flash ? offset : -1;
        if (bounds == null) {
            return;
        }
        if (flash) {
            showPages();
        } else {
            reader.setCurrentItem(pageAt(offset), false);
        }
    }

    /** The marks that start on the page [start, end), in a list the page keeps up to date. */
    public final List<MarkRecord> marksIn(int start, int end) {
        List<MarkRecord> pageMarks = new LinkedList<>();
        for (MarkRecord mark : marks) {
            if (mark.getFrom() >= start && mark.getFrom() < end) {
                pageMarks.add(mark);
            }
        }
        return pageMarks;
    }

    /** The pages of one pagination, and the buy page after a sample's. */
    public class PagesAdapter extends ReaderAdapter {
        private final int[] pages = bounds;
        private final boolean sample = !book.purchased;

        public PagesAdapter(FragmentManager fm) {
            super(fm);
            textView = measureView;
        }

        @Override
        public int getCount() {
            return pages.length - 1 + (sample ? 1 : 0);
        }

        @Override
        public int getFirstPosition() {
            return 0;
        }

        @Override
        public int getLastPosition() {
            return getCount() - 1;
        }

        @Override
        public Fragment createFragment(int position) {
            PageFragment page = new PageFragment();
            int textPages = pages.length - 1;
            int start = pages[Math.min(position, textPages)];
            int end = position < textPages ? pages[position + 1] : start;
            page.bindPageData(epub.text.subSequence(start, end), start * 100 / Math.max(1, epub.text.length()) + "%",
                    DateFormat.getTimeFormat(requireContext()).format(new Date()), marksIn(start, end),
                    reader.getMainTextWidth(), start, position, epub.isChapterEnd(end), typeface, textSize,
                    readerColors, reader.metrics, false, book);
            if (position == textPages) {
                page.showBuyPrompt(book.getTitle());
            } else if (pendingJump >= start && pendingJump < end) {
                page.setPendingNoteStart(pendingJump);
                pendingJump = -1;
            }
            page.setReaderCallbacks(EpubReaderFragment.this);
            page.setPageListener(swipeListener);
            return page;
        }

        @Override
        public void setTypeface(FontFamily font) {
            typeface = font;
            styleMeasureView(font, textSize);
            for (int i = 0; i < activeFragments.size(); i++) {
                activeFragments.valueAt(i).applyFontStyle(font);
            }
            onContentChanged();
        }

        @Override
        public void onContentChanged() {
            paginate(true);
        }
    }

    @Override
    public void onPageTap() {
        helper.toggleBars();
    }

    @Override
    public void onTextSelected() {
        helper.setBarsVisible(false);
    }

    @Override
    public void onLinkClick(String link, int pageOffset) {
        int target = epub.findLink(link);
        if (target >= 0) {
            goTo(target, false);
        }
    }

    @Override
    public void onImageClick(String imageSrc, String bookSourcePath) {
        Bitmap bitmap = BookImageLoader.loadBitmap(bookSourcePath, imageSrc, reader.getWidth(), reader.getHeight());
        if (bitmap == null) {
            return;
        }
        TouchImageView image = new TouchImageView(requireContext(), null);
        image.setImageBitmap(bitmap);
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(image);
        dialog.show();
    }

    /** Finds the text after the page shown, from the book's start again when it is not there, within the readable share. */
    @Override
    public void onSearch(CharSequence selection) {
        String query = selection.toString().trim();
        if (epub == null || bounds == null || query.isEmpty()) {
            return;
        }
        String text = epub.text.toString();
        int limit = readableLength() - query.length();
        int from = bounds[pageAt(position) + 1];
        int hit = -1;
        for (int i = 0; i <= limit && hit < 0; i++) {
            int at = (from + i) % (limit + 1);
            if (text.regionMatches(true, at, query, 0, query.length())) {
                hit = at;
            }
        }
        if (hit < 0) {
            UiUtils.showToast(requireActivity(), getString(R.string.search_not_found, query));
        } else {
            goTo(hit, true);
        }
    }

    /** Stores the marks of the page's range and keeps the book's marks for the pages made next. */
    @Override
    public void onHighlightsChanged(int fromOffset, int toOffset, List<MarkRecord> pageMarks) {
        ReadingHistory history = ReadingHistory.getInstance(requireContext());
        history.saveMarks(book.getFileId(), fromOffset, toOffset - 1, pageMarks);
        marks = history.getMarks(book.getFileId());
    }

    @Override
    public void onTextSizeChanged(ReaderTextSize size) {
        preferences.setReaderTextSize(size);
        reader.setTextSize(size);
    }

    @Override
    public void onVolumeUpKey() {
        reader.goToPreviousPage();
    }

    @Override
    public void onVolumeDownKey() {
        reader.goToNextPage();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addChoices(menu.addSubMenu(R.string.reader_theme), GROUP_THEME, R.array.reader_themes);
        addChoices(menu.addSubMenu(R.string.reader_text_size), GROUP_SIZE, R.array.reader_text_sizes);
        addChoices(menu.addSubMenu(R.string.reader_font), GROUP_FONT, R.array.reader_fonts);
        menu.add(Menu.NONE, ITEM_BOOKMARK, Menu.NONE, R.string.bookmark_page);
        menu.add(Menu.NONE, ITEM_SEARCH, Menu.NONE, R.string.search_in_book);
        menu.add(Menu.NONE, ITEM_MARKS, Menu.NONE, R.string.notes_and_bookmarks);
    }

    private void addChoices(SubMenu menu, int group, int names) {
        String[] titles = getResources().getStringArray(names);
        for (int i = 0; i < titles.length; i++) {
            menu.add(group, i, Menu.NONE, titles[i]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int choice = item.getItemId();
        if (item.getGroupId() == GROUP_THEME) {
            ReaderTheme theme = ReaderTheme.values()[choice];
            preferences.setReaderTheme(theme);
            reader.setReaderColors(theme);
            progressBar.setReaderTheme(theme.ordinal());
            progressBar.invalidate();
        } else if (item.getGroupId() == GROUP_SIZE) {
            onTextSizeChanged(ReaderTextSize.values()[choice]);
        } else if (item.getGroupId() == GROUP_FONT) {
            FontFamily font = FontFamily.values()[choice];
            preferences.setReaderFont(FontManager.getInstance(requireContext()).getFontName(font));
            reader.setTypeface(font);
        } else if (choice == ITEM_BOOKMARK) {
            if (reader.adapter != null && reader.adapter.primaryFragment != null) {
                reader.adapter.primaryFragment.toggleBookmark(reader.getCurrentItem());
            }
        } else if (choice == ITEM_SEARCH) {
            final EditText input = new EditText(requireContext());
            new AlertDialog.Builder(requireContext()).setTitle(R.string.search_in_book).setView(input)
                    .setPositiveButton(R.string.search_in_book, (dialog, which) -> onSearch(input.getText()))
                    .setNegativeButton(R.string.cancel, null).show();
        } else if (choice == ITEM_MARKS) {
            startActivityForResult(new Intent(requireContext(), TabsActivity.class).putExtra("book", book), REQUEST_MARKS);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** A mark chosen in the tabs: its page is shown with the place flashed. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MARKS && resultCode == Activity.RESULT_OK && data != null) {
            goTo(data.getIntExtra("position", position), true);
        }
    }

    /** A purchase of this book lifts the sample gate: it is paged again in full. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookPurchasedEvent event) {
        if (event.bookId == book.getId() && !book.purchased) {
            book.purchased = true;
            Database.getInstance(requireContext()).updateBook(book);
            paginate(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        worker.shutdownNow();
    }
}
