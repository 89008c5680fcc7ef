/*
 * Holds a subscription's id, name, status code and text, expiry as an int and a string, and a
 * message. It is filled from JSON, from a parcel, or from just an id and name, and written back to
 * JSON or a parcel. The fields are public and mutable, with getters beside them. The @JsonField
 * values repeat the keys that the JSON constructor and toJson() spell out by hand, so a key change
 * has to be made in all three places.
 */
package co.ixtara.app.server.data.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.JsonField;
import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultSubscription implements Result {

    @JsonField("subscription_id")
    public int subscriptionId;

    @JsonField("subscription_name")
    public String subscriptionName;

    @JsonField("status_string")
    public String statusString;

    @JsonField("status")
    public int status;

    @JsonField("expiry_date")
    public int expiryDate;

    @JsonField("expiry_date_string")
    public String expiryDateString;

    @JsonField("message")
    public String message;

    /**
     * The remaining strings stay null and the ints stay 0. JSONObject.put with a null value
     * removes the key, so toJson() on such an instance omits those string keys.
     */
    public ResultSubscription(int subscriptionId, String subscriptionName) {
        this.subscriptionId = subscriptionId;
        this.subscriptionName = subscriptionName;
    }

    public ResultSubscription(JSONObject json) {
        // optInt and optString return 0 and "" for missing keys, so an instance built from JSON
        // has no null strings, unlike one from the two-argument constructor.
        subscriptionId = json.optInt("subscription_id");
        subscriptionName = json.optString("subscription_name");
        statusString = json.optString("status_string");
        status = json.optInt("status");
        // optInt truncates a fractional number, so 1.9 reads as 1, and it also parses a numeric
        // string such as "12".
        expiryDate = json.optInt("expiry_date");
        expiryDateString = json.optString("expiry_date_string");
        message = json.optString("message");
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("subscription_id", subscriptionId);
            j.put("subscription_name", subscriptionName);
            j.put("status_string", statusString);
            j.put("status", status);
            j.put("expiry_date", expiryDate);
            j.put("expiry_date_string", expiryDateString);
            j.put("message", message);
        } catch (JSONException e) {
            // A failing put is only logged, and the keys put before it stay in the returned
            // object.
            e.printStackTrace();
        }
        return j;
    }

    public int getExpiryDate() {
        return expiryDate;
    }

    public String getExpiryDateString() {
        return expiryDateString;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public String getMessage() {
        return message;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusString() {
        return statusString;
    }

    /**
     * Reads in the order writeToParcel writes: an int, two strings, two ints, two strings.
     * Changing one side without the other shifts every later field.
     */
    public ResultSubscription(Parcel source) {
        subscriptionId = source.readInt();
        subscriptionName = source.readString();
        statusString = source.readString();
        status = source.readInt();
        expiryDate = source.readInt();
        expiryDateString = source.readString();
        message = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subscriptionId);
        dest.writeString(subscriptionName);
        dest.writeString(statusString);
        dest.writeInt(status);
        dest.writeInt(expiryDate);
        dest.writeString(expiryDateString);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<ResultSubscription> CREATOR = new Parcelable.Creator<ResultSubscription>() {
        @Override
        public ResultSubscription createFromParcel(Parcel source) {
            return new ResultSubscription(source);
        }

        @Override
        public ResultSubscription[] newArray(int size) {
            return new ResultSubscription[size];
        }
    };
}
