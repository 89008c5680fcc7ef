/*
 * Holds a publisher record: description, book count, id and title. It is built from JSON or from
 * an id and name, turned back to JSON, and passed through an Android Parcel in a fixed field
 * order.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultPublisher implements Result {

    public final String description;
    public final int noOfBooks;
    public final int publisherId;
    public final String title;

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("description", description);
            object.put("no_of_books", noOfBooks);
            object.put("publisher_id", publisherId);
            object.put("title", title);

        }catch (Exception e) {
        }
        return object;
    }

    /**
     * Returns the same value as the public publisherId field.
     */
    public int getPublisherId(){

    return publisherId;
    }

    public ResultPublisher(JSONObject object) {
        // A missing key gives "" for text fields and 0 for numbers, so no field is null after
        // parsing.
        description = object.optString("description");
        noOfBooks = object.optInt("no_of_books");
        publisherId = object.optInt("publisher_id");
        title = object.optString("title");
    }

    /**
     * Used when only id and name are known: the description is empty and the count is 0, so toJson
     * still writes all four keys.
     */
    public ResultPublisher(int pubId, String publisherName) {
        description = "";
        title = publisherName;
        publisherId = pubId;
        noOfBooks = 0;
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
        // This order (description, count, id, title) must match the reads in the Parcel
        // constructor.
        dest.writeString(description);
        dest.writeInt(noOfBooks);
        dest.writeInt(publisherId);
        dest.writeString(title);
    }

    public ResultPublisher(Parcel in) {
        description = in.readString();
        noOfBooks = in.readInt();
        publisherId = in.readInt();
        title = in.readString();
    }

    public static final Creator<ResultPublisher> CREATOR = new Creator<ResultPublisher>() {
        @Override
        public ResultPublisher createFromParcel(Parcel in) {
            return new ResultPublisher(in);
        }

        @Override
        public ResultPublisher[] newArray(int size) {
            return new ResultPublisher[size];
        }
    };
}
