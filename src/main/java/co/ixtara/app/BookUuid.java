package co.ixtara.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book's uuid waiting in UuidStore to be reported to the server; SyncService drops it once the
 * server acknowledges it.
 */
public class BookUuid {
    public final String uuid;
    public final int bookId;

    public BookUuid(String uuid, int bookId) {
        this.uuid = uuid;
        this.bookId = bookId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("uuid", uuid).put("book_id", bookId);
    }
}
