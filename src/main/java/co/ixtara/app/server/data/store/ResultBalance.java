/*
 * Holds an account balance in two currencies plus the list of subscriptions reported with it. The
 * JSON constructor reads the amounts and passes the subscriptions array to parseSubscriptions. The
 * Parcel constructor and writeToParcel mirror each other field by field, and toJson rebuilds a
 * JSON object from the stored values.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.subscription.ResultSubscription;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultBalance implements Result {
        public static final Parcelable.Creator<ResultBalance> CREATOR = new Creator<ResultBalance>() {
            @Override
            public ResultBalance createFromParcel(Parcel parcel) {
                return new ResultBalance(parcel);
            }

            @Override
            public ResultBalance[] newArray(int size) {
                return new ResultBalance[size];
            }
        };

        /**
         * Integer part of the SAR amount, kept alongside the float value; for example a payload
         * SAR of 12.75 gives sarWhole 12 and sar 12.75.
         */
        public final int sarWhole;
        public final float sar;
        public final float usd;
        public final ResultSubscription[] subscriptions;

        @Override
        public int describeContents() {
            return 0;
        }

        public ResultBalance(JSONObject json) {
            // The cast truncates toward zero, so -3.9 becomes -3; a missing SAR key gives 0.
            this.sarWhole = (int) json.optDouble("SAR", 0.0);
            this.sar = (float) json.optDouble("SAR", 0.0);
            this.usd = (float) json.optDouble("USD", 0.0);
            JSONArray array = json.optJSONArray("subscriptions");
            if (array != null) {
                this.subscriptions = parseSubscriptions(array);
            } else {
                // Without a subscriptions array the balance still carries one placeholder
                // subscription built from (0, ""), so after JSON parsing the array has at least
                // that entry.
                this.subscriptions = new ResultSubscription[]{new ResultSubscription(0, "")};
            }
        }

        public ResultBalance(Parcel parcel) {
            this.sarWhole = parcel.readInt();
            this.sar = parcel.readFloat();
            this.usd = parcel.readFloat();
            // Must stay after the two floats, matching the order writeToParcel uses, and is
            // rebuilt with ResultSubscription's CREATOR.
            this.subscriptions = parcel.createTypedArray(ResultSubscription.CREATOR);
        }

        @Override
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("SAR", this.sarWhole);
                object.put("SAR", this.sar);
                object.put("USD", this.usd);
                JSONArray array = new JSONArray();
                for (ResultSubscription r : this.subscriptions) {
                    array.put(r.toJson());
                }
                object.put("subscriptions", array);
                return object;
            } catch (Exception e) {
                return object;
            }
        }

        public final ResultSubscription[] parseSubscriptions(JSONArray array) {
            int length = array.length();
            ResultSubscription[] result = new ResultSubscription[length];
            // Each index keeps its position: an entry that is not a JSON object becomes a (0, "")
            // placeholder instead of being dropped. The result length therefore always equals the
            // array length.
            for (int i = 0; i < length; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result[i] = new ResultSubscription(item);
                } else {
                    result[i] = new ResultSubscription(0, "");
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.sarWhole);
            parcel.writeFloat(this.sar);
            parcel.writeFloat(this.usd);
            parcel.writeTypedArray(this.subscriptions, flags);
        }
    }
