package co.ixtara.app;

/** Posted when a book was saved to the user's library elsewhere, so the reader no longer offers to save it. */
public class BookEvent {
    public final int storeId;

    public BookEvent(int storeId) {
        this.storeId = storeId;
    }
}
