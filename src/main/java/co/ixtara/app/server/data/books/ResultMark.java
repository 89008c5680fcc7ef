/*
 * Holds a mark record, made of a book file id, a from/to offset pair, a color, display text and a
 * type, read from server JSON and written back to JSON or through a Parcel in one fixed field
 * order.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONObject;

public class ResultMark implements Result
{
	public final int bookfileId;
	public final int fromOffset;
	public final int toOffset;
	public final int markColor;
	public final String displayText;
	public final int type;

	public ResultMark(JSONObject json)
	{
		// Missing keys leave the int fields 0 and displayText an empty string, so no field is null
		// after this constructor.
		bookfileId = json.optInt("bookfile_id");
		fromOffset = json.optInt("from_offset");
		toOffset = json.optInt("to_offset");
		markColor = json.optInt("mark_color");
		displayText = json.optString("display_text");
		type = json.optInt("type");
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("bookfile_id", bookfileId);
			json.put("from_offset", fromOffset);
			json.put("to_offset", toOffset);
			json.put("mark_color", markColor);
			json.put("display_text", this.displayText);
			json.put("type", this.type);
		}
		catch (Exception e)
		{
		}
		// Reached even after a failed put, with only the keys added before it.
		return json;
	}

	@Override
	public String toString()
	{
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
		// Field order here must match the Parcel constructor exactly, since a Parcel stores values
		// without names.
		dest.writeInt(bookfileId);
		dest.writeInt(fromOffset);
		dest.writeInt(toOffset);
		dest.writeInt(markColor);
		dest.writeString(displayText);
		dest.writeInt(type);
	}

	public ResultMark(Parcel in)
	{
		bookfileId = in.readInt();
		fromOffset = in.readInt();
		toOffset = in.readInt();
		markColor = in.readInt();
		// Unlike the JSON constructor, this can leave displayText null if null was written.
		displayText = in.readString();
		type = in.readInt();
	}

	public static final Parcelable.Creator<ResultMark> CREATOR =
	new Parcelable.Creator<ResultMark>()
	{
		@Override
		public ResultMark createFromParcel(Parcel in)
		{
			return new ResultMark(in);
		}

		@Override
		public ResultMark[] newArray(int size)
		{
			return new ResultMark[size];
		}
	};
}
