/*
 * Stand-in for the MIT GSS-API swig binding's constants class (edu.mit.jgss.swig, not served; the
 * first commit names it b_2): the status code the callers compare with.
 */
package edu.mit.jgss.swig;

public final class gsswrapperConstants {
    /** GSS_S_COMPLETE. */
    public static final long GSS_S_COMPLETE = 0;

    /** Services a context may request (GSS_C_*_FLAG). */
    public static final int GSS_C_DELEG_FLAG = 1;
    public static final int GSS_C_MUTUAL_FLAG = 2;
    public static final int GSS_C_REPLAY_FLAG = 4;
    public static final int GSS_C_CONF_FLAG = 16;

    private gsswrapperConstants() {
    }
}
