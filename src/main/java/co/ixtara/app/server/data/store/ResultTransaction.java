/*
 * Holds a transaction's description and type, built from JSON or a parcel and written back to
 * either. toString() prints the JSON form. The parcel constructor reads the description and then
 * the type, the order writeToParcel writes them.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultTransaction implements Result {
    public final String description;
    public final String type;

    @Override
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("description", description);
            res.put("type", type);
        } catch (Exception e) {
        }
        return res;
    }

    public ResultTransaction(JSONObject json) {
        // Only the JSON path upper-cases the type, so "credit" becomes "CREDIT". A missing key
        // gives "", so toUpperCase is never called on null. The parcel path keeps what was
        // written, which is already upper-cased when the object came from JSON.
        description = json.optString("description");        type = json.optString("type").toUpperCase();
    }

    public ResultTransaction(Parcel source) {
        description = source.readString();
        type = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(type);
    }

    public static final Parcelable.Creator<ResultTransaction> CREATOR = new Parcelable.Creator<ResultTransaction>() {
        @Override
        public ResultTransaction createFromParcel(Parcel source) {
            return new ResultTransaction(source);
        }

        @Override
        public ResultTransaction[] newArray(int size) {
            return new ResultTransaction[size];
        }
    };
    
    @Override
    public String toString() {
        return toJson().toString();
    }
}
