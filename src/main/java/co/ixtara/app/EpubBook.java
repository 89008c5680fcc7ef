package co.ixtara.app;

import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An EPUB book read into one styled text: META-INF/container.xml names the package (OPF), whose
 * spine lists the XHTML chapters in reading order. Each chapter's body becomes styled text ending in
 * a newline; its images stay image spans whose source is their path in the zip, its links URL spans
 * (links inside the book as zip paths). Offsets into text are the book's source offsets.
 */
public class EpubBook {
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

    /** Immutable, so pages can be cut from it while it is paged on another thread. */
    public final Spanned text;
    public final Chapter[] chapters;
    private final Map<String, Integer> documentStarts = new HashMap<>();
    private final int[] chapterStarts;

    public EpubBook(String path) throws IOException {
        try (ZipFile zip = new ZipFile(path)) {
            String opf = attribute(zip, "META-INF/container.xml", "rootfile", "full-path").get(0);
            String dir = opf.substring(0, opf.lastIndexOf('/') + 1);
            List<String> ids = attribute(zip, opf, "item", "id");
            List<String> hrefs = attribute(zip, opf, "item", "href");
            List<String> spine = attribute(zip, opf, "itemref", "idref");
            List<Chapter> chapterList = new ArrayList<>();
            SpannableStringBuilder all = new SpannableStringBuilder();
            for (String idref : spine) {
                String document = resolve(dir, hrefs.get(ids.indexOf(idref)));
                String xhtml = read(zip, document);
                Matcher title = TITLE.matcher(xhtml);
                Matcher body = BODY.matcher(xhtml);
                int start = all.length();
                documentStarts.put(document, start);
                append(all, zip, document, body.find() ? body.group(1) : xhtml);
                chapterList.add(new Chapter(title.find() ? Html.fromHtml(title.group(1)).toString().trim() : "", start, 0, 0));
            }
            text = new SpannedString(all);
            chapters = chapterList.toArray(new Chapter[0]);
            chapterStarts = new int[chapters.length];
            for (int i = 0; i < chapters.length; i++) {
                chapterStarts[i] = chapters[i].start;
            }
        } catch (XmlPullParserException | RuntimeException e) {
            throw new IOException("not a readable EPUB: " + path, e);
        }
    }

