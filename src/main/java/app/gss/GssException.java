package app.gss;

/**
 * A GSS-API failure: a major status code (the codes of org.ietf.jgss.GSSException, 11 being
 * FAILURE) and a mechanism-specific minor status with its message. Unchecked, as the context
 * methods declare none.
 */
public class GssException extends RuntimeException {
    private final int major;
    private int minor;
    private String minorString;

    public GssException(int major) {
        this(major, 0, null);
    }

    public GssException(int major, int minor, String minorString) {
        super(new org.ietf.jgss.GSSException(major).getMajorString());
        this.major = major;
        this.minor = minor;
        this.minorString = minorString;
    }

    public int getMajor() {
        return major;
    }

    public String getMajorString() {
        return new org.ietf.jgss.GSSException(major).getMajorString();
    }

    public int getMinor() {
        return minor;
    }

    public String getMinorString() {
        return minorString;
    }
}
