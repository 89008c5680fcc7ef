/*
 * Holds one region with an int id and three strings: country, name and nameAr. It converts between
 * JSON, a parcel and the JSON text returned by toString(), using the same keys in both JSON
 * directions.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultRegion implements Result {
    public final int id;
    public final String country;
    public final String name;
    public final String nameAr;

    @Override
    public JSONObject toJson() {
        JSONObject res = new JSONObject();

        try {
            res.put("id", id);
            res.put("country", country);
            res.put("name", name);
            res.put("name_ar", nameAr);
        }
        catch (Exception e){}

        return res;
    }

    public ResultRegion(JSONObject json) {
        // A missing id reads as 0, and missing strings read as "".
        id = json.optInt("id");
        country = json.optString("country");
        name = json.optString("name");
        nameAr = json.optString("name_ar");
    }

    /**
     * Reads an int and then three strings, the order writeToParcel writes them.
     */
    public ResultRegion(Parcel source) {
        id = source.readInt();
        country = source.readString();
        name = source.readString();
        nameAr = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(country);
        dest.writeString(name);
        dest.writeString(nameAr);
    }

    public static final Parcelable.Creator<ResultRegion> CREATOR = new Parcelable.Creator<ResultRegion>() {
        @Override
        public ResultRegion createFromParcel(Parcel source) {
            return new ResultRegion(source);
        }

        @Override
        public ResultRegion[] newArray(int size) {
            return new ResultRegion[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }
}
