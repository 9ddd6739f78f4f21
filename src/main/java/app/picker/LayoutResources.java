/*
 * Date and time layout resource ids, fixed in the static block.
 */
package app.picker;

public final class LayoutResources
{
    public static final int dateLayout;
    public static final int timeLayout;
    
    static {
        dateLayout = 2131558436;
        timeLayout = 2131558438;
    }
}
