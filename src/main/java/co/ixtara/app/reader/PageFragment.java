/*
 * Renders one page of a book inside a reader pager and handles everything the reader does with
 * that page: text layout, highlights and notes, word selection with a magnifier, links, images,
 * and a buy-or-subscribe panel shown in place of the text. Page data arrives through bindPageData
 * or, after re-creation, from the saved state bundle; setupLayout then lays the text out through a
 * PageLayout mapper, applies highlight, pending-note and image spans, and sets the spanned text on
 * the view. Touches flow through ReaderGestureListener into the selection, menu and tap handlers,
 * and changes to stored marks end in saveHighlights, which rebuilds the list from NoteSpans and
 * reports it to the PageCallbacks. The purchase path chains server calls, account syncs,
 * activities started for a result and Play Billing subscriptions, and EventBus events switch back
 * to the text once the book is owned.
 */
package co.ixtara.app.reader;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jarir.reader.R;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.WebDictionaryActivity;
import co.ixtara.app.ArabicPageLayouter;
import co.ixtara.app.PageLayout;
import co.ixtara.app.ApiResponse;
import co.ixtara.app.SlideAnimation;
import co.ixtara.app.LoadingIndicator;
import co.ixtara.app.SyncManager;
import co.ixtara.app.PageLayouter;
import co.ixtara.app.ApiClient;
import co.ixtara.app.GestureListener;
import co.ixtara.app.AppSession;
import co.ixtara.app.ReaderMetrics;
import co.ixtara.app.PageCallbacks;
import co.ixtara.app.ProfileManager;
import co.ixtara.app.BookImageLoader;
import co.ixtara.app.AccountManager;
import co.ixtara.app.CreditPurchaseDialog;
import co.ixtara.app.BundleBannerFactory;
import co.ixtara.app.AddNoteDialog;
import co.ixtara.app.DictionaryInstaller;
import co.ixtara.app.MutableBackgroundColorSpan;
import co.ixtara.app.WordNormalizer;
import co.ixtara.app.StoreConfig;
import androidx.appcompat.app.AlertDialog;
import co.ixtara.app.Book;
import co.ixtara.app.MarkRecord;
import org.greenrobot.eventbus.EventBus;
import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBuyIntent;
import co.ixtara.app.server.data.store.ResultSingleLoginToken;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.BalanceChangedEvent;
import co.ixtara.app.AccountSync;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import co.ixtara.app.BookPurchasedEvent;
import co.ixtara.app.FontFamily;
import co.ixtara.app.BookLibrary;
import co.ixtara.app.PaymentDialog;
import co.ixtara.app.FontManager;
import co.ixtara.app.ReaderTheme;
import co.ixtara.app.UiUtils;
import co.ixtara.app.ReaderTextSize;
import org.greenrobot.eventbus.Subscribe;
import co.ixtara.app.ReadingProgressStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own PaymentDialog listener and its own Play Billing purchase and connection
 * listener, so dialog results and billing callbacks arrive directly in the methods near the end of
 * the class.
 */
public class PageFragment extends Fragment implements PaymentDialog.Listener, PurchasesUpdatedListener, BillingClientStateListener {
    public static final String logTag = PageFragment.class.getSimpleName();

    /**
     * Highlight colours indexed by the colour index stored in each MarkRecord and in the user's
     * mark colour preference; the colour buttons write indices 0 to 3, matching the four entries.
     */
    public static final int[] highlightColors = {-2130841520, -2141520561, -2130725275, -2142270467};
    /**
     * Frame image drawn over the magnified snapshot; it is static, so it is decoded once on the
     * first long press and then reused by every page fragment.
     */
    public static Bitmap magnifierBitmap;
    /**
     * Fill paint in the page background colour, set from the colour scheme in bindPageData or on
     * restore; drawMagnifier uses it to blank the area behind the lens before drawing the
     * snapshot.
     */
    public final Paint paint = new Paint();
    public FrameLayout rootView;
    public FrameLayout contextMenu;
    public FrameLayout readerTextContainer;
    public LinearLayout contextMenuFront;
    public LinearLayout contextMenuBack;
    public RelativeLayout noteHolder;
    public TextView progressTextView;
    public TextView timeTextView;
    public ReaderTextView textView;
    public TextView secondaryTextView;
    public View pointerFront;
    public View pointerBack;
    public TextView wordMeaningView;
    public ProgressBar progressBar;
    public View monthlyBundleView;
    public View annualBundleView;
    public TextView annualTitleView;
    public TextView monthlyTitleView;
    public TextView monthlyPromotionView;
    public TextView annualPromotionView;

    /**
     * Raw page text before layout. Null means page data has not arrived yet, which makes
     * setupLayout keep retrying; an empty string means the buy panel is shown instead of text.
     */
    public CharSequence mainText;
    /**
     * Book offset of this page's first character. MarkRecord positions are book offsets, so every
     * conversion subtracts or adds this value around the PageLayout index mapping.
     */
    public int offset;
    /**
     * Pager position of this page; toggleBookmark compares against it so only the page at the
     * requested position changes its bookmark.
     */
    public int position;
    /**
     * Book offset of a note to flash on this page, -1 for none. It is read only while setupLayout
     * builds the text, so it has an effect only if set before that.
     */
    public int pendingNoteStart = -1;
    public boolean isLastPage;
    public String progressText;
    public CharSequence timeText;
    public FontFamily fontStyle;
    public ReaderTextSize textSize;
    public ReaderMetrics readerMetrics;
    public ReaderTheme colorScheme;
    public PageCallbacks readerCallbacks;
    public int mainTextWidth;
    public boolean isArabic;

    public int bookId;

    public String bookTitle;

    public int pageId;

    public String textSource;

    /**
     * True from a long press until its drag release; the magnifier overlay draws only while it is
     * set.
     */
    public boolean isMagnifying;
    public Bitmap magnifierSnapshot;
    public int touchX;
    public int touchY;

    /**
     * Current selection in laid-out text indices. The anchor pair below holds the word first
     * picked by the long press, and dragging widens the selection from the anchor toward the word
     * under the finger.
     */
    public int selectionStart;
    public int selectionEnd;
    public int anchorStart;
    public int anchorEnd;

    /**
     * Stored marks for this page: highlights, notes and at most one bookmark as kept by
     * saveHighlights. saveHighlights clears and refills this same list instead of assigning a new
     * one.
     */
    public List<MarkRecord> highlights;

    public boolean showBorder;

    public View magnifierView;

    /**
     * Maps between page-relative source indices and indices in the laid-out text, and holds the
     * per-line word end positions that word selection walks.
     */
    public PageLayout pageMapper;
    public ReaderAdapter.SwipeEnabledListener pageListener;
    public ProfileManager preferences;

    /**
     * Set by showBuyPrompt so setupLayout shows the purchase panel instead of laying out text;
     * resumeReadingView clears it.
     */
    public boolean showingBuyPrompt;

    public Book pageInfo;

    /**
     * Balance cached by refreshBalance; fetchBalanceAndBuy reads its SAR amount, so refreshBalance
     * has to run before a credit purchase starts.
     */
    public ResultBalance balance;
    public View subscriptionView;
    public TextView bookTitleView;
    public TextView bookPriceView;
    public TextView readBookTitleView;
    public View buyButton;

    /**
     * Kept so a long press can end the pending-note flash at once instead of waiting for it to
     * finish.
     */
    public ObjectAnimator highlightAnimator;
    public View bundleView;
    public BillingClient billingClient;
    /**
     * Play product ids and plans filled in the same order, so one index addresses the same plan in
     * both lists; the subscription panel treats plan 0 as monthly and plan 1 as annual.
     */
    public ArrayList<String> skuIds;
    public ArrayList<ResultSubscriptionPlan> planList;
    /**
     * Subscription product the user last tapped; kept so the purchase can go on after the login
     * activity returns with request code 41.
     */
    public SkuDetails selectedSku;
    public ArrayList<ResultSubscriptionPlan> subscriptionPlans;

    // Highlight colour for a stored colour index, the first colour for an unknown index
    public static int colorForIndex(int index) {
        // An index outside 0 to 3, such as -1 or 7, falls back to the first colour, so a bad
        // stored index still draws a visible highlight.
        if (index >= 0 && index < highlightColors.length) {
            return highlightColors[index];
        }
        return highlightColors[0];
    }

    /**
     * Height left for text once header, footer and top padding are taken off; for example 1920
     * minus 120, 80 and 40 leaves 1680.
     */
    public static int availableTextHeight(int height, ReaderMetrics metrics) {
        return height - (metrics.getHeaderHeight() + metrics.getFooterHeight() + metrics.getTopPadding());
    }

    /**
     * Width left for text once left and right padding are taken off; for example 1080 minus 48 and
     * 48 leaves 984.
     */
    public static int availableTextWidth(int width, ReaderMetrics metrics) {
        return width - (metrics.getLeftPadding() + metrics.getRightPadding());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores only while mainText is still null, meaning the system re-created this fragment
        // without a new bindPageData call; fields that were already bound are kept. The keys match
        // onSaveInstanceState one for one.
        if (savedInstanceState != null && mainText == null) {
            mainText = savedInstanceState.getCharSequence("extra_main_text");
            offset = savedInstanceState.getInt("extra_offset");
            position = savedInstanceState.getInt("extra_position");
            isLastPage = savedInstanceState.getBoolean("extra_last_page");
            progressText = savedInstanceState.getString("extra_progress_text");
            timeText = savedInstanceState.getCharSequence("extra_time_text");
            // Only the font's name goes into the bundle, so the font family is looked up again
            // through FontManager.
            fontStyle = FontManager.getInstance(getActivity()).getFont(savedInstanceState.getString("extra_font_name"));
            textSize = (ReaderTextSize) savedInstanceState.getSerializable("extra_text_size");
            colorScheme = (ReaderTheme) savedInstanceState.getSerializable("extra_reader_colors");
            // Reader metrics are not saved but rebuilt from the current display, which also picks
            // up a changed screen size.
            readerMetrics = ReaderMetrics.create(getResources().getDisplayMetrics());
            textSource = savedInstanceState.getString("extra_text_source");
            mainTextWidth = savedInstanceState.getInt("extra_main_text_width");
            isArabic = savedInstanceState.getBoolean("extra_is_arabic");
            bookId = savedInstanceState.getInt("extra_book_id");
            bookTitle = savedInstanceState.getString("extra_book_title");
            showBorder = savedInstanceState.getBoolean("extra_show_boarder");

            // Falls back to the light theme so the paint and text colour calls never see a null
            // scheme.
            if (colorScheme == null) {
                colorScheme = ReaderTheme.LIGHT;
            }

            paint.setColor(colorScheme.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);

            // Marks were saved as an array; they are copied into a LinkedList so toggleBookmark
            // can remove entries through its list iterator and saveHighlights can clear and refill
            // the list.
            Object highlightsArray = savedInstanceState.getSerializable("extra_highlights_array");
            highlights = new LinkedList<>();
            if (highlightsArray != null) {
                for (Object highlight : (Object[]) highlightsArray) {
                    highlights.add((MarkRecord) highlight);
                }
            }
        }

        rootView = (FrameLayout) inflater.inflate(R.layout.reader_page, container, false);
        if (rootView == null) {
            return null;
        }
        // Layout runs only on the first view creation; later calls keep the existing text view and
        // its spans.
        if (textView == null) {
            setupLayout();
        }

        preferences = ProfileManager.getInstance(getActivity());

        // A pending unlock recorded for this book means it was bought while this page was not
        // showing, so the page switches straight back to the reading view instead of the purchase
        // panel.
        if (ReadingProgressStore.getInstance(getContext()).hasPendingUnlock(pageId)) {
            resumeReadingView();
        }
        return rootView;
    }

