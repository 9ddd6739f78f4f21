/*
 * Aliases the banner color resource id from the infrastructure R class.
 */
package app.galsarel.ui;

import com.garrobex.infrastructure.R;

@SuppressWarnings("javadoc")
public final class ColorRes
	{
	// CHECKSTYLE:OFF
	public static final int bannerColor = R.color.galsarel_banner;
	// CHECKSTYLE:ON
	}
