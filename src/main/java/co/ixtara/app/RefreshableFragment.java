package co.ixtara.app;

/** A profile page that reloads what it shows when it is selected or the profile is refreshed. */
public interface RefreshableFragment {
    void refresh();
}
