/*
 * Exposes the first_name and middle_name view ids from this package's R class as constants.
 */
package app.device2;

public final class ViewResourceIds {
    public static final int FIRST_VIEW_RES_ID = R.id.first_name;
    public static final int SECOND_VIEW_RES_ID = R.id.middle_name;
}
