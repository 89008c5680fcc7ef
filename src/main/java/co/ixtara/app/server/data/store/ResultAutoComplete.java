/*
 * Represents one autocomplete suggestion with a title, a type string and a numeric id, parsed from
 * JSON and carried through Parcels. toString returns only the title, so anything that renders the
 * object as text shows just that title.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.JsonField;
import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultAutoComplete implements Result {
    public static final Parcelable.Creator<ResultAutoComplete> CREATOR = new Creator<ResultAutoComplete>() {
        @Override
        public ResultAutoComplete createFromParcel(Parcel parcel) {
            return new ResultAutoComplete(parcel);
        }

        @Override
        public ResultAutoComplete[] newArray(int size) {
            return new ResultAutoComplete[size];
        }
    };

    @JsonField("title")
    public String title;
    @JsonField("type")
    public String type;
    @JsonField("id")
    public int id;

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultAutoComplete(JSONObject json) {
        this.title = json.optString("title");
        this.type = json.optString("type");
        // A missing or non-numeric id becomes -1 rather than the optInt default of 0.
        this.id = json.optInt("id", -1);
    }

    /**
     * Reads title, type and id in the same order writeToParcel writes them.
     */
    public ResultAutoComplete(Parcel parcel) {
        this.title = parcel.readString();
        this.type = parcel.readString();
        this.id = parcel.readInt();
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("title", this.title);
            object.put("type", this.type);
            object.put("id", this.id);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.type);
        parcel.writeInt(this.id);
    }
}
