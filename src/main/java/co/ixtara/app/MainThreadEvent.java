package co.ixtara.app;

/** Asks the store to refresh its player panel, and to close when finish is set. */
public class MainThreadEvent {
    public final boolean finish;

    public MainThreadEvent(boolean finish) {
        this.finish = finish;
    }

    public boolean shouldFinish() {
        return finish;
    }
}
