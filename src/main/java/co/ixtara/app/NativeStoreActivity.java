/*
 * Hosts the store screens in one activity: onCreate reads the launching intent's extras to pick a
 * layout and one fragment for R.id.fragmentContainer, or starts a background fetch by book id that
 * adds the detail fragment later. A sliding panel holds an audio player for the session's current
 * book, and updatePlayerPanel rebuilds it from AppSession on create, on resume, after a late book
 * fetch and on each MainThreadEvent. The store bar shows the account balance and is hidden for
 * checkout and cover screens. EventBus events reach this screen only between onStart and onStop.
 */
package co.ixtara.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultCollection;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jarir.reader.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeStoreActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = NativeStoreActivity.class.getSimpleName();

    public TextView userBalanceView;
    public View storeBar;

    public View audioPlayerContainer;
    public SlidingUpPanelLayout slidingLayout;

    public Fragment audioPlayerFragment = new AudioPlayerFragment();

    @Override
    public void logCrashContext() {
        // TAG is followed directly by the intent's string form, or the text "null", with no
        // separator between them.
        FirebaseCrashlytics.getInstance().log("E/" + TAG + (getIntent() == null ? "null" : getIntent().toString()));
    }

    /**
     * Fetches the book off the main thread, then adds a detail fragment on the main thread. A null
     * response, or one without a book (an id the store doesn't have), adds nothing, so the
     * container stays empty.
     */
    @SuppressLint("StaticFieldLeak")
    public final void loadBookById(final int bookId) {
        // at this point we need to load them book by id.
        new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            public ApiResponse doInBackground(Void... voids) {
                ApiClient client = ApiClient.getInstance(NativeStoreActivity.this);
                return client.fetchBook(bookId);
            }

            @Override
            public void onPostExecute(ApiResponse apiResponse) {
                if (apiResponse == null || apiResponse.getResults().isEmpty()) return;

                // Only the first result is used; any further results are ignored.
                ResultBook book = (ResultBook) apiResponse.getResults().get(0);

                FragmentManager fm = getSupportFragmentManager();
                final BookDetailFragment frag = new BookDetailFragment();
                frag.setBook(book);

                // The player panel is refreshed before the detail fragment is added. The fetch can
                // end after the user left the screen, so the commits allow state loss: a stopped
                // screen shows the book on return, a destroyed one drops the transaction.
                updatePlayerPanel();
                fm.beginTransaction().add(R.id.fragmentContainer, frag).commitAllowingStateLoss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void showAudioPlayer(Book book) {
        if (book == null) return;

        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        this.audioPlayerContainer.setVisibility(View.VISIBLE);
        // The shadow is 4 while the player is shown; updatePlayerPanel sets it to 0 when it hides
        // the container.
        slidingLayout.setShadowHeight(4);

        AudioPlayerFragment audioPlayer = new AudioPlayerFragment();
        audioPlayer.setBook(book);

        // The field now points at the new fragment, so later show calls and updatePlayerPanel's
        // cast act on this instance, not the one it replaces.
        audioPlayerFragment = audioPlayer;


        // Replacing the panel's earlier player and showing the new one are two separate
        // transactions, committed one after the other (loadBookById's late fetch can reach them
        // after the state is saved).
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.audio_player_fragment, audioPlayerFragment)
                .commitAllowingStateLoss();

        getSupportFragmentManager().beginTransaction()
                .show(audioPlayerFragment)
                .commitAllowingStateLoss();

        AppSession session = AppSession.getInstance(this);
        // Storing the book makes later updatePlayerPanel calls rebuild the panel for it.
        session.setCurrentBook(book);
    }


    public final void updateStoreBar() {
        // On a fresh instance, storeBar is still null when onCreate calls this method, so that
        // call returns at once; the call from onResume does the work.
        if (userBalanceView == null || storeBar == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.fragmentContainer);

        // The bar is hidden when the container holds a checkout or cover screen. Otherwise only
        // the balance text is set; the bar's visibility is left as it is.
        if (f instanceof CheckoutFragment || f instanceof CoverFragment) {
            storeBar.setVisibility(View.GONE);
        }
        else {
            AccountManager am = AccountManager.getInstance(this);
            ResultBalance balance = am.getBalance();
            // The balance's sar field is what gets shown.
            UiUtils.setBalance(userBalanceView, balance.sar, this, true);
        }
    }

    /**
     * The panel is shown only for a current book with a nonzero id. showAudioPlayer expands it and
     * puts a new player fragment in place of the old one each time; it is then collapsed to its
     * peek state.
     */
    public final void updatePlayerPanel() {
        AppSession session = AppSession.getInstance(this);
        Book book = session.getCurrentBook();
        if (book != null && book.getId() != 0) {
            showAudioPlayer(book);
            ((AudioPlayerFragment) audioPlayerFragment).playOnBind = false;
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            audioPlayerContainer.setVisibility(View.GONE);
            slidingLayout.setShadowHeight(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel and stops there; only a second press, with
        // the panel not expanded, leaves the screen.
        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_bar_user_balance:
                // Opens a new instance of this screen; extra_topoff makes its onCreate add a
                // BuyBookFragment, using the layout with the bar.
                Intent i = new Intent(this, NativeStoreActivity.class);
                i.putExtra("extra_topoff", true);
                startActivity(i);
                break;

            case R.id.store_bar_transactions:
                i = new Intent(this, UserTransactionsActivity.class);
                startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // Any of these five extras selects the layout without the store bar, and no toolbar is set
        // up for it. Every other launch gets the barred layout with a back-arrow toolbar.
        if (i.hasExtra("book") || i.hasExtra("cover") || i.hasExtra("book_id") || i.hasExtra("EXTRA_RATINGS_BOOK_ID") || i.hasExtra("extra_type")) {
            setContentView(R.layout.activity_native_store_nobar);
        }
        else {
            setContentView(R.layout.activity_native_store);

            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ab_back);
            }
            setSupportActionBar(toolbar);
        }

        userBalanceView = findViewById(R.id.store_bar_user_balance);
        userBalanceView.setOnClickListener(this);
        slidingLayout = findViewById(R.id.sliding_layout);
        audioPlayerContainer = findViewById(R.id.audio_player_fragment);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide: offset: " + slideOffset);
                // Every slide step is posted to the default bus, so subscribers can follow the
                // panel's position as it moves, not only its final state.
                EventBus.getDefault().post(new PanelSlideEvent(slideOffset));
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });

        // set the font
        FontManager fm = FontManager.getInstance(this);
        userBalanceView.setTypeface(fm.typeface);

        View transactionsButton = findViewById(R.id.store_bar_transactions);
        if (transactionsButton != null) {
            transactionsButton.setOnClickListener(this);
        }

        // Runs before storeBar is looked up below.
        updateStoreBar();

        // load current fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment is already present when the activity is recreated from saved state. In that
        // case only the bar and orientation are adjusted, and onResume refreshes the panel.
        Fragment frag = fragmentManager.findFragmentById(R.id.fragmentContainer);

        storeBar = findViewById(R.id.store_bar);

        if (frag != null) {
            if (frag instanceof ReaderFragment) {
                // On a reader screen the balance stops acting as a button. setBackground needs API
                // 16, so older devices keep the background.
                userBalanceView.setOnClickListener(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    userBalanceView.setBackground(null);
                }
            }

            else if (frag instanceof CheckoutFragment) {
                // Keeps the portrait lock that the first launch set for checkout (see the
                // extra_checkout_token branch below).
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                storeBar.setVisibility(View.GONE);
            }
            else if (frag instanceof CoverFragment) {
                storeBar.setVisibility(View.GONE);
            }

            return;
        }

        // determine what kind of fragment to load
        if (i.hasExtra("book")) {
            final BookDetailFragment bookDetailFragment = new BookDetailFragment();
            frag = bookDetailFragment;
            bookDetailFragment.setBook(i.getParcelableExtra("book"));
        }
        else if (i.hasExtra("book_id")) {
            // at this point we need to load them book by id.
            // we have no idea what kind of book this is
            // No fragment is created here; frag stays null, and the async fetch adds the fragment
            // later. A missing id becomes -1.
            loadBookById(i.getIntExtra("book_id", -1));
        }
        else if (i.hasExtra("category_id") && i.hasExtra("category_title")) {
            final BookListFragment fragment = new BookListFragment();
            frag = fragment;
            fragment.setCategory(i.getStringExtra("category_title"), i.getIntExtra("category_id", -1));
        }
        else if (i.hasExtra("tag")) {
            final BookListFragment fragment = new BookListFragment();
            frag = fragment;
            fragment.setTag(i.getStringExtra("tag"));
        }
        else if (i.hasExtra("author_id") && i.hasExtra("author_title")) {
            final BookListFragment fragment = new BookListFragment();
            frag = fragment;
            fragment.setAuthor(i.getStringExtra("author_title"), i.getIntExtra("author_id", -1));
        }
        else if (i.hasExtra("publisher_id") && i.hasExtra("publisher_title")) {
            final BookListFragment fragment = new BookListFragment();
            frag = fragment;
            fragment.setPublisher(i.getStringExtra("publisher_title"), i.getIntExtra("publisher_id", -1));
        }
        else if (i.hasExtra("collection_title") && i.hasExtra("collection_id")) {
            final BookListFragment fragment = new BookListFragment();
            frag = fragment;
            ResultCollection collection = getIntent().getParcelableExtra("extra_collection");
            ResultBook[] books = null;

            // Books come from the separate extra_collection parcel; without it, null is passed and
            // the list gets no books in advance.
            if (collection != null) {
                books = collection.books;
            }

            fragment.setCollection(i.getStringExtra("collection_title"), i.getIntExtra("collection_id", -1), books);
        }
        else if (i.hasExtra("query")) {
            final BookListFragment fragment = new BookListFragment();
            frag = fragment;
            fragment.setQuery(i.getStringExtra("query"));
        }
        else if (i.hasExtra("EXTRA_RATINGS_BOOK_ID")) {
            int bookId = i.getIntExtra("EXTRA_RATINGS_BOOK_ID", -1);
            String title = i.getStringExtra("EXTRA_RATINGS_BOOK_TITLE");
            String subtitle = i.getStringExtra("EXTRA_RATINGS_BOOK_SUBTITLE");
            String author = i.getStringExtra("EXTRA_RATINGS_BOOK_AUTHOR");
            String coverUrl = i.getStringExtra("EXTRA_RATINGS_BOOK_COVER");
            // Missing ratings extras fall back to an id of -1, null strings and a rating of 0.
            float rating = i.getFloatExtra("EXTRA_RATINGS_BOOK_RATING", 0f);

            final RatingsFragment ratingsFragment = new RatingsFragment();
            frag = ratingsFragment;
            ratingsFragment.setBookDetails(bookId, title, subtitle, author, rating, coverUrl);
        }
        else if (i.hasExtra("cover")) {
            final CoverFragment coverFragment = new CoverFragment();
            frag = coverFragment;
            coverFragment.setCover(i.getStringExtra("cover"));
            storeBar.setVisibility(View.GONE);
        }
        else if (i.hasExtra("buy_book")) {
            final BuyBookFragment buyBookFragment = new BuyBookFragment();
            frag = buyBookFragment;
            buyBookFragment.setBookPurchase(
                    i.getIntExtra("extra_buy_book_id", -1),
                    i.getFloatExtra("extra_buy_book_price", 0),
                    i.getFloatExtra("extra_buy_book_price_usd", 0),
                    i.getFloatExtra("extra_buy_book_reatail_price", 0),
                    i.getFloatExtra("extra_buy_book_reatail_price_usd", 0),
                    i.getStringExtra("extra_buy_book_title"),
                    i.getStringExtra("extra_buy_book_author"),
                    i.getStringExtra("extra_buy_book_category"),
                    i.getDoubleExtra("extra_buy_book_rate", 0),
                    i.getStringExtra("extra_buy_book_size"),
                    i.getStringExtra("extra_buy_book_cover_url"));
        }

        // This second chain runs after the first one, so a top-off, checkout or extra_type launch
        // replaces any fragment picked above. For example, "book" together with "extra_topoff"
        // ends with a bare BuyBookFragment.
        if (i.hasExtra("extra_topoff")) {
            frag = new BuyBookFragment();
        }
        else if (i.hasExtra("extra_checkout_token")) {
            CheckoutFragment checkoutFragment;
            // The checkout screen hides the bar and locks portrait on first launch, matching the
            // restore branch above.
            frag = checkoutFragment = new CheckoutFragment();
            checkoutFragment.setCheckoutToken(i.getStringExtra("extra_checkout_token"));
            checkoutFragment.setBookId(i.getStringExtra("EXTRA_ID"));
            storeBar.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (i.hasExtra("extra_type")) {
            // Each known type uses the layout without the bar (chosen above). Any other value
            // returns before a fragment is added or the player panel is refreshed.
            switch (i.getIntExtra("extra_type", -1)) {
                case 0:
                    frag = new StoreHomeFragment();
                    break;

                case 1:
                    frag = new CategoriesFragment();
                    break;

                case 2:
                    frag = new AudioPlayerFragment();
                    AudioPlayerFragment af = (AudioPlayerFragment) frag;
                    // The book is read as a Serializable here, while the "book" branch above reads
                    // the same key as a Parcelable.
                    af.setBook((Book) getIntent().getSerializableExtra("book"));
                    break;

                default:
                    // do nothing since there's nothing to show
                    return;
            }
        }


        if (frag != null) {
            // A plain commit works here because onCreate runs before any state is saved. In the
            // book_id case frag is still null and nothing is added yet.
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, frag).commit();
        }

        // Runs for every launch that reaches this point, including the book_id one; that launch
        // refreshes the panel again when its fetch ends.
        updatePlayerPanel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BalanceChangedEvent evt) {
        // just need to update the store bar
        updateStoreBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStoreBar();
        // Each resume rebuilds the player: when a current book exists, a fresh fragment replaces
        // the old one.
        updatePlayerPanel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so balance and main-thread events are not delivered
        // while the screen is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MainThreadEvent event) {
        // The panel is refreshed before a finish, so it reflects the session's current book either
        // way.
        updatePlayerPanel();
        if (event.shouldFinish()) {
            finish();
        }
    }
}
