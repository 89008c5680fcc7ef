/*
 * Holds one author record and moves it between forms: it is built from a JSON object or read back
 * from a Parcel, and written out again by toJson and writeToParcel. The two-argument constructor
 * makes placeholder authors. Other results use these placeholders when an author entry is missing
 * or is not an object.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.JsonField;
import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultAuthor implements Result {
    public static final Parcelable.Creator<ResultAuthor> CREATOR = new Creator<ResultAuthor>() {
        @Override
        public ResultAuthor createFromParcel(Parcel parcel) {
            return new ResultAuthor(parcel);
        }

        @Override
        public ResultAuthor[] newArray(int size) {
            return new ResultAuthor[size];
        }
    };
    @JsonField("author_id")
    public final int authorId;
    @JsonField("name")
    public final String name;
    @JsonField("description")
    public final String description;
    @JsonField("image")
    public final String image;

    /**
     * Description and image get empty strings instead of null, so a placeholder such as
     * ResultAuthor(0, "") writes the same four keys as a parsed author.
     */
    public ResultAuthor(int authorId, String name) {
        this.authorId = authorId;
        this.name = name;
        this.description = "";
        this.image = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultAuthor(JSONObject json) {
        // optInt yields 0 when "author_id" is missing or not numeric.
        this.authorId = json.optInt("author_id");
        // Fall back to "title" when the payload has no "name"
        // If neither "name" nor "title" is present, name is the empty string.
        this.name = json.optString(json.has("name") ? "name" : "title");
        this.description = json.optString("description");
        this.image = json.optString("image");
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    public ResultAuthor(Parcel parcel) {
        this.authorId = parcel.readInt();
        this.name = parcel.readString();
        this.description = parcel.readString();
        this.image = parcel.readString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("author_id", this.authorId);
            object.put("name", this.name);
            object.put("description", this.description);
            object.put("image", this.image);
            return object;
        } catch (Exception e) {
            return object;
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.authorId);
        parcel.writeString(this.name);
        parcel.writeString(this.description);
        parcel.writeString(this.image);
    }
}
