/*
 * Holds one ledger entry: id, type, amount, amount in USD, status, creation text, source type and
 * a nested source record. The source is a ResultBook when the source type equals "BOOK" ignoring
 * case, and a ResultTransaction otherwise. The Parcel constructor applies the same test to the
 * source type it has just read, to choose the class loader for the source.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultLedgerItem implements Result {

    public final int id;
    public final String type;
    public final float amount;
    public final float amountUsd;
    public final String status;
    public final String created;
    public final String sourceType;
    public final Result source;

    public ResultLedgerItem(JSONObject object) {
        id = object.optInt("id", 0);
        // The "CREDIT" default applies only when the key is absent.
        type = object.optString("type", "CREDIT");
        // Amounts are read as double and narrowed to float, so a missing key gives 0.0 and
        // precision beyond float is lost.
        amount = (float) object.optDouble("amount", 0.0d);
        amountUsd = (float) object.optDouble("amount_usd", 0.0d);
        status = object.optString("status");
        created = object.optString("created");
        sourceType = object.optString("source_type");
        JSONObject sourceJson = object.optJSONObject("source");
        // optString gives "" for a missing "source_type", so that case falls through to
        // ResultTransaction. A missing or non-object "source" reads as an empty one.
        if (sourceJson == null)
            sourceJson = new JSONObject();
        // The match ignores case, so "book" and "Book" both give a ResultBook.
        if (sourceType.equalsIgnoreCase("BOOK"))
            source = new ResultBook(sourceJson);
        else
            source = new ResultTransaction(sourceJson);
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("type", type);
            object.put("amount", amount);
            object.put("amount_usd", amountUsd);
            object.put("status", status);
            object.put("created", created);
            object.put("source_type", sourceType);
            // From the JSON constructor, source is never null, so the nested object is always
            // produced.
            object.put("source", source.toJson());
        } catch (Exception e) {
        }
        return object;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeFloat(amount);
        dest.writeFloat(amountUsd);
        dest.writeString(status);
        dest.writeString(created);
        dest.writeString(sourceType);
        // The source type is written before the source because the reader needs it to pick the
        // class loader.
        dest.writeParcelable(source, flags);
    }

    public ResultLedgerItem(Parcel in) {
        id = in.readInt();
        type = in.readString();
        amount = in.readFloat();
        amountUsd = in.readFloat();
        status = in.readString();
        created = in.readString();
        sourceType = in.readString();
        // The choice uses sourceType, read just above, with the same case-insensitive "BOOK" test
        // as the JSON constructor.
        source = in.readParcelable((sourceType.equalsIgnoreCase("BOOK")
                ? ResultBook.class
                : ResultTransaction.class).getClassLoader());
    }

    public static final Creator<ResultLedgerItem> CREATOR = new Creator<ResultLedgerItem>() {
        @Override
        public ResultLedgerItem createFromParcel(Parcel in) {
            return new ResultLedgerItem(in);
        }

        @Override
        public ResultLedgerItem[] newArray(int size) {
            return new ResultLedgerItem[size];
        }
    };
}
