/*
 * Turns one JSON answer of the server into a status and a list of records. ApiClient builds it
 * from each reply body with the parser of the call it made, and callers such as the sign-in and
 * AccountSync read the results only after checking that the code is 0 and the list is not empty.
 */
package co.ixtara.app;

import co.ixtara.app.server.data.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer of the app's server: {"status": {"code": 0, "message": ""}, "results": [...]}.
 * A code of 0 means success; each object in "results" becomes a record through the given parser.
 */
public class ApiResponse {

    public interface Parser {
        Result parse(JSONObject json);
    }

    public static class Status {
        private final int code;
        private final String message;

        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Status status;
    private final List<Result> results = new ArrayList<>();

    public ApiResponse(JSONObject json, Parser parser) {
        JSONObject statusJson = json.optJSONObject("status");
        // A missing "status" object or a missing "code" gives -1, so such an answer never reads as
        // success; a missing message becomes "".
        status = statusJson == null ? new Status(-1, "") : new Status(statusJson.optInt("code", -1), statusJson.optString("message"));
        JSONArray array = json.optJSONArray("results");
        // Without a parser (calls whose answer nothing reads) or without a "results" array the
        // list stays empty; items that are not objects are skipped, so the list can be shorter
        // than the array.
        for (int i = 0; array != null && parser != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                results.add(parser.parse(item));
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public List<Result> getResults() {
        return results;
    }

    /** A missing array gives an empty one. */
    public static String[] parseStrings(JSONArray array) {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /** A missing array gives an empty one. */
    public static int[] parseInts(JSONArray array) {
        int[] ints = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < ints.length; i++) {
            // optInt gives 0 for an item that is not a number, so the array always has the JSON
            // array's length.
            ints[i] = array.optInt(i);
        }
        return ints;
    }
}
