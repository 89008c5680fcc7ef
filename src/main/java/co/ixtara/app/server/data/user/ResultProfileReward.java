/*
 * Holds one profile reward with a property name, reward id, description, float amount and
 * completion flag, converted between JSON and a parcel. The amount may be NaN: toJson() leaves it
 * out, and the parcel carries NaN through unchanged.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultProfileReward implements Result{

    public final String property;
    public final int rewardId;
    public final boolean complete;
    public final String description;
    public final float amount;

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try{
            j.put("property",property);
            j.put("reward_id",rewardId);
            j.put("description",description);
            // JSONObject.put rejects NaN with a JSONException. Without this check, the complete
            // key after it would be lost to that exception.
            if (!Float.isNaN(amount)) j.put("amount",amount);
            j.put("complete",complete?1:0);
        }catch (JSONException e){

        }
        return j;
    }

    public ResultProfileReward(JSONObject json) {
        this.property = json.optString("property");
        this.rewardId = json.optInt("reward_id");
        this.description = json.optString("description");
        // A missing amount gives NaN, which toJson() leaves out.
        this.amount = (float) json.optDouble("amount");
        // Any non-zero value counts as complete, so 2 reads as true and toJson() writes it back as
        // 1.
        this.complete = json.optInt("complete")!=0;
    }

    public ResultProfileReward(Parcel source) {
        property = source.readString();
        rewardId = source.readInt();
        description = source.readString();
        // The parcel order is string, int, string, float, int, which differs from the field
        // declaration order; only writeToParcel's order has to match.
        amount = source.readFloat();
        complete = source.readInt()!=0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(property);
        dest.writeInt(rewardId);
        dest.writeString(description);
        dest.writeFloat(amount);
        // The flag is written as 1 or 0, which the parcel constructor reads back with != 0.
        dest.writeInt(complete?1:0);
    }

    public static final Parcelable.Creator<ResultProfileReward> CREATOR = new Parcelable.Creator<ResultProfileReward>() {
        @Override
        public ResultProfileReward createFromParcel(Parcel source) {
            return new ResultProfileReward(source);
        }

        @Override
        public ResultProfileReward[] newArray(int size) {
            return new ResultProfileReward[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }
}
