/*
 * Holds a header string and one ResultBook, and moves them between JSON and an Android Parcel. The
 * JSON constructor never leaves book null: a missing or non-object "book" key gives an empty
 * ResultBook. The Parcel constructor reads header and then book, the same order writeToParcel
 * writes them.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCMSBook implements Result {

    public String header;
    public ResultBook book;

    public ResultCMSBook (JSONObject object) {
        // A missing "header" key becomes "" rather than null.
        header = object.optString("header", "");
        JSONObject bookJson = object.optJSONObject("book");
        if (bookJson != null)
            book = new ResultBook(bookJson);
        else
            book = new ResultBook();
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("header", header);
            object.put("book", book.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(header);
        // writeParcelable records the book's class with its data, so the reader can rebuild it
        // through ResultBook's class loader.
        dest.writeParcelable(book, flags);
    }

    public ResultCMSBook(Parcel in) {
        header = in.readString();
        book = in.readParcelable(ResultBook.class.getClassLoader());
    }

    public static final Creator<ResultCMSBook> CREATOR = new Creator<ResultCMSBook>() {
        @Override
        public ResultCMSBook createFromParcel(Parcel in) {
            return new ResultCMSBook(in);
        }

        @Override
        public ResultCMSBook[] newArray(int size) {
            return new ResultCMSBook[size];
        }
    };

}
