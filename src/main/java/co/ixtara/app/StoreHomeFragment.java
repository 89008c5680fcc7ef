/*
 * The page loads when its view is created and again on every pull to refresh. Both go through
 * StoreRequest, which runs the call off the main thread and hands back records only while the
 * fragment is added. Each answer wipes the sections container and rebuilds it, adding one group of
 * views per CMS record. openBanner turns a banner's type and source data into extras for
 * NativeStoreActivity.
 */
package co.ixtara.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultCMS;
import co.ixtara.app.server.data.store.ResultCMSAuthor;
import co.ixtara.app.server.data.store.ResultCMSBook;
import co.ixtara.app.server.data.store.ResultCollection;
import co.ixtara.app.server.data.store.ResultStoreBanner;

import com.fortysevendeg.swipelistview.CustomSwipeRefreshLayout;
import com.jarir.reader.R;

import java.util.Arrays;
import java.util.Collections;

/**
 * The store's home: the CMS sections in the server's order (banners, books, collections,
 * authors). A tap opens the book, collection, author or banner target in the store.
 */
public class StoreHomeFragment extends Fragment {

    private CustomSwipeRefreshLayout refreshLayout;
    private LinearLayout sections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_home, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        sections = view.findViewById(R.id.sections);
        // A swipe runs the same load as the first display; StoreRequest turns the spinner on and
        // off.
        refreshLayout.setOnRefreshListener(this::loadHome);
        loadHome();
        return view;
    }

    private void loadHome() {
        StoreRequest.load(this, refreshLayout, ApiClient::getCms, results -> {
            // Clearing first makes a refresh replace the sections instead of appending a second
            // copy.
            sections.removeAllViews();
            for (Result result : results) {
                // Every record in the home answer is cast to ResultCMS, so any other record type
                // throws ClassCastException.
                addSection((ResultCMS) result);
            }
        });
    }

    private void addSection(ResultCMS cms) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Banner sections are recognised by their type string, and every banner in them becomes
        // its own image view. Other sections go by the runtime class of cms.result, and a record
        // that fits no branch adds nothing.
        if ("banners".equals(cms.type)) {
            for (Result result : cms.results) {
                final ResultStoreBanner banner = (ResultStoreBanner) result;
                ImageView bannerView = (ImageView) inflater.inflate(R.layout.store_banner, sections, false);
                bannerView.setContentDescription(banner.title);
                UrlImageLoader.load(bannerView, banner.imageUrl);
                bannerView.setOnClickListener(v -> openBanner(banner));
                sections.addView(bannerView);
            }
        } else if (cms.result instanceof ResultCMSBook) {
            ResultCMSBook book = (ResultCMSBook) cms.result;
            addHeader(book.header, null);
            // A single featured book is shown as a one-item horizontal row under its header, which
            // cannot be tapped.
            addBooks(new BookListFragment.BooksAdapter(Collections.singletonList(book.book), true));
        } else if (cms.result instanceof ResultCollection) {
            final ResultCollection collection = (ResultCollection) cms.result;
            // Only the collection header is tappable. It opens the collection with its id, its
            // title and the collection object itself.
            addHeader(collection.collectionName, new Intent(getActivity(), NativeStoreActivity.class)
                    .putExtra("collection_id", collection.collectionId)
                    .putExtra("collection_title", collection.collectionName)
                    .putExtra("extra_collection", (Parcelable) collection));
            addBooks(new BookListFragment.BooksAdapter(Arrays.asList(collection.books), true));
        } else if (cms.result instanceof ResultCMSAuthor) {
            ResultCMSAuthor author = (ResultCMSAuthor) cms.result;
            // An author section gets two headers and no book row: the section title, which cannot
            // be tapped, and the author's name, which opens the author's page.
            addHeader(author.header, null);
            addHeader(author.author.name, new Intent(getActivity(), NativeStoreActivity.class)
                    .putExtra("author_id", author.author.authorId)
                    .putExtra("author_title", author.author.name));
        }
    }

    /** A section title; with an intent, a tap on it opens that screen. */
    private void addHeader(String title, final Intent intent) {
        TextView header = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.store_section_header, sections, false);
        header.setText(title);
        if (intent != null) {
            header.setOnClickListener(v -> startActivity(intent));
        }
        sections.addView(header);
    }

    private void addBooks(RecyclerView.Adapter<?> adapter) {
        // The row is inflated against sections so it gets that container's layout params. It is
        // not attached here because addView attaches it below.
        RecyclerView row = (RecyclerView) LayoutInflater.from(getActivity()).inflate(R.layout.store_book_row, sections, false);
        row.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        row.setAdapter(adapter);
        sections.addView(row);
    }

    /** A banner opens what its type names, with its source data as the id or text. */
    private void openBanner(ResultStoreBanner banner) {
        Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
        try {
            // For example, type "author" with source data "42" puts author_id 42 and author_title
            // set to the banner title.
            switch (banner.type) {
                case "book":
                    intent.putExtra("book_id", Integer.parseInt(banner.sourceData));
                    break;
                case "category":
                case "author":
                case "publisher":
                case "collection":
                    intent.putExtra(banner.type + "_id", Integer.parseInt(banner.sourceData));
                    intent.putExtra(banner.type + "_title", banner.title);
                    break;
                case "tag":
                case "query":
                    // Tag and query banners pass their source text as it is, under the keys "tag"
                    // and "query".
                    intent.putExtra(banner.type, banner.sourceData);
                    break;
                default:
                    // A banner of an unknown type opens nothing.
                    return;
            }
        } catch (NumberFormatException e) {
            // Source data that is not a whole number makes the tap do nothing instead of crashing.
            return;
        }
        startActivity(intent);
    }
}
