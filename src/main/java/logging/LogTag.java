package logging;

/**
 * Log tags named after the class that asks for one.
 */
public final class LogTag {
    private LogTag() {
    }

    /**
     * The simple name of the calling class, e.g. "DorrorelTable" for dorrorel.DorrorelTable.
     */
    public static String get() {
        String name = new Throwable().getStackTrace()[1].getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
