/*
 * Wraps one content-block response whose "type" string decides what the block holds: a single
 * nested result for "book", "author" or "collection", an array of banners for "banners", or plain
 * text for "userBooks". The JSON constructor sets at most one of result, results and resultText,
 * and the others stay null. toJson writes whichever is set back under the single key "result". The
 * Parcel form carries all three slots.
 */
package co.ixtara.app.server.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultCMS implements Result {
    public String type;
    public Result result;
    public Result[] results;
    public String resultText;

    public static final Parcelable.Creator<ResultCMS> CREATOR = new Creator<ResultCMS>() {
        @Override
        public ResultCMS createFromParcel(Parcel source) {
            return new ResultCMS(source);
        }

        @Override
        public ResultCMS[] newArray(int size) {
            return new ResultCMS[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ResultCMS(JSONObject json){
        type = json.optString("type", "");

        // An unknown or missing type matches no case and leaves all three payload fields null.
        switch (type){
            case "book":
                // book request
                JSONObject resultJson = json.optJSONObject("result");
                // A missing or non-object result leaves result null, unlike the banners case,
                // which substitutes a placeholder.
                if(resultJson != null){
                    result = new ResultCMSBook(resultJson);
                }
                break;
            case "author":
                resultJson = json.optJSONObject("result");
                if(resultJson != null){
                    result = new ResultCMSAuthor(resultJson);
                }
                break;
            case "collection":
                resultJson = json.optJSONObject("result");
                if(resultJson != null){
                    result = new ResultCollection(resultJson);
                }
                break;
            case "banners":
                // banner request
                JSONArray jsonArray = json.optJSONArray("result");
                if(jsonArray != null) {
                    results = parseBanners(jsonArray);
                }else {
                    // invalid JSON format
                    results = new ResultStoreBanner[] {new ResultStoreBanner("")};
                }
                break;
            case "userBooks":
                // optString gives an empty string when the key is missing. When result holds an
                // object or array, it gives that value's JSON text.
                resultText = json.optString("result");
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            if (result != null) json.put("result", result.toJson());
            if (results != null) {
                JSONArray array = new JSONArray();
                for(Result r : results){
                    array.put(r.toJson());
                }
                json.put("result", array);
            }
            // putOpt skips a null value, so for the other types the earlier "result" entry
            // survives. When resultText is set it replaces that entry.
            json.putOpt("result", resultText);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public final ResultStoreBanner[] parseBanners(JSONArray array){
        ResultStoreBanner[] banners = new ResultStoreBanner[array.length()];

        // Builds one banner per index; items that are not objects become placeholders, so the
        // array length equals the input's.
        for(int i = 0; i < banners.length; i++){
            JSONObject bannerJson = array.optJSONObject(i);

            if(bannerJson != null){
                banners[i] = new ResultStoreBanner(bannerJson);
            }else{
                // invalid JSON object
                banners[i] = new ResultStoreBanner("");
            }

        }

        return banners;
    }

    public Result getResult() {
        return result;
    }

    public Result[] getResults() {
        return results;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints only type and result; banners and text are left out.
        return "ResultCMS{" +
                "type='" + type + '\'' +
                ", result=" + result +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        // writeParcelable records the concrete class name, so the Parcel constructor can recreate
        // the right subtype; a null result is written as null.
        dest.writeParcelable(this.result, flags);
        dest.writeTypedArray(this.results, flags);
        dest.writeString(this.resultText);
    }

    /**
     * Fields are read in the order writeToParcel writes them; the banner array is null for the
     * other types.
     */
    public ResultCMS(Parcel in) {
        this.type = in.readString();
        this.result = in.readParcelable(Result.class.getClassLoader());

        this.results = in.createTypedArray(ResultStoreBanner.CREATOR);
        this.resultText = in.readString();
    }
}
