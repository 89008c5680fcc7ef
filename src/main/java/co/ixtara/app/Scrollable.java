package co.ixtara.app;

/** A view that carries a scroll flag for its host (CustomSwipeRefreshLayout). */
public interface Scrollable {
    boolean getScroll();

    void setScroll(boolean scroll);
}
