/*
 * Part of the stand-in server (StoreServer): builds the files the app downloads from the CDN hosts,
 * which can't be had here: book files (EPUB 2 zips, a two-page PDF, audiobook zips of WAV tones)
 * from the texts in stubs/data/books, solid-colour PNG pictures, the ambient sound pack and the
 * dictionary zip, in the formats the app reads.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.*;

/**
 * book() splits the text at blank lines and before each "# " line, then picks a builder by
 * file_type: pdf() for "pdf"; for "audio", a zip of numbered WAVs from wav(), with chapters of two
 * seconds plus one per ten words that run back to back in info.json; otherwise, EPUB parts escaped
 * by html() and a figure from png(). ambientPack() likewise pairs wav() and png() for each sound.
 * Both zip paths go through zip(), which keeps the insertion order of the LinkedHashMap, so
 * "mimetype" is written first.
 */
final class StubFiles {

    /** The book's file from its text: "# title" lines start chapters, blank lines part paragraphs, "[image]" is a picture. */
    static byte[] book(JSONObject book, String text, String author) throws Exception {
        List<String> titles = new ArrayList<>();
        List<List<String>> chapters = new ArrayList<>();
        for (String block : text.split("\n\\s*\n|\n(?=# )")) {
            if (block.startsWith("# ")) {
                String[] lines = block.split("\n", 2);
                titles.add(lines[0].substring(2).trim());
                chapters.add(new ArrayList<>());
                block = lines.length > 1 ? lines[1] : "";
            }
            if (!block.trim().isEmpty()) chapters.get(chapters.size() - 1).add(block.trim().replace('\n', ' '));
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (book.getString("file_type").equals("pdf")) return pdf(titles, chapters);
        if (book.getString("file_type").equals("audio")) {
            JSONArray info = new JSONArray();
            int start = 0;
            for (int i = 0; i < titles.size(); i++) {
                int seconds = 2 + String.join(" ", chapters.get(i)).split("\\s+").length / 10;
                info.put(new JSONObject().put("title", titles.get(i)).put("start", start).put("duration", seconds));
                entries.put((i + 1) + ".wav", wav(110 * (i + 2), seconds, i));
                start += seconds;
            }
            entries.put("info.json", utf8(new JSONObject().put("title", book.getString("title")).put("total_seconds", start).put("chapters", info).toString()));
            return zip(entries);
        }
        String language = book.getString("language"), dir = language.equals("ar") ? "rtl" : "ltr", title = html(book.getString("title"));
        String uuid = UUID.nameUUIDFromBytes(utf8("book-" + book.getInt("bookfile_id"))).toString();
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder();
        entries.put("mimetype", utf8("application/epub+zip"));
        entries.put("META-INF/container.xml", utf8("<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        for (int i = 1; i <= titles.size(); i++) {
            String chapter = html(titles.get(i - 1));
            StringBuilder body = new StringBuilder("<h1>" + chapter + "</h1>");
            for (String paragraph : chapters.get(i - 1)) {
                body.append(paragraph.equals("[image]") ? "<p><img src=\"images/figure.png\" alt=\"\"/></p>" : "<p>" + html(paragraph) + "</p>");
            }
            entries.put("OEBPS/chapter" + i + ".xhtml", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\""
                    + language + "\" dir=\"" + dir + "\"><head><title>" + chapter + "</title></head><body>" + body + "</body></html>"));
            manifest.append("<item id=\"c").append(i).append("\" href=\"chapter").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i).append("\"/>");
            toc.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>").append(chapter)
                    .append("</text></navLabel><content src=\"chapter").append(i).append(".xhtml\"/></navPoint>");
        }
        entries.put("OEBPS/images/figure.png", png(Integer.parseInt(book.getString("color").substring(1), 16), 64, 40));
        entries.put("OEBPS/toc.ncx", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
                + "<meta name=\"dtb:uid\" content=\"urn:uuid:" + uuid + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + toc + "</navMap></ncx>"));
        entries.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" "
                + "unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:uuid:" + uuid
                + "</dc:identifier><dc:title>" + title + "</dc:title><dc:language>" + language + "</dc:language><dc:creator>" + html(author) + "</dc:creator>"
                + "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"figure\" href=\"images/figure.png\" "
                + "media-type=\"image/png\"/>" + manifest + "</manifest><spine toc=\"ncx\" page-progression-direction=\"" + dir + "\">" + spine + "</spine></package>"));
        return zip(entries);
    }

    /** Two pages, the first two chapters, in Helvetica (ASCII text). */
    static byte[] pdf(List<String> titles, List<List<String>> chapters) {
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>"));
        for (int page = 0; page < 2; page++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 5 0 R >> >> /Contents " + (6 + page) + " 0 R >>");
        }
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int page = 0; page < 2; page++) {
            StringBuilder content = new StringBuilder("BT /F1 16 Tf 40 540 Td (" + pdfText(titles.get(page)) + ") Tj /F1 11 Tf 15 TL T*");
            for (String paragraph : chapters.get(page)) {
                for (String line : paragraph.replaceAll("(.{1,60})(\\s+|$)", "$1\n").split("\n")) content.append(" (").append(pdfText(line)).append(") '");
                content.append(" T*");
            }
            content.append(" ET");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        return text.replaceAll("([\\\\()])", "\\\\$1");
    }

    /** pack.json naming each sound's WAV and picture, with the presets, plus the files. */
    static byte[] ambientPack(JSONObject ambient) throws Exception {
        JSONArray sounds = new JSONArray(), list = ambient.getJSONArray("sounds");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject sound = list.getJSONObject(i);
            String name = sound.getString("name");
            sounds.put(new JSONObject().put("name", name).put("file", name + ".wav").put("image", name + ".png"));
            entries.put(name + ".wav", wav(sound.getDouble("hz"), 2, i));
            entries.put(name + ".png", png(Integer.parseInt(sound.getString("color").substring(1), 16), 64, 64));
        }
        entries.put("pack.json", utf8(new JSONObject().put("sounds", sounds).put("primary_presets", ambient.getJSONArray("primary_presets"))
                .put("secondary_presets", ambient.getJSONArray("secondary_presets")).toString()));
        return zip(entries);
    }

    /** 8 kHz 8-bit mono: a sine tone, or noise for 0 Hz. */
    static byte[] wav(double hz, int seconds, long seed) {
        int rate = 8000, count = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + count).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + count).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(count);
        Random random = new Random(seed);
        for (int i = 0; i < count; i++) {
            wav.put((byte) (128 + 60 * (hz > 0 ? Math.sin(2 * Math.PI * hz * i / rate) : random.nextDouble() * 2 - 1)));
        }
        return wav.array();
    }

    /** A solid RGB picture. */
    static byte[] png(int rgb, int width, int height) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                out.write(0);
                for (int x = 0; x < width; x++) out.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        png.write(new byte[]{(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(ascii(type));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** An entry named "mimetype" is stored uncompressed, as EPUB wants. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                if (entry.getKey().equals("mimetype")) {
                    CRC32 crc = new CRC32();
                    crc.update(entry.getValue());
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(entry.getValue().length);
                    zipEntry.setCrc(crc.getValue());
                }
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
