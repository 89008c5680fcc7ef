/*
 * Carries a book id and its access value as a server result, read from a JSON object and written
 * back to JSON or to a Parcel.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultBookAccess implements Result 
{
	public int bookId;
	public double bookAccess;
	
	public ResultBookAccess(JSONObject json) 
	{
		this.bookId = json.optInt("book_id");
		// A missing or non-numeric book_access becomes 1.0, not 0: {"book_id":7} gives bookId 7
		// and bookAccess 1.0.
		this.bookAccess = json.optDouble("book_access", 1.0);
	}

	@Override
	public JSONObject toJson() 
	{
		JSONObject json = new JSONObject();
		try {
			json.put("book_id", this.bookId);
			json.put("book_access", this.bookAccess);
		} catch (JSONException e) {
			// A failed put is only logged, and the object returned keeps whatever keys were added
			// before it.
			e.printStackTrace();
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
		// Int then double; the Parcel constructor must read them in this order.
		dest.writeInt(bookId);
		dest.writeDouble(bookAccess);
	}
	
	public ResultBookAccess(Parcel in) 
	{
		bookId = in.readInt();
		bookAccess = in.readDouble();
	}
	
	public static final Parcelable.Creator<ResultBookAccess> CREATOR =
	    	new Parcelable.Creator<ResultBookAccess>() {
	        @Override
			public ResultBookAccess createFromParcel(Parcel in) {
	            return new ResultBookAccess(in);
	        }

	        @Override
			public ResultBookAccess[] newArray(int size) {
	            return new ResultBookAccess[size];
	        }
	    };
}
