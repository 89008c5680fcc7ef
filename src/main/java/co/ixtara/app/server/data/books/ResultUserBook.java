/*
 * Holds one book record: ids, titles and categories, file details, reading position, authors,
 * prices, subscriptions offered and an access value. The JSON constructor fills every field with
 * fallbacks for missing keys, using parseStrings and parseSubscriptions for the two arrays. toJson
 * writes a subset of the fields back, while writeToParcel and the Parcel constructor copy all of
 * them in one fixed order, with subscriptions passed through ResultBookSubscription.CREATOR.
 */
package co.ixtara.app.server.data.books;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.store.ResultBookSubscription;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultUserBook implements Result
{
	public final int userBookId;
	public final int bookId;
	public final int bookfileId;
	public final String title;
	public final String subTitle;
	public final String category;
	public final String parentCategory;
	public final String childCategory;

	public final String language;
	public final String bookFileUrl;
	public final String bookFileMd5;
	public final int position;
	public final int positionDate;
	public final int size;
	public final int numberOfPages;
	public final String[] authorsName;
	public final String fileType;
	public final String readingTime;
	public final double rating;
	public final ResultBookSubscription[] subscriptionsAvailable;
	public final float price;
	public final float priceUsd;
	public final float retailPrice;
	public final float retailPriceUsd;
	public final double bookAccess;
	public final long dateAdded;
	public final String coverThumbUrl;

	public ResultUserBook(JSONObject json)
	{
		// Missing int keys give 0 and missing string keys give an empty string, so these string
		// fields are never null after JSON parsing.
		userBookId = json.optInt("id");
		bookId = json.optInt("book_id");
		bookfileId = json.optInt("bookfile_id");
		title = json.optString("title");
		subTitle = json.optString("sub_title");
		category = json.optString("category");
		parentCategory = json.optString("parent_category");
		childCategory = json.optString("child_category");
		language = json.optString("language");
		bookFileUrl = json.optString("book_file_url");
		bookFileMd5 = json.optString("book_file_md5");
		position = json.optInt("position");
		positionDate = json.optInt("position_date");
		size = json.optInt("size");
		numberOfPages = json.optInt("number_of_pages");

		JSONArray authorsNameJson = json.optJSONArray("authors_name");
		// With no authors_name array, authorsName holds a single empty string, so index 0 exists;
		// a present but empty array still gives length 0.
		if (authorsNameJson == null)
		{
			authorsName = new String[]{""};
		}
		else
		{
			authorsName = parseStrings(authorsNameJson);
		}

		fileType = json.optString("file_type");
		readingTime = json.optString("reading_time");
		// No fallback is given, so a missing or non-numeric rating becomes NaN, and toJson then
		// leaves the key out.
		rating = json.optDouble("rating");

		JSONArray subsAvailableJson = json.optJSONArray("subscriptions_available");
		if (subsAvailableJson == null)
		{
			// Without subscriptions_available, a single placeholder subscription built from -1 and
			// 0L stands in, the same one parseSubscriptions uses for bad entries.
			subscriptionsAvailable = new ResultBookSubscription[]{new ResultBookSubscription(-1, 0L)};
		}
		else
		{
			subscriptionsAvailable = parseSubscriptions(subsAvailableJson);
		}

		// optDouble yields NaN for a missing price and the float cast keeps it NaN, e.g. no
		// "price" key gives price NaN, and toJson omits it.
		price = (float)json.optDouble("price");
		priceUsd = (float)json.optDouble("price_usd");
		retailPrice = (float)json.optDouble("retail_price");
		retailPriceUsd = (float)json.optDouble("retail_price_usd");
		// Unlike ResultBookAccess, there is no 1.0 default here, so a missing book_access stays
		// NaN.
		bookAccess = json.optDouble("book_access");
		dateAdded = json.optLong("date_added");

		coverThumbUrl = json.optString("cover_thumb_url");
	}

	@Override
	public JSONObject toJson()
	{
		// A NaN rating, price or book_access is left out. If any put throws, the whole result is
		// dropped and an empty object is returned. childCategory, language, book file URL and MD5, position,
		// positionDate, size and numberOfPages are never written, so JSON made here and read back
		// leaves them empty or 0.
		try
		{
			JSONObject json = new JSONObject();
			json.put("id", userBookId);
			json.put("book_id", bookId);
			json.put("bookfile_id", bookfileId);
			json.put("title", title);
			json.put("sub_title", subTitle);
			json.put("category", category);
			json.put("parent_category", parentCategory);

			JSONArray authorsNameJson = new JSONArray();
			for (String authorName : this.authorsName)
			{
				authorsNameJson.put(authorName);
			}
			json.put("authors_name", authorsNameJson);

			json.put("file_type", fileType);
			json.put("reading_time", readingTime);
			// JSONObject.put rejects NaN with an exception, so each NaN check keeps one missing
			// value from emptying the whole result.
			if (!Double.isNaN(rating)) json.put("rating", rating);

			JSONArray subsAvailableJson = new JSONArray();
			for (ResultBookSubscription sub : this.subscriptionsAvailable)
			{
				subsAvailableJson.put(sub.toJson());
			}
			json.put("subscriptions_available", subsAvailableJson);

			if (!Float.isNaN(price)) json.put("price", price);
			if (!Float.isNaN(priceUsd)) json.put("price_usd", priceUsd);
			if (!Float.isNaN(retailPrice)) json.put("retail_price", retailPrice);
			if (!Float.isNaN(retailPriceUsd)) json.put("retail_price_usd", retailPriceUsd);
			if (!Double.isNaN(bookAccess)) json.put("book_access", bookAccess);
			json.put("date_added", dateAdded);

			json.put("cover_thumb_url", coverThumbUrl);

			return json;
		}
		catch (Exception e)
		{
			return new JSONObject();
		}
	}

	/**
	 * Copies each item with optString, so non-string items such as numbers become their string
	 * form and the result is as long as the input. It uses only its argument, which is why the
	 * constructor can call it before every field is set.
	 */
	public final String[] parseStrings(JSONArray inputJson)
	{
		final int length = inputJson.length();
		String[] output = new String[length];

		for (int i = 0; i < length; ++i)
		{
			output[i] = inputJson.optString(i);
		}
		return output;
	}

	public final ResultBookSubscription[] parseSubscriptions(JSONArray inputJson)
	{
		final int length = inputJson.length();
		ResultBookSubscription[] output = new ResultBookSubscription[length];

		for (int i = 0; i < length; ++i)
		{
			// Entries that are not JSON objects become the -1/0L placeholder, so the array keeps
			// the input's length and holds no nulls.
			JSONObject data = inputJson.optJSONObject(i);
			if (data != null)
			{
				output[i] = new ResultBookSubscription(data);
			}
			else
			{
				output[i] = new ResultBookSubscription(-1, 0L);
			}
		}
		return output;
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
		// Unlike toJson, this writes every field, so a Parcel round trip keeps the file URL, MD5,
		// position and size. The order must match the Parcel constructor field for field.
		dest.writeInt(userBookId);
		dest.writeInt(bookId);
		dest.writeInt(bookfileId);
		dest.writeString(title);
		dest.writeString(subTitle);
		dest.writeString(category);
		dest.writeString(parentCategory);
		dest.writeString(childCategory);
		dest.writeString(language);
		dest.writeString(bookFileUrl);
		dest.writeString(bookFileMd5);
		dest.writeInt(position);
		dest.writeInt(positionDate);
		dest.writeInt(size);
		dest.writeInt(numberOfPages);

		dest.writeStringArray(authorsName);

		dest.writeString(fileType);
		dest.writeString(readingTime);
		// NaN rating, prices and access survive the Parcel as NaN.
		dest.writeDouble(rating);

		// writeTypedArray stores each element through its own writeToParcel; createTypedArray
		// below needs ResultBookSubscription.CREATOR to rebuild them.
		dest.writeTypedArray(subscriptionsAvailable, flags);

		dest.writeFloat(price);
		dest.writeFloat(priceUsd);
		dest.writeFloat(retailPrice);
		dest.writeFloat(retailPriceUsd);
		dest.writeDouble(bookAccess);
		dest.writeLong(dateAdded);
		dest.writeString(coverThumbUrl);
	}

	public ResultUserBook(Parcel in)
	{
		userBookId = in.readInt();
		bookId = in.readInt();
		bookfileId = in.readInt();
		title = in.readString();
		subTitle = in.readString();
		category = in.readString();
		parentCategory = in.readString();
		childCategory = in.readString();
		language = in.readString();
		bookFileUrl = in.readString();
		bookFileMd5 = in.readString();
		position = in.readInt();
		positionDate = in.readInt();
		size = in.readInt();
		numberOfPages = in.readInt();
		authorsName = in.createStringArray();
		fileType = in.readString();
		readingTime = in.readString();
		rating = in.readDouble();
		subscriptionsAvailable = in.createTypedArray(ResultBookSubscription.CREATOR);
		price = in.readFloat();
		priceUsd = in.readFloat();
		retailPrice = in.readFloat();
		retailPriceUsd = in.readFloat();
		bookAccess = in.readDouble();
		dateAdded = in.readLong();
		coverThumbUrl = in.readString();
	}

	public static final Parcelable.Creator<ResultUserBook> CREATOR =
	new Parcelable.Creator<ResultUserBook>()
	{
		@Override
		public ResultUserBook createFromParcel(Parcel in)
		{
			return new ResultUserBook(in);
		}

		@Override
		public ResultUserBook[] newArray(int size)
		{
			return new ResultUserBook[size];
		}
	};
}
