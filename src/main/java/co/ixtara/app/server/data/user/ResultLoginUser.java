/*
 * Holds a login result: the user, an access token, and arrays of devices, social-link ints and
 * profile rewards. The JSON constructor accepts each list as an array, as a single object or
 * value, or as absent, and always leaves every array non-null. toJson() writes each list back as
 * an array. Parcel reading and writing both go user, token, devices, social links, rewards, with
 * nested objects handled by their own classes.
 */
package co.ixtara.app.server.data.user;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultLoginUser implements Result {
    public final ResultUser user;
    public final String accessToken;
    public final ResultDevice[] devices;
    public final int[] socialLinks;
    public final ResultProfileReward[] profileRewards;

    @Override
    public JSONObject toJson() {
        // A null user or a null array makes a call here throw, and the catch then returns an empty
        // object instead of a partial one.
        try {
            JSONObject json = new JSONObject();
            // A null array slot is written as JSON null, which reads back as a null slot.
            json.put("user", user.toJson());
            json.put("access_token", accessToken);
            JSONArray array = new JSONArray();
            for (ResultDevice d : devices) {
                array.put(d == null ? JSONObject.NULL : d.toJson());
            }
            json.put("devices", array);
            array = new JSONArray();
            for (int i : socialLinks)
                array.put(i);
            json.put("social_links", array);
            array = new JSONArray();
            for (ResultProfileReward reward : profileRewards)
                array.put(reward == null ? JSONObject.NULL : reward.toJson());
            json.put("profile_rewards", array);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public ResultLoginUser(JSONObject json) {
        // optJSONArray returns null when the key is missing or holds a non-array, which sends
        // control to the single-object check.
        JSONArray array = json.optJSONArray("devices");
        if (array != null) {
            devices = new ResultDevice[array.length()];
            for (int i = 0; i < devices.length; i++) {
                // An element that is not an object leaves its slot null, so [{...}, 5] gives a
                // two-slot array with slot 1 null.
                JSONObject j = array.optJSONObject(i);
                if (j != null) {
                    devices[i] = new ResultDevice(j);
                }
            }
        } else {
            // A lone object becomes a one-element array. Anything else gives an empty array, so
            // devices is never null on this path.
            JSONObject j = json.optJSONObject("devices");
            if (j != null) {
                devices = new ResultDevice[1];
                devices[0] = new ResultDevice(j);
            } else {
                devices = new ResultDevice[0];
            }
        }
        array = json.optJSONArray("social_links");
        if (array != null) {
            socialLinks = new int[array.length()];
            for (int i = 0; i < socialLinks.length; i++)
                socialLinks[i] = array.optInt(i);
        } else if (json.has("social_links")) {
            // Without an array a single value still gives one element; an absent key gives none.
            socialLinks = new int[1];
            // For example, "social_links": 3 gives {3}, and a non-numeric value gives {0}.
            socialLinks[0] = json.optInt("social_links");
        } else {
            socialLinks = new int[0];
        }

        // Rewards follow the same array, single-object and empty rules as devices.
        array = json.optJSONArray("profile_rewards");
        if (array != null) {
            profileRewards = new ResultProfileReward[array.length()];
            for(int i=0; i<profileRewards.length; i++){
                JSONObject j = array.optJSONObject(i);
                if(j!=null){
                    profileRewards[i] = new ResultProfileReward(j);
                }
            }
        }else {
            JSONObject j = json.optJSONObject("profile_rewards");
            if(j!=null){
                profileRewards = new ResultProfileReward[1];
                profileRewards[0] = new ResultProfileReward(j);
            }else profileRewards = new ResultProfileReward[0];
        }

        // A missing or non-object user reads as an empty one, so user is never null.
        JSONObject userJson = json.optJSONObject("user");
        user = new ResultUser(userJson != null ? userJson : new JSONObject());
        // A missing token reads as "".
        accessToken = json.optString("access_token");
    }

    public ResultLoginUser(Parcel source) {
        // Passing ResultUser's class loader lets readParcelable load the class it finds in the
        // parcel.
        user = source.readParcelable(ResultUser.class.getClassLoader());
        accessToken = source.readString();
        // createTypedArray returns null for a null array written by writeTypedArray, and null
        // slots for null elements.
        devices = source.createTypedArray(ResultDevice.CREATOR);
        socialLinks = source.createIntArray();
        profileRewards = source.createTypedArray(ResultProfileReward.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the parcel constructor exactly.
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.accessToken);
        dest.writeTypedArray(this.devices, flags);
        dest.writeIntArray(this.socialLinks);
        dest.writeTypedArray(this.profileRewards, flags);
    }

    public static final Parcelable.Creator<ResultLoginUser> CREATOR = new Parcelable.Creator<ResultLoginUser>() {
        public ResultLoginUser createFromParcel(Parcel source) {
            return new ResultLoginUser(source);
        }

        public ResultLoginUser[] newArray(int size) {
            return new ResultLoginUser[size];
        }
    };

    @Override
    public String toString() {
        return toJson().toString();
    }
}
