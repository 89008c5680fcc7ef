package co.ixtara.app;

/** Posted once an ambient sound pack is loaded and its players are ready. */
public class AmbientLoadedEvent {
}
