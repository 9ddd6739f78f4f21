package app.galsarel.ui;

/**
 * Aliases for generated drawable ids; ValidationDisplay maps severities and statuses onto these.
 */
@SuppressWarnings("javadoc")
public final class DrawableRes
	{
	// CHECKSTYLE:OFF
	public static final int ignoreIcon = R.drawable.ignore;
	public static final int criticalIcon = R.drawable.critical;
	public static final int trustedIcon = R.drawable.trusted;
	public static final int warningIcon = R.drawable.warning;
	// CHECKSTYLE:ON
	}
