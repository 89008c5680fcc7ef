/*
 * Pairs a subscription id with an expiry value for a book. The value is parsed from JSON, passed
 * through Parcels and written back by toJson. ResultBook uses the two-argument constructor to make
 * placeholders when an entry is missing.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBookSubscription implements Result {
    public static final Parcelable.Creator<ResultBookSubscription> CREATOR = new Creator<ResultBookSubscription>() {
        @Override
        public ResultBookSubscription createFromParcel(Parcel parcel) {
            return new ResultBookSubscription(parcel);
        }

        @Override
        public ResultBookSubscription[] newArray(int size) {
            return new ResultBookSubscription[size];
        }
    };

    public final int subscriptionId;
    /**
     * Stored as a long exactly as received; no conversion of units happens here.
     */
    public final long expiryDate;

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultBookSubscription(int subscriptionId, long expiryDate) {
        this.subscriptionId = subscriptionId;
        this.expiryDate = expiryDate;
    }

    public ResultBookSubscription(JSONObject json) {
        this.subscriptionId = json.optInt("subscription_id");
        // Missing keys yield 0 for both fields, unlike the -1 id of ResultBook's placeholder.
        this.expiryDate = json.optLong("expiry_date");
    }

    /**
     * Reads the int and then the long, the order writeToParcel writes them.
     */
    public ResultBookSubscription(Parcel parcel) {
        this.subscriptionId = parcel.readInt();
        this.expiryDate = parcel.readLong();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("subscription_id", this.subscriptionId);
            json.put("expiry_date", this.expiryDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getExpiryDate() {
        return this.expiryDate;
    }

    public int getSubscriptionId() {
        return this.subscriptionId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.subscriptionId);
        parcel.writeLong(this.expiryDate);
    }
}
