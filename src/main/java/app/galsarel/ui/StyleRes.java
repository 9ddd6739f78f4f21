package app.galsarel.ui;

/**
 * Alias for the generated style id, kept beside the other resource aliases.
 */
@SuppressWarnings("javadoc")
public final class StyleRes
	{
		// CHECKSTYLE:OFF	
		public final static int titleStyle = R.style.titleStyle;
		// CHECKSTYLE:ON
	}
