/*
 * Holds a store category: id, a book flag, book count, parent id, title and an array of
 * subcategories, which moves between JSON and an Android Parcel. Parsing from JSON always fills
 * every subcategory slot. Entries with no books, and entries that are not objects, become
 * placeholder ResultSubCategory(0, "") values. A missing "sub_categories" array becomes a
 * one-element placeholder array. The (id, name) constructor sets no subcategories, so
 * subCategories stays null there.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultCategory implements Result {

    public final int categoryId;
    public final boolean isBook;
    public final int noOfBooks;
    public final int parentId;
    public final String title;
    public ResultSubCategory[] subCategories;

    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("category_id", categoryId);
            // isBook is stored under "book_id" as 1 or 0, the key the JSON constructor reads back,
            // so the flag round-trips.
            object.put("book_id", isBook?1:0);
            object.put("no_of_books", noOfBooks);
            object.put("parent_id", parentId);
            object.put("title", title);

            JSONArray jsonArray = new JSONArray();
            for (ResultSubCategory subCategory:subCategories)
                jsonArray.put(subCategory.toJson());

            object.put("sub_categories", jsonArray);
        }catch (Exception e) {
        }
        return object;
    }

    public ResultCategory(JSONObject object) {
        categoryId = object.optInt("category_id");
        // The flag is true only for exactly 1, so a "book_id" of 2 reads as false.
        isBook = object.optInt("book_id") == 1;
        noOfBooks = object.optInt("no_of_books");
        parentId = object.optInt("parent_id");
        title = object.optString("title");

        JSONArray jsonArray = object.optJSONArray("sub_categories");
        if (jsonArray != null)
            subCategories = parseSubCategories(jsonArray);
        else {
            // Without an array the result holds one placeholder with id 0 and an empty name, so
            // this constructor never yields an empty or null array.
            subCategories = new ResultSubCategory[1];
            subCategories[0] = new ResultSubCategory(0, "");
        }
    }

    /**
     * Returns an array the same length as the input, where slot i comes from input entry i. For
     * example, [{"no_of_books":3,...}, {"no_of_books":0}, "x"] gives a parsed entry followed by
     * two placeholders.
     */
    public final ResultSubCategory[] parseSubCategories(JSONArray jsonArray) {
        int size = jsonArray.length();
        ResultSubCategory[] subCategories = new ResultSubCategory[size];

        for (int index = 0; index < size; ++index) {
            JSONObject object = jsonArray.optJSONObject(index);
            if (object != null)	{
                int bookCount = object.optInt("no_of_books");
                // Only subcategories that report at least one book are parsed, so a count of 0, a
                // negative count or a missing count all give the placeholder.
                if(bookCount > 0){
                    subCategories[index] = new ResultSubCategory(object);
                }
                else{
                    subCategories[index] = new ResultSubCategory(0, "");
                }


            }
            else {
                subCategories[index] = new ResultSubCategory(0, "");
            }
        }

        return subCategories;
    }

    public ResultCategory(int categoryId, String categoryName) {
        this.categoryId = categoryId;
        title = categoryName;
        noOfBooks = 0;
        parentId = 0;
        isBook = false;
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
        // The write order here must match the read order in the Parcel constructor exactly.
        dest.writeInt(categoryId);
        dest.writeInt(isBook?1:0);
        dest.writeInt(noOfBooks);
        dest.writeInt(parentId);
        dest.writeString(title);
        dest.writeTypedArray(subCategories, flags);
    }

    public ResultCategory(Parcel in) {
        categoryId = in.readInt();
        // Any nonzero int reads as true, which matches the 1 or 0 written above.
        isBook = in.readInt()!=0;
        noOfBooks = in.readInt();
        parentId = in.readInt();
        title = in.readString();
        subCategories = in.createTypedArray(ResultSubCategory.CREATOR);
    }

    public static final Creator<ResultCategory> CREATOR = new Creator<ResultCategory>() {
        @Override
        public ResultCategory createFromParcel(Parcel in) {
            return new ResultCategory(in);
        }

        @Override
        public ResultCategory[] newArray(int size) {
            return new ResultCategory[size];
        }
    };
}
