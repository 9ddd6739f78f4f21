package version;

/**
 * A dotted version number such as "3.2.14", compared part by part. An empty text is version 0.
 */
public final class HubVersion {
    private final int[] parts;

    private HubVersion(int[] parts) {
        this.parts = parts;
    }

    /** Throws IllegalArgumentException (NumberFormatException) when a part is not a number. */
    public static HubVersion parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new HubVersion(new int[0]);
        }
        String[] split = text.trim().split("\\.");
        int[] parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            parts[i] = Integer.parseInt(split[i]);
        }
        return new HubVersion(parts);
    }

    public boolean isAtLeast(HubVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }
}