    /** Appends a chapter body, trimmed, with its images and book links pointing at zip paths. */
    private static void append(SpannableStringBuilder all, final ZipFile zip, String document, String body) {
        final String dir = document.substring(0, document.lastIndexOf('/') + 1);
        Spanned html = Html.fromHtml(body, source -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = zip.getInputStream(zip.getEntry(resolve(dir, source)))) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | RuntimeException e) {
                options.outWidth = 0;
            }
            Drawable size = new ColorDrawable(0);
            size.setBounds(0, 0, Math.max(options.outWidth, 1), Math.max(options.outHeight, 1));
            return size;
        }, null);
        int start = 0;
        int end = html.length();
        while (start < end && Character.isWhitespace(html.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(html.charAt(end - 1))) {
            end--;
        }
        if (start == end) {
            return;
        }
        SpannableStringBuilder chapter = new SpannableStringBuilder(html, start, end);
        for (ImageSpan span : chapter.getSpans(0, chapter.length(), ImageSpan.class)) {
            replace(chapter, span, new ImageSpan(span.getDrawable(), resolve(dir, span.getSource())));
        }
        for (URLSpan span : chapter.getSpans(0, chapter.length(), URLSpan.class)) {
            if (!span.getURL().contains(":")) {
                replace(chapter, span, new URLSpan(span.getURL().startsWith("#") ? document + span.getURL() : resolve(dir, span.getURL())));
            }
        }
        all.append(chapter).append('\n');
    }

    private static void replace(SpannableStringBuilder text, Object old, Object span) {
        int start = text.getSpanStart(old);
        int end = text.getSpanEnd(old);
        text.removeSpan(old);
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** The offset a book link goes to: the start of the chapter it names, -1 for none. */
    public int findLink(String link) {
        int hash = link.indexOf('#');
        Integer start = documentStarts.get(hash < 0 ? link : link.substring(0, hash));
        return start == null ? -1 : start;
    }

    /** Whether a page ending at this offset ends its chapter. */
    public boolean isChapterEnd(int offset) {
        return offset >= text.length() || Arrays.binarySearch(chapterStarts, offset) >= 0;
    }

    /**
     * Splits the text before limit into pages of height pixels for text views of textWidth (inside
     * their padding) with this paint and line spacing; each chapter starts a page. Page i is
     * text[bounds[i], bounds[i + 1]).
     */
    public int[] paginate(TextPaint paint, float spacingMult, int textWidth, int height, boolean justify, int limit) {
        List<Integer> bounds = new ArrayList<>();
        bounds.add(0);
        for (int c = 0; c < chapters.length && chapters[c].start < limit; c++) {
            int end = c + 1 < chapters.length ? chapters[c + 1].start : text.length();
            StaticLayout lines = PageLayouter.lines(text, chapters[c].start, end, paint, textWidth, spacingMult);
            int line = 0;
            while (line < lines.getLineCount() && lines.getLineStart(line) < Math.min(end, limit)) {
                int top = lines.getLineTop(line);
                int last = line;
                while (last + 1 < lines.getLineCount() && lines.getLineStart(last + 1) < end
                        && lines.getLineBottom(last + 1) - top <= height) {
                    last++;
                }
                // The page as its text view lays it out may stand taller than these lines
                while (last > line && height(lines.getLineStart(line), lines.getLineEnd(last), paint, spacingMult, textWidth, justify) > height) {
                    last--;
                }
                bounds.add(lines.getLineEnd(last));
                line = last + 1;
            }
        }
        if (bounds.size() == 1) {
            bounds.add(0);
        }
        int[] result = new int[bounds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bounds.get(i);
        }
        return result;
    }

    private int height(int start, int end, TextPaint paint, float spacingMult, int textWidth, boolean justify) {
        SpannableStringBuilder page = PageLayouter.layout(text.subSequence(start, end), textWidth, textWidth, paint, true, justify).text;
        int length = page.length();
        while (length > 0 && Character.isWhitespace(page.charAt(length - 1))) {
            length--;
        }
        return PageLayouter.lines(page, 0, length, paint, textWidth, spacingMult).getHeight();
    }

    /** The values of an attribute of every element of that name, in document order. */
    private static List<String> attribute(ZipFile zip, String entry, String element, String name) throws IOException, XmlPullParserException {
        List<String> values = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = open(zip, entry)) {
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().endsWith(element)) {
                    values.add(parser.getAttributeValue(null, name));
                }
            }
        }
        return values;
    }

    private static InputStream open(ZipFile zip, String entry) throws IOException {
        ZipEntry zipEntry = zip.getEntry(entry);
        if (zipEntry == null) {
            throw new IOException("missing " + entry);
        }
        return zip.getInputStream(zipEntry);
    }

    private static String read(ZipFile zip, String entry) throws IOException {
        try (InputStream in = open(zip, entry)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** A path relative to dir (both inside the zip) as a zip path, its fragment kept. */
    static String resolve(String dir, String href) {
        int hash = href.indexOf('#');
        String fragment = hash < 0 ? "" : href.substring(hash);
        List<String> parts = new ArrayList<>();
        for (String part : (dir + Uri.decode(hash < 0 ? href : href.substring(0, hash))).split("/")) {
            if (part.equals("..") && !parts.isEmpty()) {
                parts.remove(parts.size() - 1);
            } else if (!part.isEmpty() && !part.equals(".") && !part.equals("..")) {
                parts.add(part);
            }
        }
        return TextUtils.join("/", parts) + fragment;
    }
}
