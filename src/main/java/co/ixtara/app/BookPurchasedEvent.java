package co.ixtara.app;

/** A purchase of this store book succeeded (posted sticky). */
public class BookPurchasedEvent {
    public final int bookId;

    public BookPurchasedEvent(int bookId) {
        this.bookId = bookId;
    }
}
