/*
 * Holds one category entry with a book flag, book count, parent id and title, and converts it
 * between JSON, an Android parcel and a string. toString() goes through toJson(). The parcel
 * constructor reads fields in the order writeToParcel writes them: category id, flag, count,
 * parent id, title.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

/**
 * Category entry built from JSON, a parcel, or an id and title. toJson() writes back the same keys the
 * JSON constructor reads.
 */
public class ResultSubCategory implements Result {
    public final int categoryId;
    public final boolean hasBook;
    public final int bookCount;
    public final int parentId;
    public final String title;

    @Override
    public JSONObject toJson() {
        JSONObject res = new JSONObject();

        try {
            res.put("category_id", categoryId);
            // The flag is written as 1 or 0, which the JSON constructor reads back as true and
            // false.
            res.put("book_id", hasBook ? 1 : 0);
            res.put("no_of_books", bookCount);
            res.put("parent_id", parentId);
            res.put("title", title);
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Builds an entry without server data: the flag is false, the count is 0 and the parent id is
     * 0.
     */
    public ResultSubCategory(int categoryId, String title) {
        this.categoryId = categoryId;
        this.hasBook = false;
        this.bookCount = 0;
        this.parentId = 0;
        this.title = title;
    }

    public ResultSubCategory(JSONObject json) {
        categoryId = json.optInt("category_id");
        // Only the value 1 sets the flag. A book_id of 7 reads as false, and toJson() then writes
        // it back as 0.
        hasBook = (json.optInt("book_id") == 1);
        bookCount = json.optInt("no_of_books");
        parentId = json.optInt("parent_id");
        title = json.optString("title");
    }

    public ResultSubCategory(Parcel source) {
        categoryId = source.readInt();
        // Any non-zero int means true here, while the JSON path accepts only 1. writeToParcel
        // writes 1 or 0, so both paths agree on round trips.
        hasBook = source.readInt() != 0;
        bookCount = source.readInt();
        parentId = source.readInt();
        title = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeInt(hasBook ? 1 : 0);
        dest.writeInt(bookCount);
        dest.writeInt(parentId);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<ResultSubCategory> CREATOR = new Parcelable.Creator<ResultSubCategory>() {
        @Override
        public ResultSubCategory createFromParcel(Parcel source) {
            return new ResultSubCategory(source);
        }

        @Override
        public ResultSubCategory[] newArray(int size) {
            return new ResultSubCategory[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }
}
