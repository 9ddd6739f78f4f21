package app.profile;

/**
 * Told by ConciergeManager when the license state of a package changes.
 */
public interface StateListener {
    void onStateChanged(String packageName);
}
