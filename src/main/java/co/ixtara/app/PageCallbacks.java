package co.ixtara.app;

import java.util.List;

/** What a reader page tells the reader that shows it. */
public interface PageCallbacks {
    void onPageTap();

    void onTextSelected();

    /** A link inside the book, tapped on the page that starts at pageOffset. */
    void onLinkClick(String link, int pageOffset);

    void onImageClick(String imageSrc, String bookSourcePath);

    void onSearch(CharSequence selection);

    /** The page's marks, all of those starting in the source range [fromOffset, toOffset). */
    void onHighlightsChanged(int fromOffset, int toOffset, List<MarkRecord> marks);

    void onTextSizeChanged(ReaderTextSize size);
}
