/*
 * Holds one country entry whose five fields are all strings: id, language, flag, name and nameAr.
 * It converts between JSON, a parcel and the JSON text returned by toString(). Each conversion
 * handles the same five fields in the same order.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultCountry implements Result {
    public final String id;
    public final String language;
    public final String flag;
    public final String name;
    public final String nameAr;

    @Override
    public JSONObject toJson() {
        JSONObject res = new JSONObject();

        try {
            res.put("id", id);
            res.put("language", language);
            res.put("flag", flag);
            res.put("name", name);
            res.put("name_ar", nameAr);
        }
        catch (Exception e){}

        return res;
    }

    public ResultCountry(JSONObject json) {
        // The id is read as a string, so a numeric id of 12 is kept as "12". Missing keys give "".
        id = json.optString("id");
        language = json.optString("language");
        flag = json.optString("flag");
        name = json.optString("name");
        nameAr = json.optString("name_ar");
    }

    /**
     * Reads five strings in the order writeToParcel writes them.
     */
    public ResultCountry(Parcel source) {
        id = source.readString();
        language = source.readString();
        flag = source.readString();
        name = source.readString();
        nameAr = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here has to be mirrored in the parcel constructor above.
        dest.writeString(id);
        dest.writeString(language);
        dest.writeString(flag);
        dest.writeString(name);
        dest.writeString(nameAr);
    }

    public static final Parcelable.Creator<ResultCountry> CREATOR = new Parcelable.Creator<ResultCountry>() {
        @Override
        public ResultCountry createFromParcel(Parcel source) {
            return new ResultCountry(source);
        }

        @Override
        public ResultCountry[] newArray(int size) {
            return new ResultCountry[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }
}
