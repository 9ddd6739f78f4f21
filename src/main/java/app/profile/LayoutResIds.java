/*
 * Exposes the header logo layout resource ID as one constant.
 */
package app.profile;

public final class LayoutResIds {

    public static final int layoutRes = R.layout.app_header_logo;

}
