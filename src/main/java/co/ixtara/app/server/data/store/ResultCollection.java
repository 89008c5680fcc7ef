/*
 * Holds a named collection with an id and an array of ResultBook, which moves between JSON and an
 * Android Parcel or is built directly from values. The books array keeps the positions of the JSON
 * input. An entry that is not an object stays null in the array and goes back out as JSON null, so
 * the array length survives a JSON round trip.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultCollection implements Result {
    public final int collectionId;
    public final String collectionName;
    public ResultBook[] books;

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("collection_id", collectionId);
            object.put("collection_name", collectionName);

            JSONArray jsonArray = new JSONArray();
            for (ResultBook book:books)
                jsonArray.put(book == null ? JSONObject.NULL : book.toJson());

            object.put("books", jsonArray);
        }catch (Exception e) {
        }
        return object;
    }

    public ResultCollection(JSONObject object) {
        collectionId = object.optInt("collection_id");
        collectionName = object.optString("collection_name");
        JSONArray jsonArray = object.optJSONArray("books");
        // A missing or non-array "books" key gives an empty array rather than null.
        if (jsonArray == null)
            books = new ResultBook[0];
        else
            books = parseBooks(jsonArray);
    }

    public ResultCollection(int collectionId, String collectionName, ResultBook[] books) {
        this.collectionId = collectionId;
        this.collectionName = collectionName;
        // The caller's array reference is stored as is, so later changes the caller makes to that
        // array show up here.
        this.books = books;
    }

    /**
     * Maps each input index to the same output index. For example, [{...}, 5, {...}] gives [book,
     * null, book].
     */
    public final ResultBook[] parseBooks(JSONArray jsonArray) {
        int count = jsonArray.length();
        ResultBook[] books = new ResultBook[count];
        for (int index = 0; index < count; ++index) {
            JSONObject object = jsonArray.optJSONObject(index);
            if (object != null)
                books[index] = new ResultBook(object);
            else
                books[index] = null;
        }

        return books;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(collectionId);
        dest.writeString(collectionName);
        // Written last, after the id and name, so the Parcel constructor must read it last as
        // well.
        dest.writeTypedArray(books, flags);
    }

    public ResultCollection(Parcel in) {
        collectionId = in.readInt();
        collectionName = in.readString();
        books = in.createTypedArray(ResultBook.CREATOR);
    }

    public static final Creator<ResultCollection> CREATOR = new Creator<ResultCollection>() {
        @Override
        public ResultCollection createFromParcel(Parcel in) {
            return new ResultCollection(in);
        }

        @Override
        public ResultCollection[] newArray(int size) {
            return new ResultCollection[size];
        }
    };
}
