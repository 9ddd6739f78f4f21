package app.preferences;

public final class PreferenceIds {
    /**
     * Consecutive literal resource ids. Each must match the app's generated resources.
     */
    public static final int firstId = 2131558621;
    public static final int secondId = 2131558622;
    public static final int thirdId = 2131558623;
}
