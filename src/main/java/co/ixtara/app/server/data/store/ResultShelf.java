/*
 * Holds a shelf: name, id, a mutable book count and an array of ResultUserBook. It moves between
 * JSON and an Android Parcel and also declares Serializable. JSON parsing keeps array positions:
 * entries that are not objects become null slots, and toJson writes them back as JSON null.
 * toString gives a readable summary rather than JSON.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUserBook;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultShelf implements Result, Serializable {

    public final ResultUserBook[] books;
    public final String name;
    public final int id;
    /**
     * noOfBooks is taken from "no_of_books" and is not derived from books.length, so the two can
     * differ.
     */
    public int noOfBooks;

    public ResultShelf(JSONObject object) {
        name = object.optString("name");
        id = object.optInt("id");
        noOfBooks = object.optInt("no_of_books");
        JSONArray jsonArray = object.optJSONArray("books");
        // A missing or non-array "books" key gives an empty array, so books is never null from
        // this constructor.
        if (jsonArray == null)
            books = new ResultUserBook[0];
        else
            books = parseBooks(jsonArray);
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("id", id);
            object.put("no_of_books", noOfBooks);
            JSONArray jsonArray = new JSONArray();
            for (ResultUserBook book:books)
                jsonArray.put(book == null ? JSONObject.NULL : book.toJson());
            object.put("books", jsonArray);
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the partly built object is returned.
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Returns an array the same length as the input. For example, [{...}, "x"] gives [book, null].
     */
    public final ResultUserBook[] parseBooks(JSONArray jsonArray) {
        int count = jsonArray.length();
        ResultUserBook[] books = new ResultUserBook[count];
        for (int index = 0; index < count; ++index) {
            JSONObject object = jsonArray.optJSONObject(index);
            if (object != null)
                books[index] = new ResultUserBook(object);
            else
                books[index] = null;
        }

        return books;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Arrays.toString calls each book's toString and prints "null" for empty slots.
        return "ResultShelf{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", numberOfBooks=" + noOfBooks +
                ", books=" + Arrays.toString(books) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(id);
        parcel.writeInt(noOfBooks);
        // The array is written last, so the Parcel constructor reads name, id and count before it.
        parcel.writeTypedArray(books, flags);
    }

    public ResultShelf(Parcel in) {
        name = in.readString();
        id = in.readInt();
        noOfBooks = in.readInt();
        books = in.createTypedArray(ResultUserBook.CREATOR);
    }

    public static final Creator<ResultShelf> CREATOR = new Creator<ResultShelf>() {
        @Override
        public ResultShelf createFromParcel(Parcel in) {
            return new ResultShelf(in);
        }

        @Override
        public ResultShelf[] newArray(int size) {
            return new ResultShelf[size];
        }
    };
}
