package co.ixtara.app;

import java.io.Serializable;

/**
 * One highlight, note or bookmark of a book file, between two book-wide source offsets. Type 0 is
 * a note, 1 a page bookmark, 2 a plain highlight; the colour index 0-3 is yellow, green, orange,
 * blue.
 */
public class MarkRecord implements Serializable {
    public static final int TYPE_NOTE = 0;
    public static final int TYPE_BOOKMARK = 1;
    public static final int TYPE_HIGHLIGHT = 2;

    /** The database row, 0 until the mark is stored. */
    public long id;
    public final int bookId;
    public int from;
    public int to;
    public int type;
    public String text;
    public int colorIndex;
    public boolean synced;
    public boolean deleted;

    public MarkRecord(int bookId, int from, int to, int type, String text, int colorIndex, long id) {
        this.bookId = bookId;
        this.from = from;
        this.to = to;
        this.type = type;
        this.text = text;
        this.colorIndex = colorIndex;
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
