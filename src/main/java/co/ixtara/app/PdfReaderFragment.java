package co.ixtara.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.widgets.TouchImageView;

import com.jarir.reader.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF book a page at a time, each page drawn by the platform's PdfRenderer to the pager's
 * size and zoomable. It opens at the page saved as the book's position and saves the page reached.
 * A book not bought shows its preview share, then a page that leads to the store's buy flow, until
 * it is bought (BookPurchasedEvent) or the server's library says the account has it (a pending unlock).
 */
public class PdfReaderFragment extends ReaderFragment {
    public Book book;
    public ViewPager pager;
    public PdfRenderer renderer;
    /** The pages the reader may read: all of a bought book, the preview of a sample. */
    public int readablePages;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        book = ((ReaderActivity) requireActivity()).book;
        View view = inflater.inflate(R.layout.fragment_pdf_reader, container, false);
        pager = view.findViewById(R.id.pdf_pager);
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(book.getFilePath()), ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException e) {
            UiUtils.showToast(requireActivity(), getString(R.string.book_not_found_error));
            requireActivity().finish();
            return view;
        }
        int pages = renderer.getPageCount();
        readablePages = book.purchased ? pages : Math.max(1, (int) Math.ceil(pages * book.previewPercentage / 100));
        pager.setAdapter(new PagesAdapter());
        if (ReadingProgressStore.getInstance(requireContext()).hasPendingUnlock(book.getId())) {
            onEvent(new BookPurchasedEvent(book.getId()));
        }
        ReadingHistory history = ReadingHistory.getInstance(requireContext());
        history.updateTimestamp(book.getId(), System.currentTimeMillis() / 1000);
        Book stored = Database.getInstance(requireContext()).getBookById(book.getId());
        pager.setCurrentItem(Math.min(stored != null ? stored.getPosition() : book.getPosition(), readablePages - 1), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                if (page < readablePages) {
                    ReadingHistory.getInstance(requireContext()).saveProgress(book.getId(), page, 100.0 * (page + 1) / renderer.getPageCount());
                }
            }
        });
        return view;
    }

    /** Draws one page, as large as fits the size, on white. */
    public final Bitmap render(int index, int width, int height) {
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        PdfRenderer.Page page = renderer.openPage(index);
        float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        return bitmap;
    }

    /** The readable pages, and after a sample's the page that leads to buying the book. */
    public class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return readablePages + (book.purchased ? 0 : 1);
        }

        /** Every page is made again when the pages change (the buy page becomes a book page). */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page;
            if (position == readablePages) {
                page = LayoutInflater.from(container.getContext()).inflate(R.layout.pdf_buy_page, container, false);
                page.findViewById(R.id.buy_book_layout).setOnClickListener(v ->
                        startActivity(new Intent(requireContext(), NativeStoreActivity.class).putExtra("book_id", book.getId())));
            } else {
                TouchImageView image = new TouchImageView(container.getContext(), null);
                image.setImageBitmap(render(position, container.getWidth(), container.getHeight()));
                image.setOnClickListener(v -> helper.toggleBars());
                page = image;
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    @Override
    public void onVolumeUpKey() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public void onVolumeDownKey() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /** A purchase of this book lifts the sample gate: all its pages are shown. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookPurchasedEvent event) {
        if (event.bookId == book.getId() && !book.purchased) {
            book.purchased = true;
            Database.getInstance(requireContext()).updateBook(book);
            ReadingProgressStore.getInstance(requireContext()).clearPendingUnlock(book.getId());
            readablePages = renderer.getPageCount();
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (renderer != null) {
            renderer.close();
        }
    }
}
