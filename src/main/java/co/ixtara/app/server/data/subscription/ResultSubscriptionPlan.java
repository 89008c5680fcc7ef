/*
 * Holds one subscription plan: an id, name, bundle id, two double prices and a promotion text. It
 * is built from JSON or a parcel and written back to either with the same keys. If a put fails,
 * toJson() logs the error and returns whatever keys were already added.
 */
package co.ixtara.app.server.data.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultSubscriptionPlan implements Result {

    public int id;
    public String name;
    public String bundleId;
    public double price;
    public double priceUsd;
    public String  promotionText;

    public ResultSubscriptionPlan(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        // A missing name or bundle_id reads as "".
        bundleId = json.optString("bundle_id");
        // The 0.0 defaults keep NaN out of both prices, so toJson() can put them without a
        // JSONException.
        price = json.optDouble("price", 0.0);
        priceUsd = json.optDouble("price_usd", 0.0);
        // A missing promotion_text gives "" through the explicit fallback, the same as optString's
        // own default.
        promotionText = json.optString("promotion_text", "");
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", id);
            j.put("name", name);
            j.put("bundle_id", bundleId);
            j.put("price", price);
            j.put("price_usd", priceUsd);
            j.put("promotion_text", promotionText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getName() {
        return name;
    }

    public String getPromotionText() {
        return promotionText;
    }

    /**
     * Field order must match writeToParcel: an int, two strings, two doubles, one string. The
     * prices stay doubles on both sides, so no precision is lost in a round trip.
     */
    public ResultSubscriptionPlan(Parcel source) {
        id = source.readInt();
        name = source.readString();
        bundleId = source.readString();
        price = source.readDouble();
        priceUsd = source.readDouble();
        promotionText = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here has to be mirrored in the parcel constructor above.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(bundleId);
        dest.writeDouble(price);
        dest.writeDouble(priceUsd);
        dest.writeString(promotionText);
    }

    public static final Parcelable.Creator<ResultSubscriptionPlan> CREATOR = new Parcelable.Creator<ResultSubscriptionPlan>() {
        @Override
        public ResultSubscriptionPlan createFromParcel(Parcel source) {
            return new ResultSubscriptionPlan(source);
        }

        @Override
        public ResultSubscriptionPlan[] newArray(int size) {
            return new ResultSubscriptionPlan[size];
        }
    };
}
