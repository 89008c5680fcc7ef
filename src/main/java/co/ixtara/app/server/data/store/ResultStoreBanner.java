/*
 * Holds a store banner: type, title, source data and three image URLs. It is built from JSON, from
 * a type alone, or from an Android Parcel. The JSON and type-only constructors set every field to
 * a string and never to null: a missing JSON key gives "".
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultStoreBanner implements Result {
    public final String type, sourceData, title;
    public final String imageUrl, imageUrlX2, imageUrlX3;

    public ResultStoreBanner(JSONObject object) {
        type = object.optString("type");
        // The explicit "" default matches what optString gives for the other keys, so every
        // missing key becomes "".
        title = object.optString("title", "");
        sourceData = object.optString("source_data");
        imageUrl = object.optString("image_url");
        imageUrlX2 = object.optString("image_url_x2");
        imageUrlX3 = object.optString("image_url_x3");
    }

    /**
     * Every field except type is set to "", so toJson still writes all six keys.
     */
    public ResultStoreBanner(String type) {
        this.type = type;
        sourceData = "";
        title = "";
        imageUrl = "";
        imageUrlX2 = "";
        imageUrlX3 = "";
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("title", title);
            object.put("source_data", sourceData);
            object.put("image_url", imageUrl);
            object.put("image_url_x2", imageUrlX2);
            object.put("image_url_x3", imageUrlX3);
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
    public String toString() {
        // sourceData is labelled "id" here and printed without quotes, unlike the other fields.
        return "ResultStoreBanner{" +
                "id=" + sourceData +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", imageUrlX2='" + imageUrlX2 + '\'' +
                ", imageUrlX3='" + imageUrlX3 + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel order is type, title, sourceData, then the three URLs, which differs from the
        // declaration order. The Parcel constructor must read in this same order.
        parcel.writeString(type);
        parcel.writeString(title);
        parcel.writeString(sourceData);
        parcel.writeString(imageUrl);
        parcel.writeString(imageUrlX2);
        parcel.writeString(imageUrlX3);
    }

    public ResultStoreBanner(Parcel in) {
        type = in.readString();
        title = in.readString();
        sourceData = in.readString();
        imageUrl = in.readString();
        imageUrlX2 = in.readString();
        imageUrlX3 = in.readString();
    }

    public static final Creator<ResultStoreBanner> CREATOR = new Creator<ResultStoreBanner>() {
        @Override
        public ResultStoreBanner createFromParcel(Parcel in) {
            return new ResultStoreBanner(in);
        }

        @Override
        public ResultStoreBanner[] newArray(int size) {
            return new ResultStoreBanner[size];
        }
    };
}
