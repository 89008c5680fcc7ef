package co.ixtara.app;

import android.text.TextUtils;

import co.ixtara.app.server.data.store.ResultBook;

import java.io.File;
import java.io.Serializable;

/**
 * A book of the local library: its store ids, the downloaded file, prices, the reading position
 * (a source offset, or whole seconds for an audiobook) and whether that position is synced.
 */
public class Book implements Serializable {

    /** Store book id; also the key of the library and of the home widget's slots. */
    public int id;
    /** Store id of the book's file; marks, progress and the downloaded file name use it. */
    public int fileId;
    public String title = "";
    public String author = "";
    public String category = "";
    public double rating;
    /** "epub", "pdf" or "audio". */
    public String format = "epub";
    public boolean arabic;
    public String filePath;
    public String coverPath;
    public String coverUrl;
    public String url;
    public long sizeInBytes;
    public float price;
    public float priceUsd;
    public float retailPrice;
    public float retailPriceUsd;
    /** True once the user owns the whole book; a sample shows its preview share only. */
    public boolean purchased;
    public double previewPercentage = 100;
    /** Saved to the user's library (the save prompt on leaving the reader is then skipped). */
    public boolean inLibrary;

    public int position;
    public int duration;
    public int trackCount;
    public int startPosition;
    public int savedPosition;
    public int savedId;
    public double defaultProgress;
    public int lastLocation;
    public double readPercent;
    public boolean synced = true;

    public Book() {
    }

    /** The local record of a store book, before or after its file is downloaded. */
    public Book(ResultBook book) {
        id = book.bookId;
        fileId = book.bookfileId;
        title = book.title;
        author = book.authors.length > 0 ? book.authors[0].name : "";
        category = book.category;
        rating = Float.isNaN(book.rating) ? 0 : book.rating;
        format = TextUtils.isEmpty(book.fileType) ? "epub" : book.fileType;
        arabic = "ar".equals(book.language);
        coverUrl = book.coverThumbUrl;
        url = book.bookFileUrl;
        sizeInBytes = book.size;
        price = book.price;
        priceUsd = book.priceUsd;
        retailPrice = book.retailPrice;
        retailPriceUsd = book.retailPriceUsd;
        previewPercentage = Double.isNaN(book.previewPercentage) ? 100 : book.previewPercentage;
    }

    public int getId() {
        return id;
    }

    public int getFileId() {
        return fileId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public double getRating() {
        return rating;
    }

    public String getFormat() {
        return format == null ? "epub" : format;
    }

    public boolean isArabic() {
        return arabic;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getUrl() {
        return url;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public boolean isDownloaded() {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The last valid position: the audiobook's length in seconds. */
    public int getMaxPosition() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getSavedPosition() {
        return savedPosition;
    }

    public void setSavedPosition(int savedPosition) {
        this.savedPosition = savedPosition;
    }

    public int getSavedId() {
        return savedId;
    }

    public double getDefaultProgress() {
        return defaultProgress;
    }

    public int getLastLocation() {
        return lastLocation;
    }

    public double getReadPercent() {
        return readPercent;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
