/*
 * Holds a saved payment method: id, type, description, a default flag and a server flag. It moves
 * between JSON and an Android Parcel. When JSON has no "type", the type comes from the
 * description's text before the first '@', lowercased. getMaskedNumber and getIconRes both switch
 * on type to give the display text and the icon resource.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import com.jarir.reader.R;

import org.json.JSONObject;

public class ResultPaymentMethod implements Result {
    public final int id;
    public final String type;
    public final String description;
    public final boolean isDefault;
    public final boolean isFromServer;

    public ResultPaymentMethod(JSONObject object) {
        id = object.optInt("id");
        description = object.optString("description");
        // For example, a description of "Visa@1234" with no "type" key gives the type "visa". A
        // description without '@' gives "".
        String fallbackType = description.contains("@") ?
                description.substring(0, description.indexOf('@')).toLowerCase() : "";
        type = object.optString("type", fallbackType);
        isDefault = object.optInt("default") != 0;
        // A missing "isFromServer" key defaults to 1, so it reads as true.
        isFromServer = object.optInt("isFromServer", 1) != 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("description", description);
            object.put("type", type);
            object.put("default", isDefault ? 1 : 0);
            object.put("isFromServer", isFromServer ? 1 : 0);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Returns the description text after the first '@'. With no '@', indexOf gives -1, so the
     * whole description is used. For example, "visa@1234" gives "xxxx-xxxx-xxxx-1234".
     */
    public String getMaskedNumber()
    {
        switch (type) {
            case "visa":
            case "master": {
                return "xxxx-xxxx-xxxx-" + description.substring(description.indexOf('@')
                        +1, description.length());
            }
            case "paypal": {
                // Only the PayPal branch lowercases, so "paypal@AbC" gives "abc".
                return description.substring(description.indexOf('@')+1, description.length())
                        .toLowerCase();
            }
            case "new paypal":
            case "new credit card": {
                // The two "new" entries show their description unchanged.
                return description;
            }
            // Any unknown type is masked the same way as a card.
            default:
                return "xxxx-xxxx-xxxx-" + description.substring(description.indexOf('@')
                        +1, description.length());
        }
    }

    public int getIconRes() {
        switch (type) {
            case "visa": return R.drawable.payment_visa;
            case "master": return R.drawable.payment_master;
            case "paypal":
            case "new paypal": return R.drawable.payment_paypal;
            case "new credit card": return R.drawable.new_credit_card;
            // An unrecognised type falls back to the Visa icon.
            default: return R.drawable.payment_visa;
        }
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
        dest.writeString(description);
        // Booleans go out as single bytes, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (isDefault ? 1 : 0));
        dest.writeByte((byte) (isFromServer ? 1 : 0));
    }

    public ResultPaymentMethod(Parcel in) {
        id = in.readInt();
        type = in.readString();
        description = in.readString();
        isDefault = in.readByte() != 0;
        isFromServer = in.readByte() != 0;
    }

    public static final Creator<ResultPaymentMethod> CREATOR = new Creator<ResultPaymentMethod>() {
        @Override
        public ResultPaymentMethod createFromParcel(Parcel in) {
            return new ResultPaymentMethod(in);
        }

        @Override
        public ResultPaymentMethod[] newArray(int size) {
            return new ResultPaymentMethod[size];
        }
    };
}
