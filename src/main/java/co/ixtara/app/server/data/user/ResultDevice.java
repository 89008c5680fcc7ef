/*
 * Holds one device entry with string id, deviceUid and deviceName fields and two int fields,
 * created and lastLogin. It converts between JSON, a parcel and the JSON text from toString().
 * Both JSON directions use the same key spellings.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultDevice implements Result {
    public final String id;
    public final String deviceUid;
    public final String deviceName;
    public final int created;
    public final int lastLogin;

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            // The keys mix camelCase (deviceUID, deviceName) with snake_case (last_login). The
            // constructor reads the same spellings, so both must change together.
            json.put("deviceUID", deviceUid);
            json.put("deviceName", deviceName);
            json.put("created", created);
            json.put("last_login", lastLogin);
            return json;
        } catch (Exception e) {
            // Any failure gives an empty object, not a partial one.
            return new JSONObject();
        }
    }

    public ResultDevice(JSONObject json) {
        id = json.optString("id");
        deviceUid = json.optString("deviceUID");
        deviceName = json.optString("deviceName");
        // A missing created or last_login reads as 0.
        created = json.optInt("created", 0);
        lastLogin = json.optInt("last_login", 0);
    }

    /**
     * Reads three strings and then two ints, the order writeToParcel writes them.
     */
    public ResultDevice(Parcel source) {
        id = source.readString();
        deviceUid = source.readString();
        deviceName = source.readString();
        created = source.readInt();
        lastLogin = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(deviceUid);
        dest.writeString(deviceName);
        dest.writeInt(created);
        dest.writeInt(lastLogin);
    }

    public static final Parcelable.Creator<ResultDevice> CREATOR = new Parcelable.Creator<ResultDevice>() {
        @Override
        public ResultDevice createFromParcel(Parcel source) {
            return new ResultDevice(source);
        }

        @Override
        public ResultDevice[] newArray(int size) {
            return new ResultDevice[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }
}
