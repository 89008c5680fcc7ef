/*
 * Holds one status string as a server result that can be turned into JSON, or passed between
 * Android components in a Parcel and rebuilt through CREATOR.
 */
package co.ixtara.app.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultStatus implements Result
{
    public final String status;

    public ResultStatus(String status)
    {
        this.status = status;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            // putOpt adds nothing when status is null, so toJson then yields {} rather than a null
            // entry.
            json.putOpt("status", status);
        }
        catch (JSONException e)
        {
        }
        return json;
    }

    @Override
    public String toString()
    {
        // Gives the JSON text, e.g. {"status":"ok"} for status "ok".
        return this.toJson().toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parcel holds only this string, and the Parcel constructor reads it back in the same
        // order.
        dest.writeString(status);
    }

    public ResultStatus(Parcel in)
    {
        status = in.readString();
    }

    public static final Parcelable.Creator<ResultStatus> CREATOR =
            new Parcelable.Creator<ResultStatus>()
            {
                @Override
                public ResultStatus createFromParcel(Parcel in)
                {
                    return new ResultStatus(in);
                }

                @Override
                public ResultStatus[] newArray(int size)
                {
                    return new ResultStatus[size];
                }
            };
}
