/*
 * Shows a preview of a book's ratings: the average score, a short list supplied by a
 * RatingsAdapter, and controls to add or edit the current user's rating or to open the full list
 * in NativeStoreActivity. Callers chain setBookInfo, setUserId and setFragmentManager, then call
 * setAdapter, whose observer switches between the empty panel and the review panel whenever the
 * data changes. Rating dialogs call back into submitRating and deleteRating. These run the API
 * call on an AsyncTask, then edit the adapter's list so the user's own rating is kept at index 0,
 * and notify any OnRatingChangedListener. The detached flag stops late results from touching views
 * once the widget has left the window.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.ApiClient;
import co.ixtara.app.ApiResponse;
import co.ixtara.app.LoadingIndicator;
import co.ixtara.app.RecyclerTouchListener;
import co.ixtara.app.AppSession;
import co.ixtara.app.server.data.store.ResultRating;
import co.ixtara.app.RatingsAdapter;
import co.ixtara.app.UiUtils;
import co.ixtara.app.RatingDialogFragment;

import com.jarir.reader.R;

import java.text.DecimalFormat;
import java.util.List;

public class BookRatingWidget extends LinearLayout implements RatingDialogFragment.RatingListener, RecyclerTouchListener.ItemTouchCallback
{
	private Context context;
	private RecyclerView ratingsList;
	private View reviewView;
	private View emptyView;
	private TextView ratingText;
	private TextView addRatingView;
	private TextView emptyAddRatingView;
	private TextView showAllView;

	private FragmentManager fragmentManager;

	private RatingsAdapter adapter;

	private int bookId;
	private String bookTitle;
	private String bookSubtitle;
	private String bookAuthor;
	private float bookRating;
	private int userId;
	private String bookCover;

	private OnRatingChangedListener ratingListener;
	/**
	 * Set by the attach and detach callbacks and checked after each background request.
	 */
	private boolean detached;

	public BookRatingWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs);
	}

	public BookRatingWidget(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.rating_widget, this, true);

		showAllView = findViewById(R.id.show_all);
		ratingsList = findViewById(R.id.lvRatings);
		addRatingView = findViewById(R.id.user_add_rating);
		emptyAddRatingView = findViewById(R.id.user_add_rating_2);
		ratingText = findViewById(R.id.rating_tv);
		emptyView = findViewById(R.id.empty_view);
		reviewView = findViewById(R.id.review_view);

		// The click handler reads the book fields when it is clicked, so it sends whatever
		// setBookInfo last stored.
		showAllView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, NativeStoreActivity.class);
				intent.putExtra("EXTRA_RATINGS_BOOK_ID", bookId);
				intent.putExtra("EXTRA_RATINGS_BOOK_TITLE", bookTitle);
				intent.putExtra("EXTRA_RATINGS_BOOK_SUBTITLE", bookSubtitle);
				intent.putExtra("EXTRA_RATINGS_BOOK_COVER", bookCover);
				intent.putExtra("EXTRA_RATINGS_BOOK_AUTHOR", bookAuthor);
				intent.putExtra("EXTRA_RATINGS_BOOK_RATING", bookRating);
				context.startActivity(intent);
			}
		});

		// In the layout editor, setup stops here, before the list setup and the AppSession lookup.
		if (isInEditMode())
			return;

		LinearLayoutManager layoutManager=new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setSmoothScrollbarEnabled(false);
		layoutManager.setReverseLayout(false);
		ratingsList.setLayoutManager(layoutManager);
		ratingsList.setHasFixedSize(true);
		ratingsList.addOnItemTouchListener(new RecyclerTouchListener(context, this));
		ratingsList.clearOnScrollListeners();

		// Guests get no add-rating controls.
		if(AppSession.getInstance(context).isGuest())
		{
			addRatingView.setVisibility(GONE);
			emptyAddRatingView.setVisibility(GONE);
		}
		addRatingView.setOnClickListener(view -> showRatingDialog(RatingDialogFragment.newInstance()));
		emptyAddRatingView.setOnClickListener(view -> showRatingDialog(RatingDialogFragment.newInstance()));
	}

	/**
	 * Runs from setAdapter and from every adapter onChanged call. With no adapter set, only the
	 * empty panel is shown.
	 */
	private void updateViews()
	{
		if (adapter == null)
		{
			emptyView.setVisibility(VISIBLE);
			reviewView.setVisibility(GONE);
			return;
		}

		if (adapter.getItems().size() > 0)
			showReviewState();
		else
			showEmptyState();

		// Repeats the guest check because showReviewState may have made the add button visible
		// again.
		if(AppSession.getInstance(context).isGuest())
		{
			addRatingView.setVisibility(GONE);
		}

		// The show-all link is hidden only when the adapter's item count equals the size of its
		// item list.
		showAllView.setVisibility(adapter.getItems().size() == adapter.getItemCount() ? GONE : VISIBLE);

		// Prints at most one decimal place, so 4.0 shows as "4" and 3.66 as "3.7".
		ratingText.setText(new DecimalFormat("#.#").format(bookRating));
	}

	/**
	 * The observer only overrides onChanged, so only notifyDataSetChanged refreshes the panels.
	 * The range-based notify calls do not.
	 */
	public void setAdapter(RatingsAdapter adapter)
	{
		this.adapter = adapter;
		this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				super.onChanged();
				updateViews();
			}
		});
		this.adapter.setPreviewMode(true);
		ratingsList.setAdapter(adapter);
		updateViews();
	}

	/**
	 * Call this before setAdapter, because updateViews shows bookRating as soon as the adapter is
	 * set.
	 */
	public BookRatingWidget setBookInfo(int bookId, String bookTitle, String bookSubtitle, String bookAuthor, float bookRating, String bookCover)
	{
		this.bookId = bookId;
		this.bookTitle = bookTitle;
		this.bookSubtitle = bookSubtitle;
		this.bookAuthor = bookAuthor;
		this.bookRating = bookRating;
		this.bookCover = bookCover;
		return this;
	}

	/**
	 * Used to recognise the user's own rating in the first row. It stays 0 if this is never
	 * called.
	 */
	public BookRatingWidget setUserId(int userId)
	{
		this.userId = userId;
		return this;
	}

	/**
	 * Must be set before any rating dialog is shown, because showRatingDialog passes it to show().
	 */
	public BookRatingWidget setFragmentManager(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
		return this;
	}

	private void showReviewState()
	{
		emptyView.setVisibility(GONE);
		reviewView.setVisibility(VISIBLE);
		// The user's own rating, if there is one, is expected in the first row. The add button is
		// hidden when that row belongs to userId.
		ResultRating myRating = adapter.getItems().get(0);
		addRatingView.setVisibility(myRating.userId != userId ? VISIBLE : GONE);
	}

	private void showEmptyState()
	{
		emptyView.setVisibility(VISIBLE);
		reviewView.setVisibility(GONE);
	}

	/**
	 * Cancelling the dialog leaves the widget unchanged.
	 */
	@Override
	public void onCancel()
	{

	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		detached = false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		detached = true;
	}

	@Override
	public void submitRating(final int rating, final String comment)
	{
		LoadingIndicator.show(context);
		new AsyncTask<Void, Void, ApiResponse>()
		{
			@Override
			protected ApiResponse doInBackground(Void... params)
			{
				ApiClient client = ApiClient.getInstance(context);
				return client.rateBook(bookId, rating, comment);
			}

			@Override
			protected void onPostExecute(ApiResponse response)
			{
				LoadingIndicator.hide();
				// The loading indicator is hidden first, so it never stays on screen after the
				// widget is detached.
				if(detached)
					return;

				// A non-null response with status code 0 counts as success. Anything else shows
				// the error toast and leaves the list as it was.
				if(response != null && response.getStatus().getCode() == 0)
				{
					List<ResultRating> items = adapter.getItems();
					// Removes any earlier rating by this user, so the list never holds two of
					// them, then inserts the new one at index 0.
					if (items.size() > 0 && items.get(0).userId == userId)
						items.remove(0);
					items.add(0, new ResultRating(bookId, userId, rating, comment, null, AppSession.getInstance(context).getDisplayName(context)));
					// notifyDataSetChanged triggers the observer's updateViews, which hides the
					// add button now that the first row is the user's.
					adapter.notifyDataSetChanged();
					if (ratingListener != null)
						ratingListener.onRatingChanged();
				}
				else
				{
					UiUtils.showToast(context, context.getString(R.string.error));
				}
			}
		}.execute();
	}

	@Override
	public void onRatingItemTouch(View childView, int position, MotionEvent e)
	{
		// Only the first row can hold the user's own rating, so touches on any other row, or on
		// another user's first row, are ignored.
		if (position != 0)
			return;
		ResultRating currentRating = adapter.getItems().get(0);
		if (currentRating.userId != userId)
			return;
		// Opens the dialog prefilled with the existing rating.
		showRatingDialog(RatingDialogFragment.editInstance(currentRating));
	}

	/**
	 * Registers this widget as the listener, so the dialog's submit, delete and cancel actions
	 * come back to the methods here.
	 */
	private void showRatingDialog(RatingDialogFragment dialog)
	{
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		dialog.setListener(this);
		dialog.setBookTitle(bookTitle);
		dialog.show(fragmentManager, "rating-dialog");
	}

	@Override
	public void deleteRating()
	{
		LoadingIndicator.show(context);
		new AsyncTask<Void, Void, ApiResponse>()
		{
			@Override
			protected ApiResponse doInBackground(Void... params)
			{
				ApiClient client = ApiClient.getInstance(context);
				return client.deleteRating(bookId);
			}

			@Override
			protected void onPostExecute(ApiResponse response)
			{
				LoadingIndicator.hide();
				if(detached)
					return;

				if(response != null && response.getStatus().getCode() == 0)
				{
					List<ResultRating> items = adapter.getItems();
					// Removes the user's rating only if it is in the first row. The list is
					// refreshed either way, and the observer may switch to the empty panel.
					if (items.size() > 0 && items.get(0).userId == userId)
						items.remove(0);
					adapter.notifyDataSetChanged();
					if (ratingListener != null)
						ratingListener.onRatingChanged();
				}
				else
				{
					UiUtils.showToast(context, context.getString(R.string.error));
				}
			}
		}.execute();

	}

	/**
	 * Lets the host react, for example by reloading the book, after a rating is saved or deleted
	 * successfully.
	 */
	public interface OnRatingChangedListener
	{
		void onRatingChanged();
	}
}
