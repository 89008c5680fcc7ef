/*
 * Shows one store book, read from the ResultBook in the arguments, and lets the user open,
 * download or buy it. onCreateView fills the view once. Ratings come from a background AsyncTask
 * and go to the rating widget when it returns. The read button's label and enabled state, and the
 * progress bar, are recomputed by updateActions. It reads the local database record and
 * DownloadService's active state, and runs on start, after a download is requested, and on each
 * DownloadFinishedEvent. Taps on the cover, author, publisher, category and buy button all start
 * NativeStoreActivity with extras naming what to show.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultBook;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.services.DownloadRequest;
import co.ixtara.app.services.DownloadService;
import co.ixtara.app.swipeitem.DotsProgressBar;
import co.ixtara.app.widgets.BookRatingWidget;
import co.ixtara.app.widgets.ExpandableTextView;
import co.ixtara.app.widgets.ShareWidget;

import com.jarir.reader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * One store book: cover (tap for the full cover), title, author, publisher, category, price,
 * description, ratings and sharing, and its actions: download the book (a sample until bought)
 * and then read or listen to it, or buy it.
 */
public class BookDetailFragment extends BookFragment {

    private Button readButton;
    private DotsProgressBar progressBar;
    private BookRatingWidget ratingWidget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ResultBook book = getBook();
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);
        // A book may list no authors. The first author's name is used, or an empty string when
        // there is none.
        final String author = book.authors.length > 0 ? book.authors[0].name : "";
        // A NaN rating counts as 0, the same rule the Book constructor applies.
        final float rating = Float.isNaN(book.rating) ? 0 : book.rating;

        ImageView cover = view.findViewById(R.id.book_cover);
        UrlImageLoader.load(cover, book.coverThumbUrl);
        // The cover's thumbnail URL is passed under "cover" so the store screen can show the full
        // cover.
        cover.setOnClickListener(v -> startActivity(store().putExtra("cover", book.coverThumbUrl)));
        ((TextView) view.findViewById(R.id.book_title)).setText(book.title);
        // With no author, the link carries author id 0 and an empty title.
        setLink(view, R.id.book_author, author, store().putExtra("author_id", book.authors.length > 0 ? book.authors[0].authorId : 0).putExtra("author_title", author));
        setLink(view, R.id.book_publisher, book.publisher, store().putExtra("publisher_id", book.publisherId).putExtra("publisher_title", book.publisher));
        setLink(view, R.id.book_category, book.category, store().putExtra("category_id", book.categoryId).putExtra("category_title", book.category));
        UiUtils.setBalance(view.findViewById(R.id.book_price), book.price, getActivity(), true);
        ((ExpandableTextView) view.findViewById(R.id.book_description)).setText(book.description);

        ShareWidget shareWidget = view.findViewById(R.id.share_widget);
        shareWidget.setShareSubject(book.title);
        shareWidget.setShareText(book.title + " - " + author);
        shareWidget.setShareUrl("http://books.example/book/" + book.bookId + "/" + book.title);

        View buyButton = view.findViewById(R.id.buy_button);
        // Shown only for books with a price above 0, so a free book has only the read/download
        // action.
        buyButton.setVisibility(book.price > 0 ? View.VISIBLE : View.GONE);
        // Everything the buy screen needs travels as extras. The size goes as formatted text, and
        // the rating is widened to double.
        buyButton.setOnClickListener(v -> startActivity(store()
                .putExtra("buy_book", "EXTRA_BUY_BOOK")
                .putExtra("extra_buy_book_id", book.bookId)
                .putExtra("extra_buy_book_price", book.price)
                .putExtra("extra_buy_book_price_usd", book.priceUsd)
                .putExtra("extra_buy_book_reatail_price", book.retailPrice)
                .putExtra("extra_buy_book_reatail_price_usd", book.retailPriceUsd)
                .putExtra("extra_buy_book_title", book.title)
                .putExtra("extra_buy_book_author", author)
                .putExtra("extra_buy_book_category", book.category)
                .putExtra("extra_buy_book_rate", (double) rating)
                .putExtra("extra_buy_book_size", Formatter.formatShortFileSize(getActivity(), book.size))
                .putExtra("extra_buy_book_cover_url", book.coverThumbUrl)));

        readButton = view.findViewById(R.id.read_button);
        readButton.setOnClickListener(v -> readOrDownload());
        progressBar = view.findViewById(R.id.download_progress);

        ratingWidget = view.findViewById(R.id.rating_widget);
        ratingWidget.setBookInfo(book.bookId, book.title, book.subTitle, author, rating, book.coverThumbUrl)
                .setUserId(AppSession.getInstance(getActivity()).getUserId())
                .setFragmentManager(getChildFragmentManager());
        // Called after the widget is configured, since onPostExecute sets its adapter.
        loadRatings();
        return view;
    }

    private Intent store() {
        return new Intent(getActivity(), NativeStoreActivity.class);
    }

    private void setLink(View view, int id, String text, final Intent intent) {
        TextView link = view.findViewById(id);
        link.setText(text);
        link.setOnClickListener(v -> startActivity(intent));
    }

    private void loadRatings() {
        // The application context is captured, so the background call holds no reference to the
        // activity.
        final Context context = getActivity().getApplicationContext();
        final int bookId = getBook().bookId;
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Runs off the main thread, because getRatings performs the network call.
                return ApiClient.getInstance(context).getRatings(bookId);
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // The fragment may have been detached before the reply came. A null response or a
                // nonzero status code leaves the widget without an adapter.
                if (!isAdded() || response == null || response.getStatus().getCode() != 0) return;
                List<ResultRating> ratings = new ArrayList<>();
                for (Result result : response.getResults()) {
                    // Each result of a ratings response must be a ResultRating; any other type
                    // throws ClassCastException here.
                    ratings.add((ResultRating) result);
                }
                ratingWidget.setAdapter(new RatingsAdapter(ratings, AppSession.getInstance(context).getUserId()));
            }
        }.execute();
    }

    /**
     * Read fresh on each call, so a record inserted here or updated by a download is always seen.
     * It returns null when the book has no local record.
     */
    private Book localBook() {
        return Database.getInstance(getActivity()).getBookById(getBook().bookId);
    }

    private void updateActions() {
        Book local = localBook();
        // While the book's download is active, the bar shows and the button is disabled, so it
        // cannot be started twice.
        boolean downloading = DownloadService.isBookActive(getBook().bookId);
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        readButton.setEnabled(!downloading);
        // No record, or a record whose file path is empty or missing on disk, both count as not
        // downloaded.
        if (local == null || !local.isDownloaded()) {
            readButton.setText(R.string.download);
        } else {
            readButton.setText("audio".equals(local.getFormat()) ? R.string.listen : R.string.read);
        }
    }

    /** Opens the downloaded book (reader, or the player panel for an audiobook), or downloads it. */
    private void readOrDownload() {
        Book local = localBook();
        if (local != null && local.isDownloaded()) {
            // The cast requires the host to be NativeStoreActivity, the screen that holds the
            // player panel.
            if ("audio".equals(local.getFormat())) {
                ((NativeStoreActivity) getActivity()).showAudioPlayer(local);
            } else {
                startActivity(new Intent(getActivity(), ReaderActivity.class).putExtra("book", local));
            }
            return;
        }
        // The download stores the file's path in this record.
        if (local == null) {
            // Inserted only when missing, so an existing record keeps its reading position and
            // library flag.
            Database.getInstance(getActivity()).insertBook(new Book(getBook()));
        }
        DownloadService.startDownloadService(getActivity(), new DownloadRequest(getBook()));
        // Refreshed at once, so the button and progress bar match what DownloadService now reports
        // for this book.
        updateActions();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between start and stop, so progress events never touch views of a
        // stopped screen.
        EventBus.getDefault().register(this);
        updateActions();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadProgressEvent event) {
        if (event.bookId == getBook().bookId) {
            progressBar.setVisibility(View.VISIBLE);
            // DotsProgressBar takes a fraction: 45 percent becomes 0.45.
            progressBar.setProgress(event.percent / 100f);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadFinishedEvent event) {
        // Runs for a finished download of any book. updateActions looks only at this book, so
        // other downloads cause no visible change.
        updateActions();
    }
}