    public final void initBillingClient() {
        // With no plans there are no product ids to query, so no billing connection is opened.
        if (subscriptionPlans == null || subscriptionPlans.isEmpty()) {
            return;
        }

        skuIds = new ArrayList<>(subscriptionPlans.size());
        planList = new ArrayList<>(subscriptionPlans.size());
        for (ResultSubscriptionPlan plan : subscriptionPlans) {
            skuIds.add(plan.getBundleId());
            planList.add(plan);
        }
        // Connecting is asynchronous; onBillingSetupFinished runs when it completes and only then
        // queries the subscription details for skuIds.
        billingClient = BillingClient.newBuilder(getContext())
                .setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);

    }

    /**
     * Stores everything the page needs before its view exists, and setupLayout reads these fields
     * later. File path, language, title, book id and page id all come from pageInfo, so pageInfo
     * must not be null.
     */
    public void bindPageData(CharSequence mainText, String progressText,
                             CharSequence timeText, List<MarkRecord> highlights, int textWidth, int offset, int position,
                             boolean isLastPage, FontFamily fontStyle, ReaderTextSize textSize, ReaderTheme colorScheme,
                             ReaderMetrics readerMetrics, boolean showBorder, Book pageInfo) {

        this.mainText = mainText;
        this.offset = offset;
        this.position = position;
        this.isLastPage = isLastPage;
        this.progressText = progressText;
        this.timeText = timeText;
        this.fontStyle = fontStyle;
        this.textSize = textSize;
        this.colorScheme = colorScheme;
        this.readerMetrics = readerMetrics;
        this.textSource = pageInfo.getFilePath();
        this.mainTextWidth = textWidth;
        this.isArabic = pageInfo.isArabic();
        this.highlights = highlights;
        this.bookTitle = pageInfo.getTitle();
        this.showBorder = showBorder;

        // The paint colour is taken from the scheme here so the magnifier background matches the
        // page even before setupLayout runs.
        paint.setColor(colorScheme.getBackgroundColor());
        paint.setStyle(Paint.Style.FILL);
        bookId = pageInfo.getFileId();
        pageId = pageInfo.getId();

        pageInfo.getAuthor();
        this.pageInfo = pageInfo;

    }

    /**
     * Turns this page into the purchase panel; the empty mainText ends setupLayout's null retry,
     * and setupLayout shows the panel before its empty-text check would stop it.
     */
    public void showBuyPrompt(String bookTitle) {
        showingBuyPrompt = true;
        this.bookTitle = bookTitle;
        mainText = "";
    }

    public final void setupLayout() {
        // Waits for both the page text and the activity by re-posting itself every 200 ms on the
        // root view until both exist; rootView must already be inflated when this is called.
        if (mainText == null || getActivity() == null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupLayout();
                }
            }, 200);
        } else {

            contextMenu = rootView.findViewById(R.id.page_context_menu);
            readerTextContainer = rootView.findViewById(R.id.reader_text);
            contextMenuFront = rootView.findViewById(R.id.page_context_menu_front);
            contextMenuBack = rootView.findViewById(R.id.page_context_menu_back);
            wordMeaningView = rootView.findViewById(R.id.word_meaning_tv);
            pointerFront = rootView.findViewById(R.id.page_context_menu_pointerFront);
            pointerBack = rootView.findViewById(R.id.page_context_menu_pointerBack);

            noteHolder = rootView.findViewById(R.id.page_noteHolderRelativeLayout);
            progressTextView = rootView.findViewById(R.id.page_progressTextView);
            timeTextView = rootView.findViewById(R.id.page_timeTextView);
            textView = rootView.findViewById(R.id.page_mainTextView);

            subscriptionView = rootView.findViewById(R.id.fragment_subscription);
            bookTitleView = (TextView) rootView.findViewById(R.id.book_title);
            bookPriceView = (TextView) rootView.findViewById(R.id.book_price);
            readBookTitleView = (TextView) rootView.findViewById(R.id.read_book_title);

            progressBar = (ProgressBar) rootView.findViewById(R.id.buy_book_progress_bar);

            monthlyBundleView = rootView.findViewById(R.id.monthly_bundle_view);
            annualBundleView = rootView.findViewById(R.id.annual_bundle_view);
            annualTitleView = (TextView) rootView.findViewById(R.id.annual_title);
            monthlyTitleView = (TextView) rootView.findViewById(R.id.monthly_title);
            monthlyPromotionView = (TextView) rootView.findViewById(R.id.monthly_promotion_text);
            annualPromotionView = (TextView) rootView.findViewById(R.id.annual_promotion_text);

            // Hidden by default; only showBuyBookView makes the purchase panel visible.
            subscriptionView.setVisibility(View.GONE);

            if (showingBuyPrompt) {
                showBuyBookView();
                return;
            }
            // An empty page has nothing to lay out, so no typeface, magnifier or gesture listener
            // is set up for it.
            if (mainText.equals("")) {
                return;
            }

            if (textView == null) {
                return;
            }
            if (fontStyle == null) {
                fontStyle = FontFamily.DEFAULT;
            }
            // Arabic and Latin pages use different typefaces from the same family; applyFontStyle
            // repeats this choice when the font changes.
            if (isArabic) {
                textView.setTypeface(fontStyle.getArabicTypeface());
            } else {
                textView.setTypeface(fontStyle.getLatinTypeface());
            }

            textView.setLineSpacing(0, fontStyle.getLineSpacing());
            textView.setTextSize(fontStyle.getTextSize(textSize));
            textView.getPaint().setAntiAlias(true);
            textView.getPaint().setLinearText(true);
            textView.getPaint().setSubpixelText(true);

            textView.setTextColor(colorScheme.getTextColor());
            rootView.setBackgroundResource(colorScheme.getBackgroundResource(showBorder));


            timeTextView.setText(timeText);
            progressTextView.setText(progressText);

            timeTextView.setTextColor(colorScheme.getInfoTextColor());
            progressTextView.setTextColor(colorScheme.getInfoTextColor());

            // Before Ice Cream Sandwich, ellipsizing is turned off for the time label.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                timeTextView.setEllipsize(null);
            }

            // Set note holder position
            if (!isArabic) {
                // Note icons sit on the right for non-Arabic pages; Arabic pages keep the gravity
                // set in the layout file.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) noteHolder.getLayoutParams();
                params.gravity = Gravity.RIGHT;
            }

            // Add magnifier view
            magnifierView = new View(getActivity()) {
                @Override
                public void onDraw(Canvas canvas) {
                    if (isMagnifying) {
                        drawMagnifier(canvas);
                    }
                }
            };
            magnifierView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            rootView.addView(magnifierView);

            // All page gestures go through ReaderGestureListener on the root view, so taps on the
            // margins are handled as well as taps on the text.
            rootView.setOnTouchListener(new ReaderGestureListener(getActivity()));
            setupContextMenuListeners();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isArabic) {
                        // Lays the page text out for the text width, and that width less the
                        // horizontal padding, with the text view's paint; the result gives the
                        // laid-out text, the index mapping both ways and the per-line word ends
                        // used by selection.
                        pageMapper = ArabicPageLayouter.layout(
                                mainText, mainTextWidth,
                                mainTextWidth - readerMetrics.getHorizontalPadding(),
                                textView.getPaint(), !isLastPage);
                    } else {
                        pageMapper = PageLayouter.layout(
                                mainText, mainTextWidth,
                                mainTextWidth - readerMetrics.getHorizontalPadding(),
                                textView.getPaint(), !isLastPage, false);
                    }

                    // Spans added below go onto the mapper's output text, so their positions must
                    // be mapped through pageMapper.toTextIndex instead of being used as book
                    // offsets.
                    final SpannableStringBuilder text = pageMapper.text;

                    // Trim trailing whitespace
                    int endIndex;
                    // Strips trailing whitespace one character at a time, so text ending in
                    // "end.\n \n" becomes "end."; the length check stops the loop on text that is
                    // all whitespace.
                    while ((endIndex = text.length()) != 0 &&
                            Character.isWhitespace(text.charAt(endIndex - 1))) {
                        text.replace(endIndex - 1, endIndex, "");
                    }

                    // Order matters: highlight and pending-note spans are placed first, then the
                    // image spans are rebuilt, and only then is the text handed to the view.
                    if (highlights != null && highlights.size() > 0) {
                        addHighlightSpans(text);
                    }

                    if (pendingNoteStart != -1) {
                        underlinePendingNote(text);
                    }

                    scaleImageSpans(text);

                    // setSpannedText touches views, so it is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setSpannedText(text);
                        }
                    });
                }
            }).run();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void reloadPlans() {

        // Reloads the library's book list in the background while the fragment is attached,
        // returning null once it is detached.
        new AsyncTask<Void, Void, List<Book>>() {
            @Override
            public List<Book> doInBackground(Void... params) {
                if (isAdded() && getActivity() != null) {
                    return BookLibrary.loadBooks(getActivity(), false);
                }
                return null;
            }

            @Override
            public void onPostExecute(List<Book> books) {

            }
        }.execute();
    }


    public final void setSpannedText(SpannableStringBuilder text) {
        // The text must be set first, because drawNoteMarks needs the view's layout for the new
        // text to place the note icons.
        textView.setText(text);
        try {
            if (highlights != null && highlights.size() > 0) {
                drawNoteMarks();
            }

            // Only the first pending-note span is animated, and underlinePendingNote adds at most
            // one. Any exception from drawing marks or starting the animation is swallowed, so the
            // page text still shows.
            MutableBackgroundColorSpan[] animatedList = text.getSpans(0, text.length(), MutableBackgroundColorSpan.class);
            if (animatedList.length != 0) {
                animateNoteHighlight(text, animatedList[0]);
            }
        } catch (Exception ignored) {
        }
    }

    public final void scaleImageSpans(SpannableStringBuilder text) {
        // A page whose trimmed text is one character and which holds exactly one ImageSpan is
        // treated as an image-only page and gets a centred, full-width image.
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        int trimmedLength = text.toString().trim().length();
        boolean inlineImage = trimmedLength == 1 && spans.length == 1;

        if (spans != null) {
            for (ImageSpan span : spans) {
                Drawable drawable = span.getDrawable();

                // Spans without a drawable are dropped, since there is nothing to measure or
                // redraw.
                if (drawable == null) {
                    text.removeSpan(span);
                    continue;
                }
                Rect drawableBounds = drawable.getBounds();
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);

                int imageWidth = drawableBounds.width();
                int imageHeight = drawableBounds.height();

                // A page holding only an image shows it at full text width
                if (inlineImage) {
                    // Sets the width to the text width and keeps the aspect ratio: for a 200 by
                    // 100 image and a 600 px text width, ratioOf gives 0.5 and the image becomes
                    // 600 by 300.
                    imageHeight = (int) (ratioOf(imageWidth, imageHeight) * (imageWidth = mainTextWidth));
                    textView.setGravity(Gravity.CENTER);
                }

                int maxHeight = availableImageHeight();

                // Shrinks an image taller than the limit, keeping its ratio: with height 2000 and
                // a limit of 1000, ratioOf gives 0.5, so an 800 by 2000 image becomes 400 by 1000.
                if (imageHeight > maxHeight) {
                    float ratio = ratioOf(imageHeight, maxHeight);
                    imageHeight = (int) Math.floor(imageHeight * ratio);
                    imageWidth = (int) Math.floor(imageWidth * ratio);
                }

                // The old span is removed even when rendering fails, so an image that cannot be
                // loaded disappears instead of keeping its old size.
                Drawable newDrawable = renderImageDrawable(span.getSource(), imageWidth, imageHeight);
                text.removeSpan(span);

                if (newDrawable != null) {
                    text.setSpan(new ImageSpan(newDrawable, span.getSource()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Screen height less header, footer, top padding and 40 dp; at density 2 on a 1920 px screen
     * with 120, 80 and 40 px margins that gives 1920 - 320 = 1600.
     */
    public final int availableImageHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int margins = readerMetrics.getHeaderHeight() + readerMetrics.getFooterHeight() +
                readerMetrics.getTopPadding() + (int) (displayMetrics.density * 40);
        return displayMetrics.heightPixels - margins;
    }

    /**
     * Returns value divided by base, so ratioOf(200, 100) is 0.5; callers pass the measured size
     * as base and the target size as value to get a scale factor.
     */
    public final float ratioOf(int base, int value) {
        return (float) value / base;
    }

    /**
     * Loads the image from the book file at the target size, scales it exactly, then paints it
     * onto an opaque white bitmap so transparent areas show white on any theme. Each intermediate
     * bitmap is recycled once it has been copied, and null is returned when the activity or image
     * is missing.
     */
    public final Drawable renderImageDrawable(String src, int width, int height) {
        if (getActivity() == null || getActivity().getResources() == null) {
            return null;
        }

        Bitmap original = BookImageLoader.loadBitmap(textSource, src, width, height);
        if (original == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(original, width, height, true);
        if (bitmap != original) {
            original.recycle();
        }


        // Make sure image has solid white background, and is convertible to drawable
        Bitmap whiteDrawableBmp;

        if (bitmap == null) {
            return null;
        }

        // A bitmap with no known config is copied into RGB_565; otherwise the source config is
        // kept.
        if (bitmap.getConfig() == null) {
            whiteDrawableBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } else {
            whiteDrawableBmp = Bitmap.createBitmap(width, height, bitmap.getConfig());
        }
        whiteDrawableBmp.eraseColor(Color.WHITE);
        new Canvas(whiteDrawableBmp).drawBitmap(bitmap, 0, 0, null);
        if (bitmap != whiteDrawableBmp) {
            bitmap.recycle();
        }

        BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), whiteDrawableBmp);
        // Bounds must be set for the ImageSpan to reserve space; they equal the bitmap's own size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    /**
     * Converts each stored mark from book offsets to laid-out indices: with offset 1000 a mark at
     * 1010 to 1020 becomes 10 to 20 before toTextIndex. Marks that map to an empty range or reach
     * the text end get no span.
     */
    public final void addHighlightSpans(SpannableStringBuilder text) {
        for (MarkRecord highlight : highlights) {
            int highlightFrom = highlight.getFrom() - offset;
            int highlightTo = highlight.getTo() - offset;
            int start = pageMapper.toTextIndex(highlightFrom);
            int end = pageMapper.toTextIndex(highlightTo);

            if (end > start && end < text.length()) {
                text.setSpan(new NoteSpan(colorForIndex(highlight.getColorIndex()), highlight), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void setPageListener(ReaderAdapter.SwipeEnabledListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Recycles the previous snapshot, takes a fresh one around the touch point, and draws the lens
     * centred on the finger horizontally and two lens heights above it, kept inside the page
     * width.
     */
    public final void drawMagnifier(Canvas canvas) {
        if (magnifierSnapshot != null) {
            magnifierSnapshot.recycle();
        }

        magnifierSnapshot = captureMagnifierSnapshot(textView,
                (touchX - readerMetrics.getLeftPadding()), touchY - readerMetrics.getTopPadding(),
                readerMetrics.getMagnifierWidth(), readerMetrics.getMagnifierHeight());

        int magnifierX = touchX - readerMetrics.getMagnifierWidth() / 2;
        int magnifierY = touchY - readerMetrics.getMagnifierHeight() * 2;

        // For a 200 px lens at touchX 60 the left edge would be -40, so it moves to 0; at the
        // right edge the lens is pulled back so it ends at the page width.
        if (magnifierX < 0) {
            magnifierX = 0;
        }
        if (readerMetrics.getMagnifierWidth() + magnifierX > rootView.getWidth()) {
            magnifierX = rootView.getWidth() - readerMetrics.getMagnifierWidth();
        }

        int drawX = readerMetrics.getMagnifierInset() + magnifierX;
        int drawY = readerMetrics.getMagnifierInset() + magnifierY;

        // Without a drawing cache only the empty frame is drawn.
        if (magnifierSnapshot == null) {
            canvas.drawBitmap(magnifierBitmap, magnifierX, magnifierY, paint);
            return;
        }

        // The background-coloured rectangle hides the page text behind the lens, the snapshot goes
        // on top of it, and the frame is drawn last.
        canvas.drawRect(drawX, drawY, drawX + magnifierSnapshot.getWidth(), drawY +
                magnifierSnapshot.getHeight(), paint);
        canvas.drawBitmap(magnifierSnapshot, drawX, drawY, paint);
        canvas.drawBitmap(magnifierBitmap, magnifierX, magnifierY, paint);
    }

    /**
     * Crops three quarters of the lens size around the point and scales it by 1.33, so the crop
     * fills about the whole lens: a 200 by 100 lens crops 150 by 75, which scales to about 200 by
     * 100.
     */
    public final Bitmap captureMagnifierSnapshot(View view, int centerX, int centerY, int width, int height) {
        final float scale = 1.33f;
        int cropWidth = (int) (width * 0.75);
        int cropHeight = (int) (height * 0.75);
        int rectX = centerX - (cropWidth / 2);
        int rectY = centerY - (cropHeight / 2);

        // Uses the drawing cache built on long press; it is null when the cache is not enabled.
        Bitmap viewBitmap = view.getDrawingCache();
        if (viewBitmap == null) {
            return null;
        }

        // The crop is first shifted back inside the bottom and right edges and then clamped at
        // zero, so near a corner it sticks to the edge instead of running off the bitmap.
        if (rectY + cropHeight > viewBitmap.getHeight()) {
            rectY -= (rectY + cropHeight) - viewBitmap.getHeight();
        }
        if (rectX + cropWidth > viewBitmap.getWidth()) {
            rectX -= (rectX + cropWidth) - viewBitmap.getWidth();
        }
        if (rectX < 0) {
            rectX = 0;
        }
        if (rectY < 0) {
            rectY = 0;
        }

        Matrix scaleMat = new Matrix();
        scaleMat.postScale(scale, scale);

        return Bitmap.createBitmap(viewBitmap, rectX, rectY, cropWidth, cropHeight, scaleMat, true);
    }

    /**
     * Decides what a tap or drag release hits, in priority order: a saved highlight opens the
     * selection menu, then on a plain tap a link opens, then an open menu closes, and otherwise
     * the tap goes to the reader. isHold is true on drag release, so links and page taps are
     * skipped then.
     */
    public final void handleTouchUp(int touchX, int touchY, boolean isHold) {
        if (textView.getText() == null || !(textView.getText() instanceof Spanned)) {
            readerCallbacks.onPageTap();
            return;
        }

        Spanned spanned = (Spanned) textView.getText();

        // Adjust touchX / touchY
        Layout layout = textView.getLayout();
        if (layout == null) {
            return;
        }
        // Touch coordinates are in root view space while the layout works in text view space, so
        // the paddings are taken off first.
        touchX -= readerMetrics.getLeftPadding();
        touchY -= readerMetrics.getTopPadding();

        // Find if note is underneath touch
        int[] foundNote = findNoteAt(touchX, touchY, spanned, layout);

        // The highlight's range becomes the selection and the menu is anchored at the touched
        // character.
        if (foundNote != null) {
            textView.setHighlightRange(foundNote[0], foundNote[1]);
            showSelectionMenu(foundNote[2], layout);
            readerCallbacks.onTextSelected();
            return;
        }

        if (isHold) {
            return;
        }

        // Find a link under touch
        String link = findLinkAt(touchX, touchY, spanned, layout);
        if (link != null && link.length() != 0) {
            // Web and mail links open in an outside app; any other link goes to the reader along
            // with this page's offset.
            if (link.startsWith("http") || link.startsWith("mailto")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } else {
                readerCallbacks.onLinkClick(link, offset);
            }
            return;
        }


        // If context menu is visible hide it and don't do anything else
        if (contextMenu.getVisibility() == View.VISIBLE) {
            hideContextMenuAndClear();
            return;
        }

        // Otherwise hand the tap on to the reader
        readerCallbacks.onPageTap();
    }

    /**
     * Matches an image by line only: any touch whose y lies between the top and bottom of the
     * image's line counts, whatever its x.
     */
    public boolean handleImageTap(int y, Spanned text, Layout layout) {
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int line = layout.getLineForOffset(spanStart);
            int lineTop = layout.getLineTop(line);
            int lineBottom = layout.getLineBottom(line);

            if (y >= lineTop && y <= lineBottom) {
                readerCallbacks.onImageClick(span.getSource(), textSource);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the span start, span end and touched character offset of a saved highlight under the
     * point, or null; highlights with a null record are skipped.
     */
    public final int[] findNoteAt(int x, int y, Spanned text, Layout layout) {
        int line = layout.getLineForVertical(y);

        for (NoteSpan span : text.getSpans(0, text.length(), NoteSpan.class)) {
            if (span.getNote() == null) {
                continue;
            }

            int fromOffset = text.getSpanStart(span);
            int from = layout.getLineForOffset(fromOffset);
            int toOffset = text.getSpanEnd(span);
            int to = layout.getLineForOffset(toOffset);
            if (line >= from && line <= to) {
                float fromX = layout.getPrimaryHorizontal(fromOffset);
                float toX = layout.getPrimaryHorizontal(toOffset);
                int offset = layout.getOffsetForHorizontal(line, x);

                // A one-line span needs x between its ends; on its first line x must be past its
                // start, on its last line before its end, and on any line in between every x
                // matches. Arabic text runs right to left, so each comparison is mirrored.
                if (from == to) {
                    if (isArabic) {
                        if (x <= fromX && x >= toX) return new int[]{fromOffset, toOffset, offset};
                    } else {
                        if (x >= fromX && x <= toX) return new int[]{fromOffset, toOffset, offset};
                    }
                } else if (line == from) {
                    if (isArabic) {
                        if (x <= fromX) return new int[]{fromOffset, toOffset, offset};
                    } else {
                        if (x >= fromX) return new int[]{fromOffset, toOffset, offset};
                    }
                } else if (line == to) {
                    if (isArabic) {
                        if (x >= toX) return new int[]{fromOffset, toOffset, offset};
                    } else {
                        if (x <= toX) return new int[]{fromOffset, toOffset, offset};
                    }
                } else {
                    return new int[]{fromOffset, toOffset, offset};
                }
            }
        }

        return null;
    }

    /**
     * Widens the touch by the link slop on both sides. For Arabic the start sits at the right, so
     * the comparisons are mirrored.
     */
    public final String findLinkAt(int x, int y, Spanned text, Layout layout) {
        // With a slop of 10, a touch at x 100 covers 90 to 110, so a link ending at 95 still
        // matches.
        int line = layout.getLineForVertical(y);
        int minX = x - readerMetrics.getLinkTouchSlop();
        int maxX = x + readerMetrics.getLinkTouchSlop();

        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL() == null) {
                continue;
            }

            int fromOffset = text.getSpanStart(span);
            int from = layout.getLineForOffset(fromOffset);
            int toOffset = text.getSpanEnd(span);
            int to = layout.getLineForOffset(toOffset);
            if (line >= from && line <= to) {
                float fromX = layout.getPrimaryHorizontal(fromOffset);
                float toX = layout.getPrimaryHorizontal(toOffset);

                if (from == to) {
                    if (isArabic ? minX <= fromX && maxX >= toX : maxX >= fromX && minX <= toX) return span.getURL();
                } else if (line == from) {
                    if (isArabic ? minX <= fromX : maxX >= fromX) return span.getURL();
                } else if (line == to) {
                    if (isArabic ? maxX >= toX : minX <= toX) return span.getURL();
                } else {
                    return span.getURL();
                }
            }
        }

        return null;
    }

    /**
     * Grows the selection to cover both the anchor word and the word under the finger: with anchor
     * 20 to 25, dragging onto 40 to 44 selects 20 to 44, and dragging back onto 5 to 9 selects 5
     * to 25.
     */
    public final void extendSelection(int x, int y) {
        int[] range = findSelectionRange(x, y);

        if (range == null) {
            return;
        }

        selectionStart = anchorStart > range[0] ? range[0] : anchorStart;
        selectionEnd = anchorEnd < range[1] ? range[1] : anchorEnd;

        // Passing null lets markSelectionAsNote take over the record from any MarkSpan already in
        // the selection.
        markSelectionAsNote(null);
    }

    /**
     * Starts a selection at the word under the long press, sets both the selection and the anchor
     * to it, and redraws it as a MarkSpan.
     */
    public final void selectTextAt(int x, int y) {
        int[] range = findSelectionRange(x, y);

        clearSelection();
        if (range == null)
            return;
        if (textView.getText() == null)
            return;

        selectionStart = anchorStart = range[0];
        selectionEnd = anchorEnd = range[1];

        int from = selectionStart;
        int to = selectionEnd;

        if (from >= to) {
            from = selectionEnd;
            to = selectionStart;
        }

        MarkRecord foundNote = null;

        SpannableString spannedText = new SpannableString(textView.getText());

        // Check if there is a note record under touch
        NoteSpan[] spans = spannedText.getSpans(from, to, NoteSpan.class);
        // When the word lies at the edge of exactly one saved highlight, the whole highlight
        // becomes the selection and its NoteSpan is removed, so it is redrawn as a MarkSpan that
        // keeps the record for the later merge.
        if (spans != null) {
            if (spans.length == 1) {
                foundNote = spans[0].getNote();

                int spanStart = spannedText.getSpanStart(spans[0]);
                int spanEnd = spannedText.getSpanEnd(spans[0]);
                String strUnderTouch = spannedText.toString().substring(spanStart, spanEnd);
                int lastSpaceIndex = strUnderTouch.lastIndexOf(" ");
                // Touching the highlight's first word anchors on its last word: for "big red fox"
                // at 10 to 21 the last space is at 7, so the anchor is 21 - (11 - 7 - 1) = 18 to
                // 21, the word "fox".
                if (spanStart == from) {
                    anchorStart = spanEnd - (strUnderTouch.length() - lastSpaceIndex - 1);
                    anchorEnd = spanEnd;
                    selectionStart = spanStart;
                    selectionEnd = spanEnd;
                    spannedText.removeSpan(spans[0]);
                } else if (spanEnd == to) {
                    // Touching its last word anchors on its first word: the first space is at 3,
                    // so the anchor is 10 to 13, the word "big".
                    int firstSpaceIndex = strUnderTouch.indexOf(" ");
                    anchorStart = spanStart;
                    anchorEnd = spanStart + firstSpaceIndex;
                    selectionStart = spanStart;
                    selectionEnd = spanEnd;
                    spannedText.removeSpan(spans[0]);
                }
            }
        }

        try {
            textView.setText(spannedText);
        } catch (Exception e) {
            // If text layout grows beyond some limit, layout construction may throw exception
            // Catch and clear the selection
            clearSelection();
            return;
        }
        markSelectionAsNote(foundNote);
    }

    // Finds the word under the touch point; on a line without words it falls back to the lines above
    public final int[] findSelectionRange(int touchX, int touchY) {
        Layout layout = textView.getLayout();
        CharSequence text = textView.getText();

        if (layout == null || text == null || pageMapper.lineWordEnds == null) {
            return null;
        }

        touchY -= readerMetrics.getTopPadding();
        touchX -= readerMetrics.getLeftPadding();

        int lineIndex = layout.getLineForVertical(touchY);
        boolean searchBackwards = false;

        while (true) {
            int[][] lineWordEnds = pageMapper.lineWordEnds;
            // lineWordEnds holds, for each line, the end index of each word relative to the line
            // start; a line beyond the array or with no words falls through to the checks below.
            if (lineIndex < lineWordEnds.length && lineWordEnds[lineIndex].length != 0) {
                int[] words = lineWordEnds[lineIndex];
                int lineStart = layout.getLineStart(lineIndex);

                // If we're searching backwards we'll automatically get the last word on the line
                if (searchBackwards) {
                    // After moving up a line, that line's last word is taken: from just past the
                    // previous word end to the character before the line end.
                    return new int[]{lineStart + words[words.length - 1] + 1,
                            layout.getLineEnd(lineIndex) - 1};
                }

                // Example: line start 50, word ends {4, 9, 15}, touch offset 6; 6 is first below 9
                // at k = 1, so the range is 55 to 59.
                int touchOffset = layout.getOffsetForHorizontal(lineIndex, touchX) - lineStart;

                // Find word on the current selected line
                for (int k = 0; k < words.length; k++) {
                    int wordLastChar = words[k];
                    if (touchOffset < wordLastChar) {
                        if (k == 0) { // If it's the first word on the line, start selection from beginning of line
                            return new int[]{lineStart, lineStart + words[k]};
                        } else { // Else, start just after last space/lastchar in previous word
                            return new int[]{words[k - 1] + lineStart + 1, lineStart + words[k]};
                        }
                    }
                }
                // A touch past the last word end selects the last word up to the character before
                // the line end.
                return new int[]{lineStart + words[words.length - 1] + 1, layout.getLineEnd(lineIndex) - 1};
            }

            // If nothing but space on this line, select it unless it is empty
            if (lineIndex < pageMapper.lineWordEnds.length && pageMapper.lineWordEnds[lineIndex].length == 0) {
                int from = layout.getLineStart(lineIndex);
                int to = layout.getLineEnd(lineIndex) - 1;

                if (from != to) {
                    return new int[]{from, to};
                }
            }

            // Moves up one line and tries again; above the first line there is nothing to select
            // and null is returned.
            if (--lineIndex < 0) {
                return null;
            }

            searchBackwards = true;
        }
    }

    /**
     * Takes a book offset; underlinePendingNote maps it through the page offset, and it only takes
     * effect if set before setupLayout builds the text.
     */
    public void setPendingNoteStart(int start) {
        pendingNoteStart = start;
    }

    /**
     * Resets both the selection and the anchor to 0 and removes the view's highlight range.
     */
    public final void clearSelection() {
        selectionStart = 0;
        selectionEnd = 0;
        anchorStart = 0;
        anchorEnd = 0;
        textView.setHighlightRange(0, 0);
    }

    /**
     * Shows the current selection and replaces every MarkSpan in it with one new MarkSpan in the
     * user's mark colour, carrying the given record or, when that is null, the record of the first
     * MarkSpan found.
     */
    public final void markSelectionAsNote(MarkRecord previousNote) {
        int from = selectionStart;
        int to = selectionEnd;

        if (from >= to) {
            from = to;
            to = selectionStart;
        }

        // The view's highlight range is set even when the span step below returns early.
        textView.setHighlightRange(selectionStart, selectionEnd);

        if (from == -1 || from >= to || textView.getText() == null) {
            return;
        }

        SpannableString spannedText = new SpannableString(textView.getText());

        // The end is kept below the text length, so a selection reaching the last character stops
        // one short of it.
        if (to >= spannedText.length()) {
            to = spannedText.length() - 1;
        }

        MarkSpan[] spans = spannedText.getSpans(from, to, MarkSpan.class);
        if (spans != null) {
            for (MarkSpan span : spans) {
                if (previousNote == null) {
                    previousNote = span.getNote();
                }

                spannedText.removeSpan(span);
            }
        }

        // The colour is the last one the user picked in the context menu.
        int colorIndex = preferences.getMarkColorIndex();
        spannedText.setSpan(new MarkSpan(colorForIndex(colorIndex), previousNote), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        try {
            textView.setText(spannedText);
        } catch (Exception e) {
            // If text layout grows beyond some limit, layout construction may throw exception
            // Catch and clear the selection
            clearSelection();
            return;
        }
        // Rebuilding the drawing cache keeps the magnifier snapshot in step with the new selection
        // colouring.
        textView.buildDrawingCache();
        textView.invalidate();
    }

    /**
     * Wires the context menu buttons; each acts on the text view's current selection, and those
     * that change stored marks end in saveHighlights.
     */
    public final void setupContextMenuListeners() {
        rootView.findViewById(R.id.context_menu_deleteMarkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextMenu.setVisibility(View.INVISIBLE);
                removeNotesInSelection();
            }
        });

        // setup addnote listener
        rootView.findViewById(R.id.context_menu_addNoteButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contextMenu.setVisibility(View.INVISIBLE);

                        // without a selection there is no note to open
                        if (textView == null || textView.getText() == null)
                            return;
                        int start = textView.getTextSelectionBegin();
                        int end = textView.getTextSelectionEnd();
                        if (start == end)
                            return;

                        // find notespans in selection
                        SpannableString spannedText = new SpannableString(textView.getText());

                        // Only an existing highlight carries a record; a selection with no
                        // NoteSpan opens nothing.
                        NoteSpan[] spans = spannedText.getSpans(start, end, NoteSpan.class);
                        if (spans != null && spans.length > 0) {
                            MarkRecord firstFoundNote = spans[0].getNote();

                            // select note to add, preferring a record of note type
                            for (NoteSpan span : spans) {
                                // The last TYPE_NOTE record in the selection wins; with none, the
                                // first span's record is opened.
                                if (span.getNote().getType() == MarkRecord.TYPE_NOTE)
                                    firstFoundNote = span.getNote();
                            }

                            openNoteDialog(firstFoundNote);
                        }
                    }
                });

        // set search listener
        rootView.findViewById(R.id.context_menu_searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextMenu.setVisibility(View.INVISIBLE);

                CharSequence selectedText = textView.getSelectionText();
                // Selections over 80 characters are refused with a toast.
                if (selectedText.length() > 80) {
                    UiUtils.showToast(getActivity(), getString(R.string.can_not_do_search_toast));
                    return;
                }

                readerCallbacks.onSearch(selectedText);

                // remove the mark if only one word was selected
                if (!selectedText.toString().contains(" ")) {
                    removeNotesInSelection();
                }
            }
        });

        // color button click
        rootView.findViewById(R.id.context_menu_changeColorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorMenuAnimated();
            }
        });

        // close color menu button click
        rootView.findViewById(R.id.context_menu_closeColorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeColorMenu();
            }
        });

        // share menu button click
        rootView.findViewById(R.id.context_menu_shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareBody;
                // The shared text is the selection, then the book title, then a book link built
                // from pageId and the title.
                String link = "http://books.example/book/" + pageId + "/" + bookTitle;
                shareBody = textView.getSelectionText() + "\n" + bookTitle + "\n" + link;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textView == null || textView.getText() == null)
                    return;

                // The yellow button is not in the switch, so it keeps index 0; green, orange and
                // blue map to 1, 2 and 3.
                int colorIndex = 0;
                switch (v.getId()) {
                    case R.id.context_menu_colorGreenButton:
                        colorIndex = 1;
                        break;
                    case R.id.context_menu_colorOrangeButton:
                        colorIndex = 2;
                        break;
                    case R.id.context_menu_colorBlueButton:
                        colorIndex = 3;
                        break;
                }

                // The choice is stored even when there is no selection, so it becomes the colour
                // of the next highlight.
                preferences.setMarkColorIndex(colorIndex);

                int selectionStart = textView.getTextSelectionBegin();
                int selectionEnd = textView.getTextSelectionEnd();
                if (selectionStart == selectionEnd) return;

                SpannableString spannedText = new SpannableString(textView.getText());
                MarkRecord firstFoundNote = null;

                //remove highlights
                NoteSpan[] spans = spannedText.getSpans(selectionStart, selectionEnd, NoteSpan.class);
                // All highlights in the selection are removed and replaced by one; the record kept
                // is the one last seen until a TYPE_NOTE record is found, which then stays.
                if (spans != null) {
                    for (NoteSpan span : spans) {
                        if (firstFoundNote == null || firstFoundNote.getType() != MarkRecord.TYPE_NOTE)
                            firstFoundNote = span.getNote();
                        spannedText.removeSpan(span);
                    }
                }

                // Laid-out indices are mapped back to page-relative source positions and shifted
                // by the page offset to give the record's book offsets.
                int selectionStartOffset = offset + pageMapper.toSourceOffset(selectionStart);
                int selectionEndOffset = offset + pageMapper.toSourceOffset(selectionEnd);
                if (firstFoundNote == null) {
                    firstFoundNote = new MarkRecord(bookId, selectionStartOffset, selectionEndOffset, MarkRecord.TYPE_HIGHLIGHT, getSelectedText(selectionStart, selectionEnd), colorIndex, 0);
                } else {
                    firstFoundNote.setFrom(selectionStartOffset);
                    firstFoundNote.setTo(selectionEndOffset);
                    firstFoundNote.setColorIndex(colorIndex);
                    // Only plain highlights take the selected text as their text; a note keeps the
                    // text the user wrote.
                    if (firstFoundNote.getType() == MarkRecord.TYPE_HIGHLIGHT)
                        firstFoundNote.setText(getSelectedText(selectionStart, selectionEnd));
                }

                // set new highlight
                spannedText.setSpan(new NoteSpan(colorForIndex(colorIndex), firstFoundNote), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannedText);
                saveHighlights();
            }
        };

        rootView.findViewById(R.id.context_menu_colorBlueButton).setOnClickListener(clickListener);
        rootView.findViewById(R.id.context_menu_colorGreenButton).setOnClickListener(clickListener);
        rootView.findViewById(R.id.context_menu_colorOrangeButton).setOnClickListener(clickListener);
        rootView.findViewById(R.id.context_menu_colorYellowButton).setOnClickListener(clickListener);

        // Opens the web dictionary only for a single word and only while the meaning view is
        // visible.
        rootView.findViewById(R.id.word_meaning_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedText = textView.getSelectionText().toString();

                if (selectedText.isEmpty() || selectedText.contains(" "))
                    return;

                if (v.getVisibility() != View.VISIBLE)
                    return;

                Intent dictIntent = new Intent(getActivity(), WebDictionaryActivity.class);
                dictIntent.putExtra("query", selectedText);
                startActivity(dictIntent);
            }
        });
    }

    /**
     * Returns the text between two laid-out indices with newlines turned into spaces and Arabic
     * tatweel characters removed, or "" for a reversed, empty or out-of-range pair.
     */
    public final String getSelectedText(int selectionStart, int selectionEnd) {
        if (textView == null || textView.getText() == null || selectionStart >= selectionEnd ||
                selectionStart < 0 || selectionEnd > textView.getText().length()) {
            return "";
        }

        String text = textView.getText().subSequence(selectionStart, selectionEnd).toString()
                .replace("\n", " ").replace("\u0640", "");

        // Long text is cut at the first space from index 230, or at 240 if there is none: a 300
        // character text with a space at 236 becomes its first 236 characters plus " ...".
        if (text.length() > 250) {
            int spaceIndex = text.indexOf(" ", 230);
            text = text.substring(0, (spaceIndex == -1) ? 240 : spaceIndex) + " ...";
        }

        return text;
    }

    /**
     * Removes every saved highlight touching the view's selection and saves, so the removal also
     * reaches the stored marks and the reader.
     */
    public final void removeNotesInSelection() {
        if (textView == null || textView.getText() == null)
            return;

        int selectionStart = textView.getTextSelectionBegin();
        int selectionEnd = textView.getTextSelectionEnd();
        if (selectionStart == selectionEnd)
            return;

        SpannableString spannedText = new SpannableString(textView.getText());

        // Check if there is a note record under touch
        NoteSpan[] spans = spannedText.getSpans(selectionStart, selectionEnd, NoteSpan.class);
        if (spans != null) {
            for (NoteSpan span : spans) {
                spannedText.removeSpan(span);
            }
        }

        textView.setText(spannedText);
        saveHighlights();
    }

    /**
     * Turns the drag selection into a saved highlight: the first MarkSpan is removed, every
     * NoteSpan overlapping it is merged into one record covering the union of their ranges, and
     * one NoteSpan in the last used colour replaces them. It does not save; onDragRelease calls
     * saveHighlights right after it.
     */
    public final void removeMarkAndMerge() {
        if (textView.getText() == null)
            return;

        SpannableString spannedText = new SpannableString(textView.getText());

        MarkSpan[] marks = spannedText.getSpans(0, spannedText.length(), MarkSpan.class);
        if (marks == null || marks.length == 0)
            return;

        int selectionStart = spannedText.getSpanStart(marks[0]);
        int selectionEnd = spannedText.getSpanEnd(marks[0]);
        spannedText.removeSpan(marks[0]);
        int lastColorIndex = preferences.getMarkColorIndex();

        MarkRecord firstFoundNote = marks[0].getNote();
        // Merge the notes under the mark into one record
        NoteSpan[] spans = spannedText.getSpans(selectionStart, selectionEnd, NoteSpan.class);
        if (spans != null) {
            for (NoteSpan span : spans) {
                int spanStart = spannedText.getSpanStart(span);
                int spanEnd = spannedText.getSpanEnd(span);
                // The range grows to cover each overlapping highlight: a mark at 20 to 30 over
                // highlights at 15 to 22 and 28 to 40 becomes 15 to 40.
                if (spanStart < selectionStart)
                    selectionStart = spanStart;
                if (spanEnd > selectionEnd)
                    selectionEnd = spanEnd;

                MarkRecord note = span.getNote();
                // A TYPE_NOTE record is preferred as the one kept; when two notes meet, the other
                // note's text is joined to it after a blank line, the earlier book position first.
                if (firstFoundNote == null || firstFoundNote.getType() != MarkRecord.TYPE_NOTE)
                    firstFoundNote = note;
                else if (note != firstFoundNote && note.getType() == MarkRecord.TYPE_NOTE) {
                    if (note.getFrom() > firstFoundNote.getFrom())
                        firstFoundNote.setText(firstFoundNote.getText() + "\n\n" + note.getText());
                    else
                        firstFoundNote.setText(note.getText() + "\n\n" + firstFoundNote.getText());
                }
                spannedText.removeSpan(span);
            }
        }

        // Book offsets for the merged range, computed as in the colour button handler.
        int selectionStartOffset = offset + pageMapper.toSourceOffset(selectionStart);
        int selectionEndOffset = offset + pageMapper.toSourceOffset(selectionEnd);

        if (firstFoundNote == null) {
            firstFoundNote = new MarkRecord(bookId, selectionStartOffset, selectionEndOffset, MarkRecord.TYPE_HIGHLIGHT, getSelectedText(selectionStart, selectionEnd), lastColorIndex, 0);
        } else {
            firstFoundNote.setFrom(selectionStartOffset);
            firstFoundNote.setTo(selectionEndOffset);
            firstFoundNote.setColorIndex(lastColorIndex);
            if (firstFoundNote.getType() == MarkRecord.TYPE_HIGHLIGHT)
                firstFoundNote.setText(getSelectedText(selectionStart, selectionEnd));
        }
        // set new highlight
        spannedText.setSpan(new NoteSpan(colorForIndex(lastColorIndex), firstFoundNote), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        HashMap<String, String> logParams = new HashMap<>();
        logParams.put("Book Title", bookTitle);
        logParams.put("BookId", String.valueOf(bookId));
        logParams.put("Position", String.valueOf(offset));
        logParams.put("Note From", String.valueOf(firstFoundNote.getFrom()));
        logParams.put("Note To", String.valueOf(firstFoundNote.getTo()));

        try {
            textView.setText(spannedText);
        } catch (Exception e) {
            // If text layout grows beyond some limit, layout construction may throw exception
            // Catch and clear the selection
            clearSelection();
            return;
        }
        textView.buildDrawingCache();
        textView.invalidate();
    }

    /**
     * Rebuilds highlights from the NoteSpans in the shown text, keeps the first bookmark record,
     * reports the page's book range, offset to offset plus the raw text length, to the reader, and
     * redraws the note icons. Spans with a null record are left out.
     */
    public final void saveHighlights() {
        if (textView == null || textView.getText() == null)
            return;

        SpannableString styledText = new SpannableString(textView.getText());
        NoteSpan[] spans = styledText.getSpans(0, textView.getText().length(), NoteSpan.class);
        if (spans == null)
            return;

        List<MarkRecord> updatedNoteRecords = new ArrayList<>(spans.length);
        for (NoteSpan span : spans) {
            if (span.getNote() != null) {
                updatedNoteRecords.add(span.getNote());
            }
        }

        // Keep the bookmark record
        for (MarkRecord highlight : highlights) {
            // Bookmarks have no span, so the first one is carried over from the old list before it
            // is cleared; any further bookmark records are dropped.
            if (highlight.getType() == MarkRecord.TYPE_BOOKMARK) {
                updatedNoteRecords.add(highlight);
                break;
            }
        }

        highlights.clear();
        highlights.addAll(updatedNoteRecords);
        readerCallbacks.onHighlightsChanged(offset, mainText.length() + offset, updatedNoteRecords);
        drawNoteMarks();
    }

    /**
     * Redraws the side icons: one for each TYPE_NOTE highlight at the top of its first line, and a
     * single bookmark icon if any bookmark exists. It needs the view's layout, so it does nothing
     * before the text is laid out.
     */
    public final void drawNoteMarks() {
        if (textView == null || textView.getText() == null || textView.getLayout() == null)
            return;

        Layout layout = textView.getLayout();
        noteHolder.removeAllViews();

        final int noteWidth = readerMetrics.getNoteMarkWidth();
        final int noteHeight = readerMetrics.getNoteMarkHeight();

        // Draw note marks
        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) {
            return;
        }
        Spanned spanned = (Spanned) text;
        NoteSpan[] spans = spanned.getSpans(0, spanned.length(), NoteSpan.class);
        for (NoteSpan span : spans) {
            if (span.getNote() == null || span.getNote().getType() != MarkRecord.TYPE_NOTE) {
                continue;
            }

            int spanStart = spanned.getSpanStart(span);
            int line = layout.getLineForOffset(spanStart);
            int top = layout.getLineTop(line) + readerMetrics.getTopPadding();

            View noteMark = new View(getActivity());
            noteMark.setBackgroundResource(R.drawable.note_mark);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(noteWidth, noteHeight);

            params.topMargin = top;
            noteMark.setLayoutParams(params);
            // The record is stored as the view tag so the click listener opens the right note.
            noteMark.setTag(span.getNote());
            noteMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNoteDialog((MarkRecord) v.getTag());
                }
            });

            noteHolder.addView(noteMark);
        }

        int bookmarkWidth = readerMetrics.getBookmarkWidth();
        int bookmarkHeight = readerMetrics.getBookmarkHeight();
        for (MarkRecord highlight : highlights) {
            if (highlight.getType() == MarkRecord.TYPE_BOOKMARK) {
                View bookmarkMark = new View(getActivity());
                bookmarkMark.setBackgroundResource(R.drawable.bookmark);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bookmarkWidth, bookmarkHeight);
                bookmarkMark.setLayoutParams(params);

                noteHolder.addView(bookmarkMark);
                break;
            }
        }
    }

    /**
     * Opens the note dialog for the record; saving there calls saveHighlights so the change is
     * reported and the icons redrawn.
     */
    public final void openNoteDialog(MarkRecord note) {

        new AddNoteDialog(getActivity(), note, new AddNoteDialog.Callback() {
            @Override
            public void onSaved() {
                saveHighlights();
            }
        }).show(getFragmentManager(), "addNote");

    }

    /**
     * Opens the menu above the line holding the given offset, centred on that character; a call
     * while the menu is open closes it instead.
     */
    public final void showSelectionMenu(int selectionAt, Layout layout) {
        // show the context menu
        if (contextMenu.getVisibility() == View.VISIBLE) {
            hideContextMenuAndClear();
            return;
        }
        contextMenu.setVisibility(View.VISIBLE);

        final int line = layout.getLineForOffset(selectionAt);
        final int leftPadding = readerMetrics.getLeftPadding();
        // For a character at x 100 with 24 px padding and a 300 px menu, x is 100 + 24 - 150 =
        // -26, then clamped to 0 below.
        int x = (int) (layout.getPrimaryHorizontal(selectionAt) + leftPadding - readerMetrics.getContextMenuWidth() / 2);
        int y = layout.getLineTop(line) + readerMetrics.getTopPadding() - readerMetrics.getContextMenuHeight();

        if (x < 0)
            x = 0;
        if (x > rootView.getWidth() - readerMetrics.getContextMenuWidth()) {
            x = rootView.getWidth() - readerMetrics.getContextMenuWidth();
        }
        String selectedText = textView.getSelectionText().toString().trim();
        final boolean includeDictionary = !isArabic && !selectedText.isEmpty() && !selectedText.contains(" ");

        // If the menu would go above the top, a menu with the dictionary row is pinned to 0 while
        // any other is only moved half way, so y -40 becomes -20.
        if (y < 0) {
            if (includeDictionary) {
                y = 0;
            } else {
                y = y / 2;
            }
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contextMenu.getLayoutParams();
        params.setMargins(x, y, 0, 0);
        contextMenu.setLayoutParams(params);
        contextMenuFront.setVisibility(View.VISIBLE);
        contextMenuBack.setVisibility(View.GONE);
        wordMeaningView.setVisibility(View.GONE);

        LinearLayout.LayoutParams pointerParams = (LinearLayout.LayoutParams) pointerBack.getLayoutParams();
        // The pointer is shifted by how far clamping moved the menu, so it still points at the
        // character: after clamping -26 to 0 the pointer sits 26 px left of the menu's centre.
        pointerParams.leftMargin = (contextMenu.getWidth() / 2) - (pointerBack.getWidth() / 2) - (x - ((int) (layout.getPrimaryHorizontal(selectionAt) + leftPadding - readerMetrics.getContextMenuWidth() / 2)));

        pointerBack.setLayoutParams(pointerParams);
        pointerFront.setLayoutParams(pointerParams);

        // The dictionary row is looked up only for a single non-Arabic word.
        if (!includeDictionary)
            return;

        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {

                // The lookup runs off the main thread on the normalised word form; an empty or
                // missing meaning shows the dictionary search label instead.
                DictionaryInstaller dictionary = DictionaryInstaller.getInstance(getActivity());
                if (dictionary == null)
                    return "";

                String wordForm = WordNormalizer.normalize(selectedText);

                return dictionary.lookup(wordForm);
            }

            @Override
            public void onPostExecute(String meaning) {

                String shownText = (meaning == null || meaning.isEmpty()) ? getString(R.string.dictionary_search) : meaning;
                wordMeaningView.setVisibility(View.VISIBLE);
                wordMeaningView.setText(shownText);

            }
        }.execute();

    }

    /**
     * Slides from the action side to the colour side; does nothing if the colour side is already
     * showing.
     */
    public final void showColorMenuAnimated() {

        if (contextMenuBack.getVisibility() != View.GONE)
            return;

        SlideAnimation animation = new SlideAnimation(contextMenuFront, contextMenuBack, 500);
        contextMenu.startAnimation(animation);
    }

    /**
     * Plays the slide in reverse; does nothing unless the action side is hidden.
     */
    public final void closeColorMenu() {

        if (contextMenuFront.getVisibility() != View.GONE)
            return;

        SlideAnimation animation = new SlideAnimation(contextMenuFront, contextMenuBack, 500);
        animation.reverse();
        contextMenu.startAnimation(animation);
    }

    /**
     * Closing the menu over a one-word selection also removes the saved highlights in that
     * selection and saves, which drops a one-word highlight that was opened by tapping it.
     */
    public final void hideContextMenuAndClear() {
        if (contextMenu != null) {
            contextMenu.setVisibility(View.INVISIBLE);
        }
        // remove the mark if only one word was selected
        if (!textView.getSelectionText().toString().contains(" ")) {
            removeNotesInSelection();
        }
    }

    /**
     * Flashes the pending-note span between two colours: 700 ms each way, repeated three times in
     * reverse mode, so four passes take 2.8 s. Re-setting the text on every frame is what makes
     * the changed span colour appear.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void animateNoteHighlight(final SpannableStringBuilder spannable, MutableBackgroundColorSpan note) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        highlightAnimator = ObjectAnimator.ofInt(note, new Property<MutableBackgroundColorSpan, Integer>(Integer.class, "MUTABLE_BACKGROUND_COLOR_SPAN_FC_PROPERTY") {

            @Override
            public void set(MutableBackgroundColorSpan object, Integer value) {
                object.setBackgroundColor(value.intValue());
            }

            @Override
            public Integer get(MutableBackgroundColorSpan object) {
                return object.getBackgroundColor();
            }
        }, 0xC0FF0042, 0x30FF0042);

        highlightAnimator.setEvaluator(new ArgbEvaluator());
        highlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(spannable);
            }
        });
        highlightAnimator.setDuration(700);
        highlightAnimator.setRepeatCount(3);
        highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);
        highlightAnimator.start();
    }

    /**
     * Marks the pending note's first word: the span runs from the mapped start to the next space
     * or newline, or at most four characters on if none follows. With the start at 10 and "hello
     * world" there, it covers 10 to 15.
     */
    public final void underlinePendingNote(SpannableStringBuilder text) {
        if (pendingNoteStart == -1) {
            return;
        }

        int from = pageMapper.toTextIndex(pendingNoteStart - offset);
        // A start at or past the end of the page text adds no span.
        if (from >= text.length()) return;
        int to = Math.min(from + 4, text.length());

        for (int i = from + 1; i < text.length(); i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                to = i;
                break;
            }
        }

        text.setSpan(new MutableBackgroundColorSpan(0xC0FF0042), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Background span that carries the MarkRecord it draws, or null. The two subclasses let
     * getSpans tell saved highlights, NoteSpan, from the live drag selection, MarkSpan.
     */
    public abstract class HighLightSpan extends BackgroundColorSpan {

        public final MarkRecord note;

        public HighLightSpan(int color, MarkRecord note) {
            super(color);
            this.note = note;
        }

        public MarkRecord getNote() {
            return note;
        }

    }

    public class NoteSpan extends HighLightSpan {
        public NoteSpan(int color, MarkRecord note) {
            super(color, note);
        }
    }

    public class MarkSpan extends HighLightSpan {
        public MarkSpan(int color, MarkRecord note) {
            super(color, note);
        }
    }

    public void setReaderCallbacks(PageCallbacks callbacks) {
        readerCallbacks = callbacks;
    }

    /**
     * Stores the scheme for setupLayout when the view is not built yet; otherwise recolours the
     * text, background and info labels at once.
     */
    public void applyColorScheme(ReaderTheme scheme) {
        colorScheme = scheme;

        if (textView == null) {
            return;
        }

        textView.setTextColor(scheme.getTextColor());

        if (secondaryTextView != null) {
            secondaryTextView.setTextColor(colorScheme.getTextColor());
        }
        rootView.setBackgroundResource(colorScheme.getBackgroundResource(showBorder));
        timeTextView.setTextColor(colorScheme.getInfoTextColor());
        progressTextView.setTextColor(colorScheme.getInfoTextColor());
    }

    /**
     * Like applyColorScheme, keeps the size for later when the view does not exist yet; the pixel
     * size comes from the current font family.
     */
    public void applyTextSize(ReaderTextSize size) {
        textSize = size;
        if (textView == null) {
            return;
        }
        textView.setTextSize(fontStyle.getTextSize(size));
    }

    public void applyFontStyle(FontFamily style) {
        fontStyle = style;
        if (textView == null) {
            return;
        }
        if (isArabic) {
            textView.setTypeface(fontStyle.getArabicTypeface());
        } else {
            textView.setTypeface(fontStyle.getLatinTypeface());
        }
        textView.setLineSpacing(0, fontStyle.getLineSpacing());
        textView.setTextSize(fontStyle.getTextSize(textSize));
    }

    /**
     * Toggles the bookmark for the page at the given pager position and ignores other positions:
     * the first bookmark record is removed if present, otherwise one at this page's offset is
     * added with the page text as its label; either way saveHighlights reports the change.
     */
    public void toggleBookmark(int pagePosition) {
        if (pagePosition == position) {
            ListIterator<MarkRecord> iterator = highlights.listIterator();
            boolean removed = false;
            while (iterator.hasNext()) {
                if (iterator.next().getType() == MarkRecord.TYPE_BOOKMARK) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                saveHighlights();
                return;
            }
            highlights.add(new MarkRecord(bookId, offset, offset, MarkRecord.TYPE_BOOKMARK, getSelectedText(0, textView.getText().length()), 0, 0));
            saveHighlights();
        }
    }

    /**
     * Saves the page so onCreateView can restore it; the key names must stay in step with the
     * restore code, including the "extra_show_boarder" spelling.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putCharSequence("extra_main_text", mainText);
        outState.putInt("extra_offset", offset);
        outState.putInt("extra_position", position);
        outState.putBoolean("extra_last_page", isLastPage);
        outState.putString("extra_progress_text", progressText);
        outState.putCharSequence("extra_time_text", timeText);
        outState.putSerializable("extra_text_size", textSize);
        outState.putSerializable("extra_reader_colors", colorScheme);
        outState.putString("extra_text_source", textSource);
        outState.putString("extra_font_name", FontManager.getInstance(getActivity()).getFontName(fontStyle));
        outState.putInt("extra_main_text_width", mainTextWidth);
        outState.putBoolean("extra_is_arabic", isArabic);
        outState.putInt("extra_book_id", bookId);
        outState.putString("extra_book_title", bookTitle);
        outState.putBoolean("extra_show_boarder", showBorder);
        // Marks are saved as a serializable array and copied back into a LinkedList on restore.
        if (highlights != null) {
            MarkRecord[] notes = new MarkRecord[highlights.size()];
            notes = highlights.toArray(notes);
            outState.putSerializable("extra_highlights_array", notes);
        }
    }

    /**
     * Replaces the text with the purchase panel: buy and read titles, the price, subscription
     * tiles filled through billing, and the buy and later buttons.
     */
    public final void showBuyBookView() {

        bookTitleView.setText(getResources().getString(R.string.buy_book));
        bookTitleView.append(" ");
        bookTitleView.append("\"");
        bookTitleView.append(bookTitle);
        bookTitleView.append("\"");
        bookTitleView.append(" ");
        bookTitleView.append(getResources().getString(R.string.now));

        readBookTitleView.setText(getResources().getString(R.string.read));
        readBookTitleView.append(" ");
        String bookTitleBold = "<b>" + bookTitle + "</b>";
        readBookTitleView.append(Html.fromHtml(bookTitleBold));
        readBookTitleView.append(" ");
        readBookTitleView.append(getResources().getString(R.string.and_others));

        noteHolder.setVisibility(View.GONE);
        contextMenu.setVisibility(View.GONE);
        readerTextContainer.setVisibility(View.GONE);
        subscriptionView.setVisibility(View.VISIBLE);
        // The price comes from pageInfo and is followed by the riyal label.
        bookPriceView.setText(String.valueOf(pageInfo.price));
        bookPriceView.append(getString(R.string.riyal));

        // PREPARE IAP
        subscriptionPlans = SyncManager.getInstance(getContext()).getSubscriptionPlans();
        initBillingClient();

        rootView.findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        buyButton = rootView.findViewById(R.id.buy_book_layout);

        buyButton.setOnClickListener(v -> {
            // A user id of 0 means nobody is logged in: the end-of-sample dialog is shown, and if
            // the last login was over 15 minutes ago an account sync runs and the buy is retried.
            // The gap is taken in seconds and divided by 60, so 1200 s gives 20 minutes, above the
            // limit.
            if (AppSession.getInstance(getContext()).getUserId() == 0) {
                showSamplePrompt();

                AccountManager accountManager = AccountManager.getInstance(getActivity());
                long sesTime = System.currentTimeMillis() / 1000;
                long lastLoginTime = (sesTime - accountManager.getLastLoginTime()) / 60;
                if (lastLoginTime > 15) {
                    runAfterSync(() -> {
                        if (isAdded()) {
                            checkLoginThenBuy();
                        }
                    });
                }
            } else {
                checkLoginThenBuy();
            }
        });

        // Gestures on the purchase panel still go through the reader listener, so swipes and taps
        // reach the reader.
        subscriptionView.setOnTouchListener(new ReaderGestureListener(getActivity()));
    }

    public final void showSamplePrompt() {
        new AlertDialog.Builder(getContext()).setTitle(getContext().getResources().getString(R.string.end_sample))
                .setMessage(getContext().getResources().getString(R.string.login_to_buy_book))
                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setPositiveButton(getContext().getString(R.string.login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), AccountActivity.class);
                        intent.putExtra("type", 0);
                        startActivity(intent);
                    }
                }).create().show();
    }

    /**
     * Without a login, opens the account screen with a flag to continue afterwards; with one,
     * starts the buy flow.
     */
    public void checkLoginThenBuy() {
        if (AppSession.getInstance(getActivity()).getUserId() == 0) {
            Toast.makeText(getActivity(), R.string.need_to_register, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), AccountActivity.class);
            intent.putExtra("type", 0);
            intent.putExtra("continue", true);
            startActivity(intent);
        } else {
            startBuyFlow();
        }
    }

    /**
     * Bridges raw gestures to the page: pinch steps the text size, tap and drag release go through
     * handleTouchUp, and long press plus drag drive the selection and magnifier.
     */
    public class ReaderGestureListener extends GestureListener {
        public ReaderGestureListener(Context context) {
            super(context);
        }

        @Override
        public void decreaseFontSize() {
            // Sizes step through the enum order, stopping at EXTRA_SMALL here and EXTRA_LARGE in
            // increaseFontSize, and each change is reported to the reader.
            if (textSize == ReaderTextSize.EXTRA_SMALL) {
                return;
            }
            textSize = ReaderTextSize.values()[textSize.ordinal() - 1];
            textView.setTextSize(fontStyle.getTextSize(textSize));
            readerCallbacks.onTextSizeChanged(textSize);
        }

        @Override
        public void onDragRelease(int x, int y) {
            // Order matters: the magnifier and drawing cache are dropped, the mark is merged into
            // a saved highlight and saved, swiping is re-enabled, and then handleTouchUp with
            // isHold true opens the menu on the new highlight.
            isMagnifying = false;
            textView.destroyDrawingCache();
            textView.setDrawingCacheEnabled(false);
            removeMarkAndMerge();
            saveHighlights();
            magnifierView.invalidate();
            pageListener.onSwipeEnabledChanged(true);
            handleTouchUp(x, y, true);
        }

        @Override
        public void increaseFontSize() {
            if (textSize == ReaderTextSize.EXTRA_LARGE) {
                return;
            }
            textSize = ReaderTextSize.values()[textSize.ordinal() + 1];
            textView.setTextSize(fontStyle.getTextSize(textSize));
            readerCallbacks.onTextSizeChanged(textSize);
        }

        @Override
        public void onDragMove(int x, int y) {
            // The finger point is moved 10 dp left, the same shift the long press uses, so
            // pressing and dragging pick words the same way.
            int magnifierOffsetX = (int) UiUtils.dpToPx(10, getActivity());
            touchX = x - magnifierOffsetX;
            touchY = y;

            extendSelection(touchX, touchY);
            contextMenu.setVisibility(View.INVISIBLE);
            magnifierView.invalidate();
        }

        @Override
        public void onTap(int x, int y) {
            handleTouchUp(x, y, false);
        }

        @Override
        public boolean onLongPress(int x, int y) {
            if (!(textView.getText() instanceof Spanned)) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // A running pending-note flash is ended first, since it keeps re-setting the text
                // that selection is about to change.
                if (highlightAnimator != null) {
                    highlightAnimator.end();
                }
            }

            Spanned spanned = (Spanned) textView.getText();
            Layout layout = textView.getLayout();

            if (layout == null) {
                return false;
            }

            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(30);

            // A long press on an image opens the image instead of selecting text
            if (!handleImageTap(y, spanned, layout)) {

                // Get a snapshot of the text view to draw later
                textView.setDrawingCacheEnabled(true);
                // This cache is what every magnifier snapshot is cut from until onDragRelease
                // destroys it.
                textView.buildDrawingCache();

                if (magnifierBitmap == null) {
                    magnifierBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.magnifier_boarder);
                }
                isMagnifying = true;
                int magnifierOffsetX = (int) UiUtils.dpToPx(10, getActivity());
                touchX = x - magnifierOffsetX;
                touchY = y;

                selectTextAt(touchX, touchY);

                magnifierView.invalidate();
                // Swiping is turned off while selecting, so drags move the selection instead of
                // the page.
                pageListener.onSwipeEnabledChanged(false);
                readerCallbacks.onTextSelected();
                return true;
            }
            return false;
        }
    }

    @Override
    public void onDialogDismissed(PaymentDialog dialog) {
    }

    /**
     * An OK result pays from credit; any other result opens the store checkout.
     */
    @Override
    public void onPaymentResult(PaymentDialog dialog, int result) {
        if (result == Activity.RESULT_OK) {
            fetchBalanceAndBuy();
        } else {
            startNativeStore();
        }
    }

    /**
     * Caches the account manager's current balance for fetchBalanceAndBuy.
     */
    public void refreshBalance() {
        AccountManager accountManager = AccountManager.getInstance(getActivity());
        balance = accountManager.getBalance();
    }

    @SuppressLint("StaticFieldLeak")
    public void fetchBalanceAndBuy() {
        // Buys the book with credit, passing the cached SAR balance; a reply with exactly one
        // result is read as the status and anything else becomes null, which handlePurchaseStatus
        // reports as an error.
        new AsyncTask<Void, Void, ResultStatus>() {
            @Override
            public ResultStatus doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(getActivity());
                ApiResponse response = client.buyWithCredit(
                        pageInfo.getId(),
                        balance.sar);

                if (response != null && response.getResults().size() == 1) {
                    return (ResultStatus) response.getResults().get(0);
                } else {
                    return null;
                }
            }

            @Override
            public void onPostExecute(ResultStatus status) {

                if (!isAdded()) {
                    return;
                }

                LoadingIndicator.hide();
                handlePurchaseStatus(status);

            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                LoadingIndicator.show(getContext());
            }
        }.execute();
    }

    /**
     * On SUCCESS or HAS_BOOK the account is synced, a sticky purchase event switches the page back
     * to text, progress is refreshed and the buy is logged. On a credit or method change it syncs
     * and runs the login-and-buy check again; every other status shows an error.
     */
    public void handlePurchaseStatus(ResultStatus status) {

        if (status == null || status.status == null) {
            UiUtils.showToast(getActivity(), getString(R.string.error));
            return;
        }

        if (status.status.equalsIgnoreCase("SUCCESS") ||
                status.status.equalsIgnoreCase("HAS_BOOK")) {
            runAfterSync(null);
            EventBus.getDefault().postSticky(new BookPurchasedEvent(pageId));
            ReadingProgressStore.getInstance(getContext()).refresh();

            reloadPlans();
            logBuyBookEvent();

        } else if (status.status.equalsIgnoreCase("CREDIT_CHANGED") ||
                status.status.equalsIgnoreCase("NOT_ENOUGH_CREDIT") ||
                status.status.equalsIgnoreCase("INVALID_METHOD_ID")) {

            UiUtils.showToast(getActivity(), getString(R.string.error));
            runAfterSync(() -> checkLoginThenBuy());

        } else if (status.status.equalsIgnoreCase("PRICE_CHANGED")) {
            UiUtils.showToast(getActivity(), getString(R.string.error));
        } else {
            UiUtils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Shows the credit balance and book price in SAR and USD; the user's choice comes back through
     * onPaymentResult.
     */
    public final void showPaymentDialog() {
        ResultBalance balance = AccountManager.getInstance(getActivity()).getBalance();

        PaymentDialog dlg = new PaymentDialog();
        dlg.setListener(this);
        dlg.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        refreshBalance();
        dlg.setBalance(balance.sar);
        dlg.setBalanceUsd(balance.usd);
        dlg.setPrice(pageInfo.price);
        dlg.setPriceUsd(pageInfo.priceUsd);
        dlg.setBookTitle(pageInfo.getTitle());
        dlg.show(getFragmentManager(), "payment");
    }

    /**
     * Fetches a one-time login token and opens the in-app store with it and the book ids, using
     * request code 100; with no token an error toast is shown.
     */
    public final void startNativeStore() {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(getActivity());
                ApiResponse response = client.getSingleLoginToken();

                if (response == null || response.getResults().size() < 1) {
                    return null;
                }
                return ((ResultSingleLoginToken) response.getResults().get(0)).token;
            }

            @Override
            public void onPostExecute(String checkoutToken) {

                if (!isAdded()) {
                    return;
                }

                if (checkoutToken == null) {
                    UiUtils.showToast(getActivity(), getString(R.string.error));
                    return;
                }

                Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
                intent.putExtra("extra_checkout_token", checkoutToken);
                intent.putExtra("EXTRA_ID", String.valueOf(pageInfo.getId()));
                intent.putExtra("EXTRA_BOOK_FILE_ID", String.valueOf(pageInfo.getFileId()));
                startActivityForResult(intent, 100);
            }
        }.execute();
    }

    /**
     * Maps the server's action string to a step: use-credit shows the payment dialog, topup the
     * credit purchase, archived and has-book unlock the book, and any other action does nothing.
     * The archived case shows a toast first.
     */
    @SuppressLint("StaticFieldLeak")
    public final void handleBuyResult(String action) {
        final int NOTHING = -1;
        final int USE_CREDIT = 0;
        final int TOPUP = 1;
        final int ARCHIVED = 2;
        final int HAS_BOOK = 3;

        int ackion = NOTHING;

        switch (action) {
            case "use-credit":
                ackion = USE_CREDIT;
                break;
            case "topup":
                ackion = TOPUP;
                break;
            case "archived":
                ackion = ARCHIVED;
                break;
            case "has-book":
                ackion = HAS_BOOK;
                break;
        }

        switch (ackion) {
            case NOTHING:
                break;
            case USE_CREDIT:
                showPaymentDialog();
                break;
            case TOPUP:

                showCreditPurchase();
                break;
            case HAS_BOOK:
            case ARCHIVED:

                if (ackion == ARCHIVED) {
                    UiUtils.showToast(getContext(), "تم استرجاع الكتاب");
                }

                // Unlocking syncs the account, posts the sticky purchase event for this book,
                // refreshes reading progress and reloads the book list, as a successful credit
                // purchase does.
                runAfterSync(null);

                EventBus.getDefault().postSticky(new BookPurchasedEvent(pageId));
                ReadingProgressStore.getInstance(getContext().getApplicationContext()).refresh();
                reloadPlans();
                break;
        }

    }


    /**
     * Falls back to the store checkout when credit purchase is turned off; otherwise the dialog
     * offers card payment, sent with the book details under request code 300, or the store
     * checkout.
     */
    public final void showCreditPurchase() {

        if (!StoreConfig.isCreditPurchaseEnabled(getContext())) {
            startNativeStore();
            return;
        }

        ResultBalance res = AccountManager.getInstance(getContext()).getBalance();

        CreditPurchaseDialog storeDlg = new CreditPurchaseDialog();
        storeDlg.setBookTitle(pageInfo.getTitle());
        storeDlg.setBalance(res.sar);
        storeDlg.setBalanceUsd(res.usd);
        storeDlg.setPrice(pageInfo.price);
        storeDlg.setPriceUsd(pageInfo.priceUsd);

        storeDlg.setListener(new CreditPurchaseDialog.Listener() {
            @Override
            public void onCardPurchase() {
                // The progress bar and a waiting title stay up until onActivityResult hides the
                // bar.
                progressBar.setVisibility(View.VISIBLE);
                bookTitleView.setText(R.string.please_wait2);

                Intent i = new Intent(getActivity(), NativeStoreActivity.class);
                i.putExtra("buy_book", "EXTRA_BUY_BOOK");
                i.putExtra("extra_buy_book_id", pageInfo.getId());
                i.putExtra("extra_buy_book_price", pageInfo.price);
                i.putExtra("extra_buy_book_price_usd", pageInfo.priceUsd);
                i.putExtra("extra_buy_book_reatail_price", pageInfo.retailPrice);
                i.putExtra("extra_buy_book_reatail_price_usd", pageInfo.retailPriceUsd);
                i.putExtra("extra_buy_book_title", pageInfo.getTitle());
                i.putExtra("extra_buy_book_author", pageInfo.getAuthor());
                i.putExtra("extra_buy_book_category", pageInfo.getCategory());
                i.putExtra("extra_buy_book_rate", pageInfo.getRating());
                i.putExtra("extra_buy_book_size", getFileSize());
                i.putExtra("extra_buy_book_cover_url", pageInfo.getCoverUrl());
                startActivityForResult(i, 300);
            }


            @Override
            public void onStorePurchase() {
                progressBar.setVisibility(View.VISIBLE);
                bookTitleView.setText(R.string.please_wait2);
                startNativeStore();
            }
        });

        storeDlg.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        storeDlg.show(getFragmentManager(), "payment");
    }

    /**
     * Bytes are first turned into KB: 512000 bytes is 500 KB and shows as "500 KB"; from 1000 KB
     * up the size is shown in MB, so 2097152 bytes is 2048 KB and shows as "2.00 MB".
     */
    public final String getFileSize() {
        float size = pageInfo.getSizeInBytes() / 1024f;

        if (size < 1000) {
            return String.format("%d KB", (int) size);
        }

        return String.format("%.2f MB", size / 1024f);
    }


    /**
     * After a card top-up, syncs the account and buys with credit if the new SAR balance covers
     * the price; otherwise it only logs.
     */
    public final void refreshBalanceAndPurchase() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                AccountSync.sync(getContext());
                return null;
            }

            @Override
            public void onPreExecute() {
                LoadingIndicator.show(getContext());
            }

            @Override
            public void onPostExecute(Void aVoid) {
                LoadingIndicator.hide();

                refreshBalance();
                ResultBalance res = AccountManager.getInstance(getActivity()).getBalance();
                Log.d(logTag, "refreshBalance, balance: " + res.sar);
                if (res.sar >= pageInfo.price) {
                    fetchBalanceAndBuy();
                } else {
                    Log.d(logTag, "payment succeed, balance still not enough");
                }
            }
        }.execute();
    }

    /**
     * Syncs the account in the background while attached, then runs the callback on the main
     * thread; the callback runs even when the sync was skipped, and null means no callback.
     */
    @SuppressLint("StaticFieldLeak")
    public void runAfterSync(final PageCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                if (isAdded() && getActivity() != null) {
                    AccountSync.sync(getActivity());
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                if (callback != null)
                    callback.a();
            }
        }.execute();
    }

    /**
     * After a subscription login, syncs and reads the balance: two or more subscriptions switch
     * back to the text with a toast, otherwise the selected subscription purchase is launched.
     */
    public final void checkSubscriptionStatus() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                AccountSync.sync(getContext());
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                if (!isAdded()) {
                    return;
                }

                LoadingIndicator.hide();

                ResultBalance res = AccountManager.getInstance(getContext().getApplicationContext()).getBalance();
                if (res != null) {
                    if (res.subscriptions != null && res.subscriptions.length >= 2) {
                        Toast.makeText(getContext().getApplicationContext(), R.string.already_subscribed, Toast.LENGTH_LONG).show();
                        resumeReadingView();
                    } else {
                        launchPurchase(selectedSku);
                    }
                }

            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                LoadingIndicator.show(getContext());
            }

        }.execute();
    }

    /**
     * Hides the purchase panel, shows the text container and runs setupLayout again.
     */
    public final void resumeReadingView() {
        showingBuyPrompt = false;
        readerTextContainer.setVisibility(View.VISIBLE);
        subscriptionView.setVisibility(View.GONE);
        setupLayout();
    }

    /**
     * Sends a buy-book event with the title and pageId to Mixpanel.
     */
    public final void logBuyBookEvent() {

        MixpanelAPI mixpanel = MixpanelAPI
                .getInstance(getContext(), getString(R.string.mixpannel_token));
        JSONObject logObj = new JSONObject();
        try {
            logObj.put("book_title", bookTitle);
            logObj.put("book_id", pageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track("LOG_BUY_BOOK_ACTION", logObj);
    }

    /**
     * Request codes match their callers: 41 from the login in buySku, 300 from card payment in
     * showCreditPurchase, and 100 from startNativeStore.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 41) {
            if (resultCode == Activity.RESULT_OK && selectedSku != null) {
                checkSubscriptionStatus();
            }
        } else if (requestCode == 300) {
            progressBar.setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                logBuyBookEvent();
                // After a card payment the account is synced, then refreshBalanceAndPurchase syncs
                // again before buying with the new credit.
                runAfterSync(new PageCallback() {
                    @Override
                    public void a() {
                        refreshBalanceAndPurchase();
                    }
                });
            }
        } else if (requestCode == 100) {
            progressBar.setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                logBuyBookEvent();
                // After a store checkout the account is synced twice in a row, the second time
                // from the first sync's callback.
                runAfterSync(new PageCallback() {
                    @Override
                    public void a() {
                        runAfterSync(null);
                    }
                });
            }
        }
    }

    /**
     * Asks the server what to do for this book; a null, empty or unexpected reply shows an error,
     * otherwise handleBuyResult acts on the returned action.
     */
    @SuppressLint("StaticFieldLeak")
    public final void startBuyFlow() {
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            public ApiResponse doInBackground(Void... params) {
                ApiClient client = ApiClient.getInstance(getContext());
                return client.getBuyIntent(pageInfo.getId());
            }

            @Override
            public void onPostExecute(ApiResponse result) {
                super.onPostExecute(result);
                LoadingIndicator.hide();

                if (result == null) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.error));
                    return;
                } else if (result.getResults().isEmpty()) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.error));
                    return;
                } else if (!(result.getResults().get(0) instanceof ResultBuyIntent)) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.error));
                    return;
                }
                ResultBuyIntent buyIntent = (ResultBuyIntent) result.getResults().get(0);

                handleBuyResult(buyIntent.action);
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                LoadingIndicator.show(getContext());
            }
        }.execute();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
            billingResult.getResponseCode();
        }
    }

    /**
     * Once connected, queries subscription details for skuIds; on success the tiles get the names
     * and promotion texts of plans 0 and 1, and their clicks buy the matching Play product. Fewer
     * than two plans makes planList.get(1) throw, which the catch absorbs with the tiles partly
     * filled.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.SUBS).build();

            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> details) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null) {
                        try {
                            monthlyTitleView.setText(planList.get(0).getName());
                            monthlyPromotionView.setText(planList.get(0).getPromotionText());
                            annualTitleView.setText(planList.get(1).getName());
                            annualPromotionView.setText(planList.get(1).getPromotionText());

                            if (details != null && !details.isEmpty()) {
                                monthlyBundleView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (skuFor(details, 0) != null) buySku(skuFor(details, 0));
                                    }
                                });

                                annualBundleView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (skuFor(details, 1) != null) {
                                            buySku(skuFor(details, 1));
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The details of plan i's SKU, null when Play did not return them.
     */
    public final SkuDetails skuFor(List<SkuDetails> details, int i) {
        // Matches by product id against plan i's bundle id, so the order in which Play returns the
        // details does not matter.
        for (SkuDetails sku : details) {
            if (sku.getSku().equals(planList.get(i).getBundleId())) return sku;
        }
        return null;
    }

    /**
     * Remembers the product, then either asks a logged-out user to log in, resuming through
     * request code 41, or launches the purchase at once.
     */
    public final void buySku(SkuDetails details) {
        selectedSku = details;

        if (AppSession.getInstance(getContext().getApplicationContext()).getUserId() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.login);
            builder.setMessage(R.string.error_login_to_sync);
            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getContext(), AccountActivity.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("continue", true);
                    startActivityForResult(intent, 41);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } else {
            launchPurchase(selectedSku);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Starts the Play purchase screen for the product; the billing client must exist and be
     * connected, which initBillingClient and onBillingSetupFinished arrange.
     */
    public final void launchPurchase(SkuDetails details) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        billingClient.launchBillingFlow(getActivity(), params).getResponseCode();
    }

    /**
     * A balance change showing more than one subscription switches the page back to text; all
     * sticky events are cleared first so they are not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BalanceChangedEvent event) {
        EventBus.getDefault().removeAllStickyEvents();

        ResultBalance res = AccountManager.getInstance(getContext().getApplicationContext()).getBalance();
        if (res != null && res.subscriptions != null && res.subscriptions.length > 1) {
            resumeReadingView();
        }
    }

    /**
     * Registering here makes EventBus deliver any sticky purchase event posted while the page was
     * stopped, so a book bought elsewhere unlocks when the page starts again.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unlocks only the page whose id matches the bought book, and clears its pending unlock so
     * onCreateView does not unlock it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookPurchasedEvent event) {
        if (event.bookId == pageId) {
            resumeReadingView();
            ReadingProgressStore.getInstance(getContext()).clearPendingUnlock(pageId);
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Adds a bundle banner in the space below the last text line when banners are enabled and at
     * least 50 dp is free; with a 1200 px view, text ending at 900 px and density 2, that is 150
     * dp. The banner is added once per root view.
     */
    public void updateSubscriptionView() {
        if (preferences == null || !preferences.isBundleBannerEnabled() || textView == null) {
            return;
        }
        Layout textViewLayout = textView.getLayout();
        FragmentActivity activity = getActivity();
        if (textViewLayout == null || activity == null) {
            return;
        }

        String text = textView.getText().toString().trim();
        // An empty page puts the banner at the top; otherwise it starts below the last line plus
        // the top padding, since getLineTop of the line count gives the bottom of the last line.
        int marginTop = text.isEmpty() ? 0 : (textViewLayout.getLineTop(textViewLayout.getLineCount()) + readerMetrics.getTopPadding());
        int height = textView.getHeight() - marginTop;

        height = UiUtils.pxToDp(height, activity);
        if (height < 50) { // 50dp min
            return;
        }

        if (bundleView != null && bundleView.getParent() != null && bundleView.getParent() == rootView) {
            return;
        }
        bundleView = BundleBannerFactory.createView(activity, BundleBannerFactory.sizeForHeight(height));

        if (bundleView == null) {
            return;
        }

        // A banner the factory returns with a parent is detached first, because a view can have
        // only one parent.
        if (bundleView.getParent() != null) {
            ((ViewGroup) bundleView.getParent()).removeView(bundleView);
        }

        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.topMargin = marginTop;
        rootView.addView(bundleView, bannerParams);
    }


    /**
     * Single-method callback used by runAfterSync; a() runs on the main thread after the sync.
     */
    public interface PageCallback {
        void a();
    }


}
