/*
 * Carries one book download between components as a Parcelable: the title, file id, url and book
 * id copied from a Book or a ResultBook, an internal flag, the destination path set after the file
 * is written, and optionally the ResultBook itself. writeToParcel and the Parcel constructor must
 * keep the same field order, because a Parcel is read back by position and not by name.
 */
package co.ixtara.app.services;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.Book;
import co.ixtara.app.server.data.store.ResultBook;

public class DownloadRequest implements Parcelable {

    public static final Parcelable.Creator<DownloadRequest> CREATOR
            = new Parcelable.Creator<DownloadRequest>() {
        public DownloadRequest createFromParcel(Parcel in) {
            return new DownloadRequest(in);
        }

        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };
    public final String title;
    public final int fileId;
    public final String url;
    public final int bookId;
    public final boolean isInternal;
    /**
     * Null until setFilePath is called after the bytes have been written.
     */
    public String filePath;
    /**
     * Stays null for a request built from a Book; only the ResultBook constructor fills it.
     */
    public ResultBook book;

    public ResultBook getBook() {
        return book;
    }

    public int getBookId() {
        return bookId;
    }

    public String getUrl() {
        return url;
    }

    public int getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int describeContents() {
        return 0;
    }

    // write your object's data to the passed-in Parcel
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeInt(fileId);
        out.writeString(url);
        out.writeInt(bookId);
        // The flag is written as 1 or 0 and read back as true for any nonzero int.
        out.writeInt(isInternal ? 1 : 0);
        out.writeString(filePath);
        // A null book is written as null and comes back as null from readParcelable.
        out.writeParcelable(book, flags);
    }

    public DownloadRequest(Book book) {
        this.title = book.getTitle();
        this.fileId = book.getFileId();
        this.url = book.getUrl();
        this.bookId = book.getId();
        // Both object constructors set isInternal to false, so it can only be true in a request
        // read from a Parcel.
        this.isInternal = false;
    }

    public DownloadRequest(ResultBook book) {
        this.title = book.title;
        this.fileId = book.bookfileId;
        this.url = book.bookFileUrl;
        this.bookId = book.bookId;
        this.isInternal = false;
        this.book = book;
    }

    // Restores the request's fields from a Parcel
    public DownloadRequest(Parcel in) {
        title = in.readString();
        fileId = in.readInt();
        url = in.readString();
        bookId = in.readInt();
        isInternal = in.readInt() != 0;
        filePath = in.readString();
        // The ResultBook class loader is passed so the nested Parcelable's class can be found
        // while unparceling.
        book = in.readParcelable(ResultBook.class.getClassLoader());
    }

}
