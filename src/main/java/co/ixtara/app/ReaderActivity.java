/*
 * Hosts the reading screen for one Book and keeps the home-screen widget's slots current. onCreate
 * takes the book from the serialized "book" extra, or else from the database by the widget's
 * BookId extra, then adds a PDF or EPUB ReaderFragment and hands it the ReaderHelper. Back press
 * offers a save dialog unless the book is already in the library or a matching BookEvent arrived
 * while started. On destroy, downloaded books are sorted by last-read time and the first four are
 * written to WidgetPreferences before the widget is redrawn.
 */
package co.ixtara.app;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import co.ixtara.app.services.SyncService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends BaseActivity {
    public static final String TAG = ReaderActivity.class.getSimpleName();
    public ReaderHelper helper;
    public ReaderFragment fragment;
    public Book book;

    /**
     * Filled by syncWidgetBooks on a background thread and padded with nulls to at least four
     * entries.
     */
    public List<Book> books = new ArrayList<>();

    /**
     * This reader's own title view. getTitleView, showTitleView and setTitle all go through it.
     */
    public TextView titleView;

    /**
     * Cleared by onEvent for a BookEvent about this book, after which onBackPressed skips the save
     * prompt.
     */
    public boolean shouldPromptSave = true;

    /**
     * Logs "E/", the tag and the intent's text with no separator, or "null" when there is no
     * intent.
     */
    @Override
    public void logCrashContext() {
        FirebaseCrashlytics.getInstance().log(new StringBuilder()
                .append("E/")
                .append(TAG)
                .append(getIntent() == null? "null": getIntent().toString())
                .toString());
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * A JSON error only drops the title or id fields; the event is still tracked.
     */
    public final void logSaveBook() {
        MixpanelAPI tracker = MixpanelAPI.getInstance(this, getString(R.string.mixpannel_token));
        JSONObject data = new JSONObject();
        try {
            data.put("book_title", book.getTitle());
            data.put("book_id", book.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tracker.track("LOG_SAVE_BOOK_ACTION", data);
    }

    public void showTitleView() {
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProfileManager profile = ProfileManager.getInstance(this);
        // Widget intents carry only the BookId int, so that path goes through the database, with
        // -1 when the extra is absent.
        book = (Book) getIntent().getSerializableExtra("book");
        if (book == null) {
            book = Database.getInstance(this).getBookById(getIntent().getIntExtra("BookId", -1));
        }
        if (book == null) {
            Toast.makeText(this, R.string.book_not_found_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_reader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // titleView has to be set before setTitle below, because the override writes into it.
        titleView = findViewById(R.id.title);
        toolbar.setBackgroundColor(getResources().getColor(R.color.always_primary));
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setVisibility(View.GONE);
        setTitle(book.getTitle());
        setSupportActionBar(toolbar);
        helper = ReaderHelper.create(this);
        helper.init();

        if (profile.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // After recreation the fragment manager already holds the earlier fragment, so a new one
        // is added only when none is found.
        fragment = (ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            // Any format other than "pdf", "epub" included, opens in the EPUB reader.
            switch (book.getFormat()) {
                case "pdf":
                    fragment = new PdfReaderFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
                    break;
                case "epub":
                default:
                    fragment = new EpubReaderFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
            }
        }

        fragment.setReaderHelper(helper);
    }

    @SuppressLint("StaticFieldLeak")
    public final void syncWidgetBooks() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                BookRecordCursor cursor = Database.getInstance(getApplicationContext())
                        .queryBooks(null);
                while (cursor.moveToNext()) {
                    Book currentBook = cursor.getBook();
                    if (currentBook != null && currentBook.isDownloaded()) {
                        books.add(currentBook);
                    }
                }

                cursor.close();
                // The books last opened come first; the first four fill the widget's slots.
                ReadingHistory history = ReadingHistory.getInstance(getApplicationContext());
                // Sorted newest first: a book read at time 200 comes before one read at 100.
                Collections.sort(books, (a, b) -> Long.compare(history.getTimestamp(b.getId()), history.getTimestamp(a.getId())));

                // Padding gives each of the four slots a write; a null book stores id -1 and a
                // null cover, which the widget hides.
                while (books.size() < 4) {
                    books.add(null);
                }

                WidgetPreferences prefs = WidgetPreferences.getInstance(getApplicationContext());
                // Only indices 0 to 3 have a case, so books past the fourth are not stored.
                for (int i = 0; i < books.size(); ++i) {
                    Book book = books.get(i);
                    int bookId = book != null ? book.getId() : -1;
                    String bookCover = book != null ? book.getCoverPath() : null;
                    // Index 0 goes to the "fourth" slot and index 3 to the "first".
                    // IxtaraWidgetProvider reads them back in the same order into bookViewIds.
                    switch (i) {
                        case 0:
                            prefs.setFourthBookId(bookId);
                            prefs.setFourthBookCover(bookCover);
                            break;
                        case 1:
                            prefs.setThirdBookId(bookId);
                            prefs.setThirdBookCover(bookCover);
                            break;
                        case 2:
                            prefs.setSecondBookId(bookId);
                            prefs.setSecondBookCover(bookCover);
                            break;
                        case 3:
                            prefs.setFirstBookId(bookId);
                            prefs.setFirstBookCover(bookCover);
                            break;
                    }
                }
                IxtaraWidgetProvider.updateWidgets(ReaderActivity.this);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ResourceCleaner.release();
        // The widget sync keeps running on its background thread after the activity is gone.
        syncWidgetBooks();
        SyncService.start(this);
    }

    @Override
    public void onBackPressed() {
        /* If book is not saved to the main library do we need to prompt the
        user to save it. */
        if (Database.getInstance(getApplicationContext()).isInLibrary(book.getId())
                || !shouldPromptSave) {
            super.onBackPressed();
        } else {
            showSavePrompt();
        }
    }

    /**
     * Save adds the book to the local database, then asks the server to add it to the library,
     * both off the main thread. Cancel closes without saving.
     */
    @SuppressLint("StaticFieldLeak")
    public final void showSavePrompt() {
        SaveBookDialog saveBookDialog = new SaveBookDialog();
        saveBookDialog.setBook(book);
        saveBookDialog.setOnSaveClickListener(() -> new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            public ApiResponse doInBackground(Void... voids) {
                Database.getInstance(ReaderActivity.this).addBook(book);
                return ApiClient.getInstance(ReaderActivity.this).addToLibrary(book.getId());
            }

            @Override
            public void onPostExecute(ApiResponse apiResponse) {
                // Only status code 0 shows the toast, refreshes reading progress, logs the save
                // and closes; a null response or other code leaves the screen open with no
                // message.
                if (apiResponse != null && apiResponse.getStatus().getCode() == 0) {
                    UiUtils.showToast(ReaderActivity.this,
                            getResources().getString(R.string.process_success));
                    ReadingProgressStore.getInstance(getApplicationContext()).refresh();
                    logSaveBook();
                    finish();
                }
            }
        }.execute());
        saveBookDialog.setOnCancelClickListener(this::finish);
        saveBookDialog.show(getSupportFragmentManager(), "save");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so BookEvents posted while stopped don't reach onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookEvent event) {
        // Any event, matching or not, then clears every sticky event on the default bus.
        if (event.storeId == book.getId()) {
            this.shouldPromptSave = false;
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The action bar's own title is blanked and the text is shown in titleView instead.
        super.setTitle("");
        titleView.setText(title);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // helper stays null when onCreate ended early for a missing book.
        if (hasFocus && helper != null) {
            helper.onWindowFocused();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fragment == null) {
            return super.onKeyDown(keyCode, event);
        }

        // Consuming menu and enabled volume keys on key-down lets their key-up drive the fragment;
        // with volume keys disabled, the volume cases fall through to the default.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (ProfileManager.getInstance(this).isVolumeKeysEnabled()) {
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (fragment == null) {
            return super.onKeyUp(keyCode, event);
        }

        ProfileManager profile = ProfileManager.getInstance(this);
        // The menu key always reaches the fragment; volume keys reach it only when the profile
        // enables them, and otherwise go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                fragment.onMenuKey();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (profile.isVolumeKeysEnabled()) {
                    fragment.onVolumeUpKey();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (profile.isVolumeKeysEnabled()) {
                    fragment.onVolumeDownKey();
                    return true;
                }
        }
        return super.onKeyUp(keyCode, event);
    }
}
