/*
 * Pairs a header string with one author for a content block of type "author". It is built from
 * JSON or a Parcel and written back to both. After JSON parsing the author is always set, because
 * a placeholder replaces a missing one.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCMSAuthor implements Result {
    public String header;
    public ResultAuthor author;

    public static final Parcelable.Creator<ResultCMSAuthor> CREATOR = new Creator<ResultCMSAuthor>() {
        @Override
        public ResultCMSAuthor createFromParcel(Parcel source) {
            return new ResultCMSAuthor(source);
        }

        @Override
        public ResultCMSAuthor[] newArray(int size) {
            return new ResultCMSAuthor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultCMSAuthor(JSONObject json){
        // A missing header becomes an empty string.
        header = json.optString("header","");
        JSONObject authorJson = json.optJSONObject("author");

        // The placeholder uses author id -1, unlike the id 0 placeholders in ResultBook.
        if(authorJson != null){
            author = new ResultAuthor(authorJson);
        }else {
            // invalid json
            author = new ResultAuthor(-1, "");
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("header", header);
            // Nests the author's four keys under "author", the same shape the JSON constructor
            // reads.
            json.put("author", this.author.toJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.header);
        dest.writeParcelable(this.author, flags);
    }

    /**
     * Reads the header and then the author written by writeParcelable, using ResultAuthor's class
     * loader to resolve it.
     */
    public ResultCMSAuthor(Parcel in) {
        this.header = in.readString();
        this.author = in.readParcelable(ResultAuthor.class.getClassLoader());
    }


}
