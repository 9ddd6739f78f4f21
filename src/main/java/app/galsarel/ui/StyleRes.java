package app.galsarel.ui;

import com.garrobex.infrastructure.R;

/**
 * Alias for the certificate screen's menu id, kept beside the other resource aliases.
 */
@SuppressWarnings("javadoc")
public final class StyleRes
	{
		// CHECKSTYLE:OFF	
		public final static int titleStyle = R.menu.galsarel_certificate_menu;
		// CHECKSTYLE:ON
	}
