package menudata;

import com.garrobex.infrastructure.R;

/**
 * Icons of the menu service's resources table (placeholder shapes: the menu art is not in the code).
 */
public final class MenuIconResources {
    public static final int defaultIcon = R.drawable.menu_icon_default;
    public static final int firstIcon = R.drawable.menu_icon_first;
    public static final int secondIcon = R.drawable.menu_icon_second;
    public static final int thirdIcon = R.drawable.menu_icon_third;
    public static final int altIcon = R.drawable.menu_icon_alt;

    private MenuIconResources() {
    }
}
