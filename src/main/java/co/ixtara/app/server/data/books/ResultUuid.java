/*
 * Wraps a single uuid string from server JSON, which can be written back to JSON or through a
 * Parcel.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultUuid implements Result
{
	public final String uuid;

	public ResultUuid(JSONObject json)
	{
		// A missing uuid key gives an empty string, not null.
		uuid = json.optString("uuid");
	}

	/**
	 * Unlike ResultStatus, this class has no toString override, so printing it gives Object's
	 * default text instead of JSON.
	 */
	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("uuid", uuid);
		}
		catch (JSONException e)
		{
		}
		return json;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This string is the only field in the parcel, and the Parcel constructor reads it back.
		dest.writeString(uuid);
	}

	public ResultUuid(Parcel in)
	{
		uuid = in.readString();
	}

	public static final Parcelable.Creator<ResultUuid> CREATOR =
	new Parcelable.Creator<ResultUuid>()
	{
		@Override
		public ResultUuid createFromParcel(Parcel in)
		{
			return new ResultUuid(in);
		}

		@Override
		public ResultUuid[] newArray(int size)
		{
			return new ResultUuid[size];
		}
	};
}
