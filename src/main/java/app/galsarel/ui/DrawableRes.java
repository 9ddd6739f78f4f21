/*
 * Aliases infrastructure R drawable ids; ValidationDisplay maps severities and statuses to these
 * icons.
 */
package app.galsarel.ui;

import com.garrobex.infrastructure.R;

@SuppressWarnings("javadoc")
public final class DrawableRes
	{
	// CHECKSTYLE:OFF
	public static final int ignoreIcon = R.drawable.galsarel_ignore;
	public static final int criticalIcon = R.drawable.galsarel_critical;
	public static final int trustedIcon = R.drawable.galsarel_trusted;
	/**
	 * Also reused, tinted grey, as the neutral no-warnings icon.
	 */
	public static final int warningIcon = R.drawable.galsarel_warning;
	// CHECKSTYLE:ON
	}
