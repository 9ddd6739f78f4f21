package app.picker;

public final class StringResources
{
    /**
     * Set in a static block, so callers read the fields at run time and do not inline them.
     */
    public static final int cancelLabel;
    public static final int doneLabel;
    public static final int nextLabel;
    public static final int okLabel;
    
    static {
        cancelLabel = 2131952268;
        doneLabel = 2131952269;
        nextLabel = 2131952270;
        okLabel = 2131952271;
    }
}
