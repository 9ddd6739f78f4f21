/*
 * Holds two int ids set once in a static initializer.
 */
package app.ids4;

public final class ResourceIdsB {

    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2130903052;
        secondId = 2130903054;
    }
}
