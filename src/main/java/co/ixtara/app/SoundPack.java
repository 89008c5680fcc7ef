/*
 * The constructor parses pack.json, maps each sound's JSON object by name, keeps the names in
 * index order and reads both preset arrays. isExtracted builds a pack and checks its files.
 * extract unzips a stream into the folder. The getters resolve each sound's file and picture names
 * against that folder.
 */
package co.ixtara.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The ambient sound pack, a zip extracted into one folder: pack.json names each sound with its
 * sound file and picture, and lists the primary and secondary presets, each a map from sound name
 * to a volume from 0 to 100.
 */
public class SoundPack {
    public static final String INDEX = "pack.json";

    private final File dir;
    private final Map<String, JSONObject> sounds = new HashMap<>();
    public final String[] soundNames;
    public final Map<String, Integer>[] primaryPresets;
    public final Map<String, Integer>[] secondaryPresets;

    public SoundPack(File dir) throws IOException, JSONException {
        this.dir = dir;
        // This throws IOException when the index is missing and JSONException when it is malformed
        // or lacks sounds, primary_presets or secondary_presets.
        JSONObject index = new JSONObject(new String(Files.readAllBytes(new File(dir, INDEX).toPath()), StandardCharsets.UTF_8));
        JSONArray array = index.getJSONArray("sounds");
        soundNames = new String[array.length()];
        for (int i = 0; i < soundNames.length; i++) {
            soundNames[i] = array.getJSONObject(i).getString("name");
            // With a repeated name, the later object replaces the earlier one in the map, but
            // soundNames keeps both entries.
            sounds.put(soundNames[i], array.getJSONObject(i));
        }
        primaryPresets = readPresets(index.getJSONArray("primary_presets"));
        secondaryPresets = readPresets(index.getJSONArray("secondary_presets"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer>[] readPresets(JSONArray array) throws JSONException {
        // Java forbids creating a generic array, so a raw Map array is made, and the method
        // carries the unchecked suppression.
        Map<String, Integer>[] presets = new Map[array.length()];
        for (int i = 0; i < presets.length; i++) {
            JSONObject preset = array.getJSONObject(i);
            presets[i] = new HashMap<>();
            for (Iterator<String> names = preset.keys(); names.hasNext(); ) {
                String name = names.next();
                // getInt throws JSONException for a value that is not a number. The 0 to 100 range
                // is not checked here.
                presets[i].put(name, preset.getInt(name));
            }
        }
        return presets;
    }

    /** True once the folder holds the index and every sound file it names. */
    public static boolean isExtracted(File dir) {
        // Any read or parse failure, including a missing folder, makes the pack count as not
        // extracted.
        try {
            SoundPack pack = new SoundPack(dir);
            for (String name : pack.soundNames) {
                if (!pack.getSoundFile(name).isFile()) {
                    return false;
                }
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public static void extract(File dir, InputStream in) throws IOException {
        dir.mkdirs();
        // Closing the ZipInputStream also closes the caller's stream.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Only the last path component is kept, so folders inside the zip collapse into
                // dir. A later entry with the same file name overwrites an earlier one.
                File file = new File(dir, new File(entry.getName()).getName());
                if (entry.isDirectory()) {
                    continue;
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    // zip.read returns -1 at the end of the current entry, not of the whole
                    // archive.
                    for (int read; (read = zip.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    public File getSoundFile(String name) {
        // An unknown name finds no object in the map and throws NullPointerException.
        return new File(dir, sounds.get(name).optString("file"));
    }

    public String getSoundPath(String name) {
        return getSoundFile(name).getPath();
    }

    /** The sound's picture scaled to the size. */
    public Bitmap getBitmap(String name, int width, int height) throws IOException {
        // decodeFile returns null for a missing or undecodable file, and that null becomes an
        // IOException.
        Bitmap bitmap = BitmapFactory.decodeFile(new File(dir, sounds.get(name).optString("image")).getPath());
        if (bitmap == null) {
            throw new IOException("no picture for " + name);
        }
        // The picture is stretched to exactly width by height, and its aspect ratio is not kept;
        // true turns on filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
