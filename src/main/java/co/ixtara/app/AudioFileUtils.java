package co.ixtara.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an audiobook file: a zip holding info.json (title, total_seconds and the chapters, each
 * with its title, start and duration in seconds) and the numbered tracks 1.wav, 2.wav, ... where
 * track n is chapter n - 1.
 */
public class AudioFileUtils {

    /** The book's totals, or null when the file is not an audiobook. */
    public static AudioInfo readAudioInfo(String zipPath) {
        try {
            JSONObject json = readIndex(zipPath);
            AudioInfo info = new AudioInfo();
            info.title = json.optString("title");
            info.totalSeconds = json.getInt("total_seconds");
            info.duration = info.totalSeconds;
            info.trackCount = json.getJSONArray("chapters").length();
            return info;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The chapters sorted by their start, or none when the file is not an audiobook. */
    public static Chapter[] readChapters(String zipPath) {
        try {
            JSONArray array = readIndex(zipPath).getJSONArray("chapters");
            Chapter[] chapters = new Chapter[array.length()];
            for (int i = 0; i < chapters.length; i++) {
                JSONObject chapter = array.getJSONObject(i);
                int start = chapter.getInt("start");
                chapters[i] = new Chapter(chapter.optString("title"), start, start, chapter.getInt("duration"));
            }
            Arrays.sort(chapters, Comparator.comparingInt(chapter -> chapter.startSecond));
            return chapters;
        } catch (IOException | JSONException e) {
            return new Chapter[0];
        }
    }

    /** Copies track number oneBasedTrack out of the zip into dest. */
    public static void extractToFile(ZipFile zipFile, File dest, int oneBasedTrack) throws IOException {
        ZipEntry entry = zipFile.getEntry(oneBasedTrack + ".wav");
        if (entry == null) {
            throw new FileNotFoundException("no track " + oneBasedTrack);
        }
        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    private static JSONObject readIndex(String zipPath) throws IOException, JSONException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry("info.json");
            if (entry == null) {
                throw new FileNotFoundException("no info.json in " + zipPath);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                copy(in, bytes);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}
