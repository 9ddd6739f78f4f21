package app.picker;

public final class ColorResources
{
    /**
     * Set in a static block, so callers read the field at run time and do not inline it.
     */
    public static final int primaryColor;
    
    static {
        primaryColor = 2131100146;
    }
}
