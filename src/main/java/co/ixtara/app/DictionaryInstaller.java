/*
 * Builds and queries an offline dictionary kept in an SQLite file in the app's database directory.
 * install reads the zip's dictionary.tsv entry into a fresh words table in a temporary file. It
 * then closes any cached lookup instance and renames the temporary file over the installed one.
 * getInstance opens that file read-only and reuses the handle while it stays open. Both static
 * methods synchronize on the class, so an install cannot interleave with opening a new instance.
 */
package co.ixtara.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The offline dictionary. The downloaded zip holds dictionary.tsv (one "word TAB meaning" per
 * line); install turns it into an SQLite file of the app's that lookups query.
 */
public class DictionaryInstaller {
    public static final String ENTRY = "dictionary.tsv";

    private static DictionaryInstaller instance;
    private final SQLiteDatabase database;

    private DictionaryInstaller(SQLiteDatabase database) {
        this.database = database;
    }

    /** Null until a dictionary is installed. */
    public static synchronized DictionaryInstaller getInstance(Context context) {
        File file = databaseFile(context);
        // Reuses the cached handle only while it is open and points at the current path. install
        // closes it, so the next call reopens the new file.
        if (instance != null && instance.database.isOpen() && instance.database.getPath().equals(file.getPath())) {
            return instance;
        }
        // With no file, nothing has been installed yet; null is returned instead of an empty
        // database being created.
        if (!file.exists()) {
            return null;
        }
        instance = new DictionaryInstaller(SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY));
        return instance;
    }

    private static File databaseFile(Context context) {
        return context.getDatabasePath("dictionary.db");
    }

    /** The meaning of the word, or null when the dictionary does not have it. */
    public String lookup(String word) {
        // Exact match on the word key, so case and spacing must match the stored form. For a word
        // that appears on several lines, INSERT OR REPLACE leaves the last line read.
        try (Cursor cursor = database.rawQuery("SELECT meaning FROM words WHERE word = ?", new String[]{word})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Replaces the installed dictionary with the one in the zip. */
    public static synchronized void install(Context context, File zip) throws IOException {
        File file = databaseFile(context);
        // Builds into a .new file, so the installed dictionary stays usable until the final
        // rename. A leftover file from an earlier failed run is deleted first.
        File temp = new File(file.getPath() + ".new");
        file.getParentFile().mkdirs();
        temp.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(temp, null);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            database.execSQL("CREATE TABLE words (word TEXT PRIMARY KEY, meaning TEXT)");
            // All rows go into one transaction instead of each insert committing on its own.
            database.beginTransaction();
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Other zip entries are skipped, so a zip without dictionary.tsv yields an empty
                // words table.
                if (!ENTRY.equals(entry.getName())) {
                    continue;
                }
                // ZipInputStream reports end of stream at the end of the current entry, so the
                // reader stops there. The reader is left unclosed, because closing it would close
                // the zip stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    int tab = line.indexOf('\t');
                    // Lines with no tab, or starting with a tab (an empty word), are skipped. The
                    // meaning is everything after the first tab: "cat\tanimal\tpet" gives the word
                    // cat and the meaning "animal\tpet".
                    if (tab > 0) {
                        database.execSQL("INSERT OR REPLACE INTO words VALUES (?, ?)", new Object[]{line.substring(0, tab), line.substring(tab + 1)});
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            // Ends the transaction on failure too; without setTransactionSuccessful, the inserted
            // rows are rolled back.
            if (database.inTransaction()) {
                database.endTransaction();
            }
            database.close();
        }
        // Closes the cached read-only handle before the rename replaces its file, so the next
        // getInstance opens the new one.
        if (instance != null) {
            instance.database.close();
            instance = null;
        }
        // A failed rename throws and leaves the .new file, which the next install deletes before
        // building.
        if (!temp.renameTo(file)) {
            throw new IOException("cannot install " + file);
        }
    }
}
