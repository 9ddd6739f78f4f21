/*
 * Two dimension resource ids, each fixed once in the static block.
 */
package app.picker;

public final class DimenResources
{
    public static final int paddingLarge;
    public static final int paddingSmall;
    
    static {
        paddingLarge = 2131165287;
        paddingSmall = 2131165306;
    }
}
