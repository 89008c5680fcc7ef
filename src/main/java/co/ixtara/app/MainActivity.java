/*
 * Start screen: onCreate sets up the toolbar and a list over books, and onResume reloads the
 * profile photo and refills books through loadBooks each time the screen returns. Only books that
 * are downloaded or marked inLibrary are kept. A tap opens the book in the audio player when its
 * format is "audio" and in the reader otherwise. Menu items start other screens. The scan item
 * starts the scanner for a result under REQUEST_SCAN, which onActivityResult turns into a store
 * page or a viewed address.
 */
package co.ixtara.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.ixtara.app.widgets.UserPhotoWidget;

import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: the local library (the downloaded and saved books of the Database; a tap
 * opens one in the reader, an audiobook in the player) and a menu to the store, search,
 * settings, transactions, the QR scanner and the account.
 */
public class MainActivity extends BaseActivity {
    /**
     * This is the request code for the QR scanner, and onActivityResult checks for it.
     */
    public static final int REQUEST_SCAN = 7;

    /**
     * The adapter shows this list, and item clicks index into it directly.
     */
    public final List<Book> books = new ArrayList<>();
    public ArrayAdapter<Book> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.library);

        ListView list = findViewById(R.id.library_list);
        list.setEmptyView(findViewById(R.id.library_empty));
        adapter = new ArrayAdapter<Book>(this, R.layout.library_item, R.id.title, books) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // Each row reuses library_item, with the title view showing the book's title and
                // the description view showing its author.
                View view = super.getView(position, convertView, parent);
                Book book = getItem(position);
                ((TextView) view.findViewById(R.id.title)).setText(book.getTitle());
                ((TextView) view.findViewById(R.id.description)).setText(book.getAuthor());
                return view;
            }
        };
        list.setAdapter(adapter);
        // position indexes books, the same list the adapter shows, so a tap opens the book on that
        // row.
        list.setOnItemClickListener((parent, view, position, id) -> openBook(books.get(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((UserPhotoWidget) findViewById(R.id.user_photo)).loadProfileImages();
        // Loading here rather than in onCreate picks up books that were downloaded or removed
        // while another screen was open.
        loadBooks();
    }

    public void loadBooks() {
        // The list is cleared first so that a reload does not add the books a second time.
        books.clear();
        // try-with-resources closes the cursor even when reading a row throws.
        try (BookRecordCursor cursor = Database.getInstance(this).queryBooks(null)) {
            while (cursor.moveToNext()) {
                Book book = cursor.getBook();
                // Rows that getBook returns as null are skipped, and so are books that are neither
                // downloaded nor in the library.
                if (book != null && (book.isDownloaded() || book.inLibrary)) {
                    books.add(book);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void openBook(Book book) {
        // "audio".equals is used so that a null format opens the reader instead of throwing.
        Class<?> screen = "audio".equals(book.getFormat()) ? AudioPlayerActivity.class : ReaderActivity.class;
        startActivity(new Intent(this, screen).putExtra("book", book));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_store) {
            // The store and categories items open the same activity, told apart by extra_type 0 or
            // 1.
            startActivity(new Intent(this, NativeStoreActivity.class).putExtra("extra_type", 0));
        } else if (id == R.id.menu_categories) {
            startActivity(new Intent(this, NativeStoreActivity.class).putExtra("extra_type", 1));
        } else if (id == R.id.menu_search) {
            startActivity(new Intent(this, SearchResultsActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_transactions) {
            startActivity(new Intent(this, UserTransactionsActivity.class));
        } else if (id == R.id.menu_scan) {
            startActivityForResult(new Intent(this, QrReaderActivity.class), REQUEST_SCAN);
        } else if (id == R.id.menu_account) {
            startActivity(new Intent(this, AccountActivity.class));
        } else {
            // Items not handled here go to the superclass, whose answer is returned; the handled
            // ones fall through to return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** A scanned book link opens that book in the store; any other scanned address opens as it is. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan that returned data is handled, so a cancelled scan or another
        // request code stops here.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) {
            return;
        }
        // book_id is checked before url, so a result that carries both opens the store page.
        if (data.hasExtra("book_id")) {
            startActivity(new Intent(this, NativeStoreActivity.class).putExtra("book_id", data.getIntExtra("book_id", 0)));
        } else if (data.hasExtra("url")) {
            // ACTION_VIEW hands the scanned address to whichever app the system picks for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getStringExtra("url"))));
        }
    }
}
