package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Theme styles of the DAV account screens: the light (first) and dark (second) flavour of the
 * DrateRix and the CalDAV account types.
 */
public final class ThemeStyleIds {
    public static final int firstColorId = R.style.Dav_Draterix_Light;
    public static final int secondColorId = R.style.Dav_Draterix_Dark;
    public static final int firstColorId_caldav = R.style.Dav_Caldav_Light;
    public static final int secondColorId_caldav = R.style.Dav_Caldav_Dark;
}
