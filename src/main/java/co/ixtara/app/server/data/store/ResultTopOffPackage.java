/*
 * Holds one top-off package with an amount, a bonus, display strings and two prices, read from
 * JSON or a parcel and written back to either. compareTo sorts instances by amount, and toString()
 * prints the JSON form. The parcel constructor reads in the same order writeToParcel writes: three
 * ints, four strings, then the two floats.
 */
package co.ixtara.app.server.data.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ResultTopOffPackage implements Result, Comparable<ResultTopOffPackage> {
    public final int id;
    public final int amount;
    public final int bonus;
    public final String name;
    public final String bundle;
    public final String color;
    public final String offerDesc;
    public final float  priceUsd;
    public final float price;

    public ResultTopOffPackage(JSONObject json) {
        id = json.optInt("id");
        amount = json.optInt("amount");
        bonus = json.optInt("bonus");
        name = json.optString("name");
        bundle = json.optString("bundle");
        color = json.optString("color");
        offerDesc = json.optString("offer_desc");
        // optDouble returns NaN for a missing or non-numeric key, so both float prices can hold
        // NaN.
        priceUsd = (float) json.optDouble("price_usd");
        price = (float) json.optDouble("price");
    }

    @Override
    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("id", id);
            j.put("amount", amount);
            j.put("bonus", bonus);
            j.put("name", name);
            j.put("bundle", bundle);
            j.put("color", color);
            j.put("offer_desc", offerDesc);
            j.put("price_usd", priceUsd);
            j.put("price", price);
        } catch (JSONException e) {
        }
        return j;
    }

    @SuppressLint("DefaultLocale")
    public String getFormatedPrice(Context c){
        // Prints price with two decimals after a fixed prefix. The 1 is a minimum width that never
        // pads, so 9.5 prints as 9.50. String.format uses the default locale, so the decimal
        // separator follows the device settings.
        return String.format("\u0631.\u0633 %1$1.2f",price);
    }

    public ResultTopOffPackage(Parcel source) {
        id = source.readInt();
        amount = source.readInt();
        bonus = source.readInt();
        name = source.readString();
        bundle = source.readString();
        color = source.readString();
        offerDesc = source.readString();
        // Reads the two floats last, matching the end of writeToParcel.
        priceUsd = source.readFloat();
        price = source.readFloat();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(amount);
        dest.writeInt(bonus);
        dest.writeString(name);
        dest.writeString(bundle);
        dest.writeString(color);
        dest.writeString(offerDesc);
        dest.writeFloat(priceUsd);
        dest.writeFloat(price);
    }

    public static final Parcelable.Creator<ResultTopOffPackage> CREATOR = new Parcelable.Creator<ResultTopOffPackage>() {
        @Override
        public ResultTopOffPackage createFromParcel(Parcel source) {
            return new ResultTopOffPackage(source);
        }

        @Override
        public ResultTopOffPackage[] newArray(int size) {
            return new ResultTopOffPackage[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public int compareTo(ResultTopOffPackage other) {
        // A null other sorts after this package.
        if(other == null)return -1;
        // Orders by amount only, ascending. Amounts 500 and 100 give 1, so the 100 package comes
        // first in a sort, and equal amounts give 0 whatever the prices.
        if(this.amount > other.amount)return 1;
        else if(this.amount == other.amount) return 0;
        else return -1;
    }
}
