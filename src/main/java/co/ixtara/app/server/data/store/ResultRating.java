/*
 * Holds one user's rating of a book: book id, rate, comment, creation time as an int, user id,
 * avatar and display name. It is built from JSON, from explicit values, or from an Android Parcel.
 * Both the JSON constructor and the value constructor turn each newline in the comment into a
 * space. Only the JSON constructor drops avatars that do not start with "http".
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultRating implements Result {

    public final int bookId;
    public final int rate;
    public final String comment;
    public final int created;
    public final int userId;
    public final String avatar;
    public final String displayName;

    public ResultRating(JSONObject object){
        bookId = object.optInt("book_id", 0);
        rate = object.optInt("rate", 0);
        // For example, "good\nbook" becomes "good book". Only '\n' is replaced.
        comment = object.optString("comment").replace("\n", " ");
        created = object.optInt("created", 0);
        userId = object.optInt("user_id", 0);
        String avatarUrl = object.optString("avatar");
        // Both "http" and "https" pass this check. A missing avatar arrives as "", which fails it
        // and becomes null.
        if(!avatarUrl.startsWith("http")){
            avatarUrl = null;
        }
        avatar = avatarUrl;
        displayName = object.optString("display_name");
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("book_id", bookId);
            object.put("rate", rate);
            object.put("comment", comment);
            object.put("created", created);
            object.put("user_id", userId);
            // org.json's put with a null value removes the key, so a null avatar leaves no
            // "avatar" key, and parsing that output gives null again.
            object.put("avatar", avatar);
            object.put("display_name", displayName);
        }catch (Exception e) {
        }
        return object;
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
        // The write order must match the reads in the Parcel constructor.
        dest.writeInt(bookId);
        dest.writeInt(rate);
        dest.writeString(comment);
        dest.writeInt(created);
        dest.writeInt(userId);
        dest.writeString(avatar);
        dest.writeString(displayName);
    }

    public ResultRating(Parcel in) {
        bookId = in.readInt();
        rate = in.readInt();
        comment = in.readString();
        created = in.readInt();
        userId = in.readInt();
        avatar = in.readString();
        displayName = in.readString();
    }

    public static final Creator<ResultRating> CREATOR = new Creator<ResultRating>() {
        @Override
        public ResultRating createFromParcel(Parcel in) {
            return new ResultRating(in);
        }

        @Override
        public ResultRating[] newArray(int size) {
            return new ResultRating[size];
        }
    };



    /**
     * Unlike the JSON constructor, this one keeps the avatar as given without the "http" check.
     * The comment must not be null.
     */
    public ResultRating(int bookId, int userId, int rate, String comment, String avatar, String displayName){
        this.bookId = bookId;
        this.rate = rate;
        this.comment = comment.replace("\n", " ");
        // Current time in whole seconds, cut to int. For example, 12,345,678 ms gives 12,345.
        created = (int) (System.currentTimeMillis() / 1000);
        this.userId = userId;
        this.avatar = avatar;
        this.displayName = displayName;
    }

}
