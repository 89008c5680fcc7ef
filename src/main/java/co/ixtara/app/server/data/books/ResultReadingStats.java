/*
 * Holds reading statistics from the server: day, hour and minute counts, a total in minutes, pages
 * read, and three chart arrays of labels, minutes and pages. The JSON constructor fills the arrays
 * through ApiResponse helpers, toJson turns them back into JSON arrays, and the Parcel methods
 * copy every field in one fixed order.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.ApiResponse;
import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultReadingStats implements Result
{
	public final int days;
	public final int hours;
	public final int minutes;
	public final int totalInMinutes;
	public final int pagesRead;
	public final String[] chartValueLabels;
	public final int[] chartValueMinutes;
	public final int[] chartValuePages;

	public ResultReadingStats(JSONObject json)
	{
		days = json.optInt("days");
		hours = json.optInt("hours");
		minutes = json.optInt("minutes");
		// Each count is read on its own; nothing here computes totalInMinutes from days, hours and
		// minutes, and a missing key gives 0.
		totalInMinutes = json.optInt("total_in_minutes");
		pagesRead = json.optInt("pages_read");

		// The three arrays are kept separate, and nothing here checks that they have the same
		// length.
		chartValueLabels = ApiResponse.parseStrings(json.optJSONArray("chart_value_labels"));
		chartValueMinutes = ApiResponse.parseInts(json.optJSONArray("chart_value_minutes"));
		chartValuePages = ApiResponse.parseInts(json.optJSONArray("chart_value_pages"));
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("days", days);
			result.put("hours", hours);
			result.put("minutes", minutes);
			result.put("total_in_minutes", totalInMinutes);
			result.put("pages_read", pagesRead);

			JSONArray labelsJson = new JSONArray();
			// If an array is null, this for-each throws, and the catch below returns the object
			// with only the keys already put.
			for (String label : this.chartValueLabels)
			{
				labelsJson.put(label);
			}
			result.put("chart_value_labels", labelsJson);

			JSONArray minutesJson = new JSONArray();
			for (int minutesValue : this.chartValueMinutes)
			{
				minutesJson.put(minutesValue);
			}
			result.put("chart_value_minutes", minutesJson);

			JSONArray pagesJson = new JSONArray();
			for (int pagesValue : this.chartValuePages)
			{
				pagesJson.put(pagesValue);
			}
			result.put("chart_value_pages", pagesJson);
		}
		catch (Exception e)
		{
		}
		return result;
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
		dest.writeInt(days);
		dest.writeInt(hours);
		dest.writeInt(minutes);
		dest.writeInt(totalInMinutes);
		dest.writeInt(pagesRead);

		// writeStringArray and writeIntArray record the length first, so a null array survives the
		// round trip and comes back null from the create calls.
		dest.writeStringArray(chartValueLabels);
		dest.writeIntArray(chartValueMinutes);
		dest.writeIntArray(chartValuePages);
	}

	public ResultReadingStats(Parcel in)
	{
		days = in.readInt();
		hours = in.readInt();
		minutes = in.readInt();
		totalInMinutes = in.readInt();
		pagesRead = in.readInt();

		// Reads the arrays in the same order writeToParcel wrote them.
		chartValueLabels = in.createStringArray();
		chartValueMinutes = in.createIntArray();
		chartValuePages = in.createIntArray();
	}

	public static final Parcelable.Creator<ResultReadingStats> CREATOR =
	new Parcelable.Creator<ResultReadingStats>()
	{
		@Override
		public ResultReadingStats createFromParcel(Parcel in)
		{
			return new ResultReadingStats(in);
		}

		@Override
		public ResultReadingStats[] newArray(int size)
		{
			return new ResultReadingStats[size];
		}
	};
}
