/*
 * Wraps one token string that travels only through an Android Parcel. toJson returns an empty
 * object, so the token never appears in JSON or in toString.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultSingleLoginToken implements Result {

    public final String token;

    public ResultSingleLoginToken(String token) {
        this.token = token;
    }

    @Override
    public JSONObject toJson() {
        // A new empty object is returned each time, so toString always gives "{}".
        return new JSONObject();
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
        // The token is the only field written, and the Parcel constructor reads it back.
        dest.writeString(token);
    }

    public ResultSingleLoginToken(Parcel in) {
        token = in.readString();
    }

    public static final Creator<ResultSingleLoginToken> CREATOR = new Creator<ResultSingleLoginToken>() {
        @Override
        public ResultSingleLoginToken createFromParcel(Parcel in) {
            return new ResultSingleLoginToken(in);
        }

        @Override
        public ResultSingleLoginToken[] newArray(int size) {
            return new ResultSingleLoginToken[size];
        }
    };
}
