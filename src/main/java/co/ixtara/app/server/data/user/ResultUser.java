/*
 * Holds one user record read from a server JSON object, with every field final and set once by
 * either constructor. The JSON constructor fills defaults for missing or null keys, toJson writes
 * the same keys back with flags as 1 or 0, and toString prints that JSON. writeToParcel and the
 * Parcel constructor move the same fields through an Android Parcel in one fixed order, and
 * CREATOR rebuilds instances on the receiving side.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultUser implements Result {

    public final String id;
    public final int regType;
    public final String nickname;
    public final String gender;
    public final String fullName;
    public final String firstName;
    public final String lastName;
    public final String dateOfBirth;
    public final String mobile;
    public final String avatar;
    public final ResultCountry country;
    public final ResultRegion region;
    public final boolean privacy;
    public final boolean registered;
    public final boolean passwordSet;
    public final boolean verified;
    public final boolean emailSet;
    public final ResultCountry countryViaIp;
    public final String email;
    public final int deviceLimit;


    /**
     * Reads every key through opt or isNull, so an empty object yields empty strings, false flags,
     * regType 0, null nested objects and a device limit of 3.
     */
    public ResultUser(JSONObject data) {
        id = data.optString("id");
        gender = data.optString("gender");
        // isNull is true both for a missing key and for a JSON null, and either case stores an
        // empty string; id and gender skip this check and take optString's result directly.
        firstName = data.isNull("firstName") ? "" : data.optString("firstName");
        lastName = data.isNull("lastName") ? "" : data.optString("lastName");
        dateOfBirth = data.isNull("date_of_birth") ? "" : data.optString("date_of_birth");
        mobile = data.isNull("mobile") ? "" : data.optString("mobile");
        // Flags arrive as integers: any nonzero value such as 2 counts as true, and a missing key
        // reads as 0 and so false.
        passwordSet = data.optInt("passwordSet") != 0;
        avatar = data.isNull("avatar") ? "" : data.optString("avatar");
        nickname = data.isNull("nickname") ? "" : data.optString("nickname");
        privacy = data.optInt("privacy") != 0;
        fullName = data.isNull("fullName") ? "" : data.optString("fullName");
        email = data.isNull("email") ? "" : data.optString("email");
        registered = data.optInt("registered") != 0;
        emailSet = data.optInt("email_set") != 0;
        verified = data.optInt("verified") != 0;
        regType = data.optInt("regType");

        // optJSONObject gives null when the key is missing or holds something other than an
        // object, so country, region and countryViaIp may each be null.
        JSONObject jsonCountry = data.optJSONObject("country");
        country = jsonCountry == null ? null : new ResultCountry(jsonCountry);
        JSONObject jsonRegion = data.optJSONObject("region");
        region = jsonRegion == null ? null : new ResultRegion(jsonRegion);
        JSONObject jsonIpCountry = data.optJSONObject("country_via_ip");
        countryViaIp = jsonIpCountry == null ? null : new ResultCountry(jsonIpCountry);

        // The fallback 3 applies only when device_limit is absent or not numeric; an explicit 0 is
        // kept.
        deviceLimit = data.optInt("device_limit", 3);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("regType", regType);
            data.put("nickname", nickname);
            data.put("gender", gender);
            data.put("fullName", fullName);
            data.put("firstName", firstName);
            data.put("lastName", lastName);
            data.put("date_of_birth", dateOfBirth);
            data.put("mobile", mobile);
            data.put("avatar", avatar);
            // put with a null value leaves the key out, so a missing country is read back as null
            // rather than as an object.
            data.put("country", country == null ? null : country.toJson());
            data.put("region", region == null ? null : region.toJson());
            data.put("privacy", privacy ? 1 : 0);
            data.put("registered", registered ? 1 : 0);
            data.put("email_set", emailSet ? 1 : 0);
            data.put("verified", verified ? 1 : 0);
            data.put("passwordSet", passwordSet ? 1 : 0);
            data.put("country_via_ip", countryViaIp == null ? null : countryViaIp.toJson());
            data.put("email", email);
            data.put("device_limit", deviceLimit);
            return data;
        } catch (Exception e) {
            return new JSONObject();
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
        dest.writeString(id);
        dest.writeInt(regType);
        dest.writeString(nickname);
        dest.writeString(gender);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(dateOfBirth);
        dest.writeString(mobile);
        dest.writeString(avatar);
        // A null nested object may be written here, and readParcelable then returns null for it.
        dest.writeParcelable(country, 0);
        dest.writeParcelable(region, 0);
        dest.writeByte(privacy ? (byte) 1 : (byte) 0);
        dest.writeByte(registered ? (byte) 1 : (byte) 0);
        dest.writeByte(emailSet ? (byte) 1 : (byte) 0);
        dest.writeByte(verified ? (byte) 1 : (byte) 0);
        dest.writeByte(passwordSet ? (byte) 1 : (byte) 0);
        dest.writeParcelable(countryViaIp, 0);
        dest.writeString(email);
        dest.writeInt(deviceLimit);
    }

    public ResultUser(Parcel in) {
        id = in.readString();
        regType = in.readInt();
        nickname = in.readString();
        gender = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        dateOfBirth = in.readString();
        mobile = in.readString();
        avatar = in.readString();
        country = in.readParcelable(ResultCountry.class.getClassLoader());
        region = in.readParcelable(ResultRegion.class.getClassLoader());
        privacy = in.readByte() != 0;
        registered = in.readByte() != 0;
        emailSet = in.readByte() != 0;
        verified = in.readByte() != 0;
        passwordSet = in.readByte() != 0;
        countryViaIp = in.readParcelable(ResultCountry.class.getClassLoader());
        email = in.readString();
        deviceLimit = in.readInt();
    }

    public static final Parcelable.Creator<ResultUser> CREATOR = new Parcelable.Creator<ResultUser>() {
        @Override
        public ResultUser createFromParcel(Parcel in) {
            return new ResultUser(in);
        }

        @Override
        public ResultUser[] newArray(int size) {
            return new ResultUser[size];
        }
    };
}
