package app.smime.settings;

/**
 * Told when the S/MIME switches change, so dependent preferences follow the enabled state.
 */
public interface SmimeStateListener {
    void updateEnabledState();
}
