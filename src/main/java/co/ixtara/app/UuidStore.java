/*
 * Keeps pending book uuids in the private "uuids" SharedPreferences file, each uuid a key holding
 * its book id as an int, behind one instance per application context. addUuid writes or overwrites
 * a key, getUuids rebuilds an array from every stored entry, and removeUuid deletes one key.
 * Writes go through apply, so they reach disk asynchronously.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The book uuids not yet acknowledged by the server, each with its book id. SyncService reports
 * them and removes those the server acknowledged.
 */
public class UuidStore {

    private static UuidStore instance;
    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized UuidStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call with a different application context replaces the instance, so the store never
        // keeps an old context.
        if (instance == null || instance.context != app) {
            instance = new UuidStore(app);
        }
        return instance;
    }

    private UuidStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("uuids", Context.MODE_PRIVATE);
    }

    public void addUuid(BookUuid uuid) {
        // Adding the same uuid twice keeps one entry, with the later book id.
        preferences.edit().putInt(uuid.uuid, uuid.bookId).apply();
    }

    /** Never null. */
    public BookUuid[] getUuids() {
        Map<String, ?> stored = preferences.getAll();
        BookUuid[] uuids = new BookUuid[stored.size()];
        int i = 0;
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            // The cast needs every value in this file to be an Integer as addUuid writes it; any
            // other type throws ClassCastException.
            uuids[i++] = new BookUuid(entry.getKey(), (Integer) entry.getValue());
        }
        return uuids;
    }

    public void removeUuid(String uuid) {
        preferences.edit().remove(uuid).apply();
    }
}
