/*
 * Models a catalog book with pricing, metadata, authors, available subscriptions and tags. The
 * JSON constructor reads each key with opt accessors and hands the nested arrays to parseAuthors,
 * parseSubscriptions and parseTags. The no-argument constructor builds an empty book from -1 and
 * empty values. The Parcel constructor and writeToParcel must list the fields in the same order.
 * toJson reverses the JSON mapping, and toString prints that JSON.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.JsonField;
import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultBook implements Result {
    public static final Parcelable.Creator<ResultBook> CREATOR = new Creator<ResultBook>() {
        @Override
        public ResultBook createFromParcel(Parcel parcel) {
            return new ResultBook(parcel);
        }

        @Override
        public ResultBook[] newArray(int size) {
            return new ResultBook[size];
        }
    };

    /**
     * Each annotation carries the same key that the JSON constructor and toJson use for its field.
     */
    @JsonField("cover_thumb_url")
    public final String coverThumbUrl;
    @JsonField("category")
    public final String category;
    @JsonField("description")
    public final String description;
    @JsonField("category_id")
    public final int categoryId;
    @JsonField("title")
    public final String title;
    @JsonField("sub_title")
    public final String subTitle;
    @JsonField("language")
    public final String language;
    @JsonField("size")
    public final int size;
    @JsonField("publisher")
    public final String publisher;
    @JsonField("book_id")
    public final int bookId;
    @JsonField("bookfile_id")
    public final int bookfileId;
    @JsonField("publisher_id")
    public final int publisherId;
    @JsonField("price")
    public final float price;
    @JsonField("price_usd")
    public final float priceUsd;
    @JsonField("retail_price")
    public final float retailPrice;
    @JsonField("retail_price_usd")
    public final float retailPriceUsd;
    @JsonField("number_of_pages")
    public final int numberOfPages;
    @JsonField("year_published")
    public final int yearPublished;
    @JsonField("rating")
    public final float rating;
    @JsonField("file_type")
    public final String fileType;
    @JsonField("reading_time")
    public final String readingTime;
    @JsonField("book_file_url")
    public final String bookFileUrl;
    @JsonField("authors")
    public final ResultAuthor[] authors;
    @JsonField("parent_category")
    public final String parentCategory;
    @JsonField("child_category")
    public final String childCategory;
    @JsonField("subscriptions_available")
    public final ResultBookSubscription[] subscriptions;
    @JsonField("tags")
    public final String[] tags;
    @JsonField("preview_percentage")
    public final double previewPercentage;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Missing keys produce 0 for ints, empty strings for text and 0.0 for the four prices. A
     * parsed book therefore never holds the -1 sentinels of the no-argument constructor.
     */
    public ResultBook(JSONObject json) {
        this.coverThumbUrl = json.optString("cover_thumb_url");
        this.category = json.optString("category");
        this.description = json.optString("description");
        this.categoryId = json.optInt("category_id");
        this.title = json.optString("title");
        this.subTitle = json.optString("sub_title");
        // Language falls back to "ar" only when the key is absent; an empty string in the payload
        // is kept as is.
        this.language = json.optString("language", "ar");
        this.size = json.optInt("size");
        this.publisher = json.optString("publisher");
        this.bookId = json.optInt("book_id");
        this.bookfileId = json.optInt("bookfile_id");
        this.publisherId = json.optInt("publisher_id");
        this.price = (float) json.optDouble("price", 0.0);
        this.priceUsd = (float) json.optDouble("price_usd", 0.0);
        this.retailPrice = (float) json.optDouble("retail_price", 0.0);
        this.retailPriceUsd = (float) json.optDouble("retail_price_usd", 0.0);
        this.numberOfPages = json.optInt("number_of_pages");
        this.yearPublished = json.optInt("year_published");
        // No default is given, so a missing or non-numeric rating stays NaN, since casting a
        // double NaN to float keeps NaN. toJson then leaves the key out.
        this.rating = (float) json.optDouble("rating");
        this.fileType = json.optString("file_type");
        // Authors are parsed here even though the parcel order places them elsewhere; only the
        // Parcel paths depend on field order.
        JSONArray array = json.optJSONArray("authors");
        if (array != null) {
            this.authors = parseAuthors(array);
        } else {
            // A book without an authors array gets one placeholder author with id 0 and an empty
            // name, so authors has length 1 rather than 0.
            this.authors = new ResultAuthor[]{new ResultAuthor(0, "")};
        }
        this.readingTime = json.optString("reading_time");
        this.bookFileUrl = json.optString("book_file_url");
        this.parentCategory = json.optString("parent_category");
        this.childCategory = json.optString("child_category");
        JSONArray subscriptionsArray = json.optJSONArray("subscriptions_available");
        if (subscriptionsArray != null) {
            this.subscriptions = parseSubscriptions(subscriptionsArray);
        } else {
            // A missing subscriptions array likewise becomes one placeholder with subscription id
            // -1 and expiry 0.
            this.subscriptions = new ResultBookSubscription[]{new ResultBookSubscription(-1, 0L)};
        }
        JSONArray tagsArray = json.optJSONArray("tags");
        if (tagsArray != null) {
            this.tags = parseTags(tagsArray);
        } else {
            // Tags, in contrast, fall back to an empty array.
            this.tags = new String[0];
        }
        // Follows the same NaN rule as rating: an absent key means NaN, and toJson omits it.
        this.previewPercentage = json.optDouble("preview_percentage");
    }

    /**
     * Sentinel values: -1 for ids, counts and prices, 0 for rating and preview percentage, and
     * empty arrays with no placeholder entries.
     */
    public ResultBook() {
        this.coverThumbUrl = "";
        this.category = "";
        this.description = "";
        this.categoryId = -1;
        this.title = "";
        this.subTitle = "";
        this.language = "";
        this.size = -1;
        this.publisher = "";
        this.bookId = -1;
        this.bookfileId = -1;
        this.publisherId = -1;
        this.price = -1.0f;
        this.priceUsd = -1.0f;
        this.retailPrice = -1.0f;
        this.retailPriceUsd = -1.0f;
        this.numberOfPages = -1;
        this.yearPublished = -1;
        this.rating = 0.0f;
        this.fileType = "";
        this.readingTime = "";
        this.bookFileUrl = "";
        this.authors = new ResultAuthor[0];
        this.parentCategory = "";
        this.childCategory = "";
        this.subscriptions = new ResultBookSubscription[0];
        this.tags = new String[0];
        this.previewPercentage = 0.0d;
    }

    @Override
    public JSONObject toJson() {
        // Float fields are widened to double when stored, so a price of 9.99f appears as
        // 9.989999771118164 in the output.
        try {
            JSONObject json = new JSONObject();
            json.put("cover_thumb_url", this.coverThumbUrl);
            json.put("category", this.category);
            json.put("description", this.description);
            json.put("category_id", this.categoryId);
            json.put("title", this.title);
            json.put("sub_title", this.subTitle);
            json.put("language", this.language);
            json.put("size", this.size);
            json.put("publisher", this.publisher);
            json.put("book_id", this.bookId);
            json.put("bookfile_id", this.bookfileId);
            json.put("publisher_id", this.publisherId);
            json.put("price", this.price);
            json.put("price_usd", this.priceUsd);
            json.put("retail_price", this.retailPrice);
            json.put("retail_price_usd", this.retailPriceUsd);
            JSONArray authorsArray = new JSONArray();
            // Each author goes through its own toJson, nesting the same four keys that
            // ResultAuthor's JSON constructor reads, so the output can be parsed back.
            for (ResultAuthor resultAuthor : this.authors) {
                authorsArray.put(resultAuthor.toJson());
            }
            json.put("authors", authorsArray);
            json.put("number_of_pages", this.numberOfPages);
            json.put("year_published", this.yearPublished);
            // JSONObject.put throws a JSONException for NaN, which would jump to the catch and
            // return an empty object. The guard keeps the rest of the book.
            if (!Float.isNaN(this.rating)) json.put("rating", this.rating);
            json.put("file_type", this.fileType);
            json.put("reading_time", this.readingTime);
            json.put("book_file_url", this.bookFileUrl);
            json.put("parent_category", this.parentCategory);
            json.put("child_category", this.childCategory);
            JSONArray subscriptionsArray = new JSONArray();
            for (ResultBookSubscription subscription : this.subscriptions) {
                subscriptionsArray.put(subscription.toJson());
            }
            json.put("subscriptions_available", subscriptionsArray);
            JSONArray tagsArray = new JSONArray();
            // Tags are written as strings, so a numeric tag parsed as "5" comes back out as the
            // string "5".
            for (String tag : this.tags) {
                tagsArray.put(tag);
            }
            json.put("tags", tagsArray);
            if (!Double.isNaN(this.previewPercentage)) json.put("preview_percentage", this.previewPercentage);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The order differs from the JSON constructor: authors are read right after retailPriceUsd,
     * matching writeToParcel, and the two lists must change together.
     */
    public ResultBook(Parcel parcel) {
        this.coverThumbUrl = parcel.readString();
        this.category = parcel.readString();
        this.description = parcel.readString();
        this.categoryId = parcel.readInt();
        this.title = parcel.readString();
        this.subTitle = parcel.readString();
        this.language = parcel.readString();
        this.size = parcel.readInt();
        this.publisher = parcel.readString();
        this.bookId = parcel.readInt();
        this.bookfileId = parcel.readInt();
        this.publisherId = parcel.readInt();
        this.price = parcel.readFloat();
        this.priceUsd = parcel.readFloat();
        this.retailPrice = parcel.readFloat();
        this.retailPriceUsd = parcel.readFloat();
        // Typed arrays are rebuilt with the element class's CREATOR, the counterpart of
        // writeTypedArray on the write side.
        this.authors = parcel.createTypedArray(ResultAuthor.CREATOR);
        this.numberOfPages = parcel.readInt();
        this.yearPublished = parcel.readInt();
        this.rating = parcel.readFloat();
        this.fileType = parcel.readString();
        this.readingTime = parcel.readString();
        this.bookFileUrl = parcel.readString();
        this.parentCategory = parcel.readString();
        this.childCategory = parcel.readString();
        this.subscriptions = parcel.createTypedArray(ResultBookSubscription.CREATOR);
        // Pairs with writeStringArray, which also restores the array length.
        this.tags = parcel.createStringArray();
        this.previewPercentage = parcel.readDouble();
    }

    /**
     * Keeps one entry per index: items that are not objects become (-1, 0L) placeholders, so the
     * output length equals the input length.
     */
    public final ResultBookSubscription[] parseSubscriptions(JSONArray array) {
        int length = array.length();
        ResultBookSubscription[] result = new ResultBookSubscription[length];
        for (int i = 0; i < length; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result[i] = new ResultBookSubscription(item);
            } else {
                result[i] = new ResultBookSubscription(-1, 0L);
            }
        }
        return result;
    }

    /**
     * Applies the same per-index rule, using (0, "") placeholder authors for items that are not
     * JSON objects.
     */
    public final ResultAuthor[] parseAuthors(JSONArray array) {
        int length = array.length();
        ResultAuthor[] result = new ResultAuthor[length];
        for (int i = 0; i < length; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result[i] = new ResultAuthor(item);
            } else {
                result[i] = new ResultAuthor(0, "");
            }
        }
        return result;
    }

    /**
     * optString turns items that are not strings into their text form; for example ["a", 5] gives
     * {"a", "5"}.
     */
    public final String[] parseTags(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * The write order must match the Parcel constructor exactly, including the authors array
     * between retailPriceUsd and numberOfPages.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.coverThumbUrl);
        parcel.writeString(this.category);
        parcel.writeString(this.description);
        parcel.writeInt(this.categoryId);
        parcel.writeString(this.title);
        parcel.writeString(this.subTitle);
        parcel.writeString(this.language);
        parcel.writeInt(this.size);
        parcel.writeString(this.publisher);
        parcel.writeInt(this.bookId);
        parcel.writeInt(this.bookfileId);
        parcel.writeInt(this.publisherId);
        parcel.writeFloat(this.price);
        parcel.writeFloat(this.priceUsd);
        parcel.writeFloat(this.retailPrice);
        parcel.writeFloat(this.retailPriceUsd);
        parcel.writeTypedArray(this.authors, flags);
        parcel.writeInt(this.numberOfPages);
        parcel.writeInt(this.yearPublished);
        parcel.writeFloat(this.rating);
        parcel.writeString(this.fileType);
        parcel.writeString(this.readingTime);
        parcel.writeString(this.bookFileUrl);
        parcel.writeString(this.parentCategory);
        parcel.writeString(this.childCategory);
        parcel.writeTypedArray(this.subscriptions, flags);
        parcel.writeStringArray(this.tags);
        parcel.writeDouble(this.previewPercentage);
    }
}
