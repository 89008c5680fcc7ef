/*
 * Shows either one book's purchase card or the list of top-off packages, depending on whether
 * arguments were set, and sends every pay action through checkout. setBookPurchase must run before
 * the view is created, because onCreateView reads only the arguments Bundle; without it the
 * top-off section is shown. checkout fetches a single-login token in the background, then starts
 * NativeStoreActivity with that token and the book id, which is null for a package.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultSingleLoginToken;
import co.ixtara.app.server.data.store.ResultTopOffPackage;
import co.ixtara.app.widgets.PackageView;

import com.jarir.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Paying by card: for one book (setBookPurchase), or, without a book, for one of the top-off
 * packages. Either way the payment is made on the store's checkout page.
 */
public class BuyBookFragment extends Fragment {

    /**
     * Replaces any earlier arguments with this book's details, so they come back if the framework
     * recreates the fragment. The USD prices are stored, but onCreateView here shows only price
     * and retail_price.
     */
    public void setBookPurchase(int id, float price, float priceUsd, float retailPrice, float retailPriceUsd,
                                String title, String author, String category, double rate, String size, String coverUrl) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putFloat("price", price);
        args.putFloat("price_usd", priceUsd);
        args.putFloat("retail_price", retailPrice);
        args.putFloat("retail_price_usd", retailPriceUsd);
        args.putString("title", title);
        args.putString("author", author);
        args.putString("category", category);
        args.putDouble("rate", rate);
        args.putString("size", size);
        args.putString("cover", coverUrl);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_book, container, false);
        final Bundle args = getArguments();
        // No arguments means no book, so the book card is hidden and the packages list is filled
        // instead.
        if (args == null) {
            view.findViewById(R.id.book_purchase).setVisibility(View.GONE);
            loadPackages((LinearLayout) view.findViewById(R.id.packages));
            return view;
        }
        // In book mode the top-off section is hidden and only the book card is filled.
        view.findViewById(R.id.topoff_section).setVisibility(View.GONE);
        UrlImageLoader.load(view.findViewById(R.id.book_cover), args.getString("cover"));
        ((TextView) view.findViewById(R.id.book_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.book_author)).setText(args.getString("author"));
        ((TextView) view.findViewById(R.id.book_category)).setText(args.getString("category"));
        ((TextView) view.findViewById(R.id.book_size)).setText(args.getString("size"));
        ((RatingBar) view.findViewById(R.id.rating_bar)).setRating((float) args.getDouble("rate"));
        UiUtils.setBalance((TextView) view.findViewById(R.id.book_price), args.getFloat("price"), getActivity(), true);
        TextView retailPrice = view.findViewById(R.id.book_retail_price);
        UiUtils.setBalance(retailPrice, args.getFloat("retail_price"), getActivity(), true);
        // The strike-through marks the retail price as the old price. It is shown only when
        // strictly above the price: retail 12.0 over price 9.5 shows, and equal prices hide it.
        retailPrice.setPaintFlags(retailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        retailPrice.setVisibility(args.getFloat("retail_price") > args.getFloat("price") ? View.VISIBLE : View.GONE);
        // The id is turned into a string because checkout passes it on as the EXTRA_ID string
        // extra.
        view.findViewById(R.id.pay_button).setOnClickListener(v -> checkout(String.valueOf(args.getInt("id"))));
        return view;
    }

    private void loadPackages(final LinearLayout packages) {
        // Fetches the packages through StoreRequest with no refresh layout. The callback casts
        // each result to ResultTopOffPackage, so a result of any other type would throw
        // ClassCastException.
        StoreRequest.load(this, null, ApiClient::getTopOffPackages, results -> {
            List<ResultTopOffPackage> list = new ArrayList<>();
            for (Result result : results) {
                list.add((ResultTopOffPackage) result);
            }
            // Smallest amount first.
            Collections.sort(list);
            for (ResultTopOffPackage item : list) {
                PackageView packageView = new PackageView(getActivity(), null);
                packageView.setValues(item);
                // Every package opens the same checkout with a null book id; the chosen package is
                // not passed to checkout.
                packageView.setOnClickListener(v -> checkout(null));
                packages.addView(packageView);
            }
        });
    }

    /** Opens the checkout page with a fresh single-login token. */
    private void checkout(final String bookId) {
        // The application context is taken while the fragment is attached, and the task uses it
        // for the API call, the toast and the intent.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Runs on a background thread, because the network call must not run on the main
                // thread.
                return ApiClient.getInstance(context).getSingleLoginToken();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // The fragment may have been detached while the request ran. getString and
                // startActivity would then throw, so the result is dropped.
                if (!isAdded()) return;
                // A missing response, a non-zero status code or an empty result list all count as
                // failure and show the generic error toast.
                if (response == null || response.getStatus().getCode() != 0 || response.getResults().isEmpty()) {
                    UiUtils.showToast(context, getString(R.string.error));
                    return;
                }
                // The first result is taken as the token. EXTRA_ID carries the book id string, or
                // null for a package purchase.
                startActivity(new Intent(context, NativeStoreActivity.class)
                        .putExtra("extra_checkout_token", ((ResultSingleLoginToken) response.getResults().get(0)).token)
                        .putExtra("EXTRA_ID", bookId));
            }
        }.execute();
    }
}
