/*
 * Carries a purchase instruction made of an action string and a tier id string. It is read from
 * JSON or a Parcel and can be written back to either form.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBuyIntent implements Result {

    public static final Parcelable.Creator<ResultBuyIntent> CREATOR = new Creator<ResultBuyIntent>() {
        @Override
        public ResultBuyIntent createFromParcel(Parcel in) {
            return new ResultBuyIntent(in);
        }

        @Override
        public ResultBuyIntent[] newArray(int size) {
            return new ResultBuyIntent[size];
        }
    };

    public String action;
    public String tierId;

    public ResultBuyIntent(JSONObject json){
        this.action = json.optString("action");
        // The key is "tier-id" with a hyphen, unlike the underscore keys of the other results, and
        // toJson writes the same key.
        this.tierId = json.optString("tier-id");
    }

    /**
     * Reads action and then tierId, matching writeToParcel.
     */
    public ResultBuyIntent(Parcel in) {
        action = in.readString();
        tierId = in.readString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try{
            json.put("action", action);
            json.put("tier-id", tierId);
            return json;
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action);
        dest.writeString(this.tierId);
    }
}
