package crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.common.Logger2;

/**
 * Reads and writes single named properties through a provider's contract uri.
 *
 * A property is read by appending its name as a path segment to the contract uri,
 * and written by an update on the contract uri.
 */
public final class ProviderProperties
{
	/**
	 * Gets a property from a specific provider.
	 *
	 * @param queryContext context to query against
	 * @param urlPrefix contract uri associated with a provider
	 * @param propertyName name of the property
	 * @param fallbackValue name shown for the property in log messages instead of the property name, if not null
	 * @return the property value from the provider, or null if there is no saved value for the property name, if parameters are invalid or the query fails
	 */
	public static String getProperty(final Context queryContext, final Uri urlPrefix, final String propertyName, final String fallbackValue)
	{
		// Invalid arguments never throw: each case is logged and null is returned.
		if (propertyName == null)
		{
			Logger2.info(Logger2.TAG, "Null key. Unable to retrieve property. Returning null.");
			return null;
		}

		String label = resolveLabel(propertyName, fallbackValue);

		if (queryContext == null)
		{
			Logger2.info(Logger2.TAG, "Null context. Unable to retrieve property: %s. Returning null.", label);
			return null;
		}
		if (urlPrefix == null)
		{
			Logger2.info(Logger2.TAG, "Null contract uri. Unable to retrieve property: %s. Returning null.", label);
			return null;
		}
		String result = null;
		// The property is read by its name as an extra path segment, e.g. contract uri + "/" +
		// propertyName.
		Uri uri = urlPrefix.buildUpon().appendPath(propertyName).build();
		// Only the first column of the first row is used. Any exception from the query is logged
		// and gives null.
		try (Cursor c = queryContext.getContentResolver().query(uri, null, null, null, null))
		{
			if (c != null && c.moveToFirst())
			{
				result = c.getString(0);
			}
			else
			{
				Logger2.info(Logger2.TAG, "Could not find property: %s. Returning null.", label);
			}
		}
		catch (Exception e)
		{
			Logger2.info(Logger2.TAG, e, "Exception while retrieving property: %s. Returning null.", label);
		}
		return result;
	}

	/**
	 * Gets a property from a specific provider.
	 *
	 * @param queryContext context to query against
	 * @param urlPrefix contract uri associated with a provider
	 * @param propertyName name of the property
	 * @return the property value from the provider, or null if there is no saved value for the property name or if parameters are invalid
	 */
	public static String getProperty(final Context queryContext, final Uri urlPrefix, final String propertyName)
	{
		// The cast selects the four-argument String overload, which uses the property name as the
		// log label.
		return getProperty(queryContext, urlPrefix, propertyName, (String) null);
	}


	/**
	 * Sets a property for a specific provider.
	 *
	 * @param updateContext context to update
	 * @param urlPrefix contract uri associated with a provider
	 * @param propertyName name of the property
	 * @param propertyValue value of the property
	 * @param fallbackValue name shown for the property in log messages instead of the property name, if not null
	 */
	public static void setProperty(final Context updateContext, final Uri urlPrefix, final String propertyName, final String propertyValue, final String fallbackValue)
	{
		if (propertyName == null)
		{
			Logger2.info(Logger2.TAG, "Null key. Unable to set property.");
			return;
		}

		String label = resolveLabel(propertyName, fallbackValue);

		if (updateContext == null)
		{
			Logger2.info(Logger2.TAG, "Null context. Unable to set property: %s.", label);
			return;
		}
		if (urlPrefix == null)
		{
			Logger2.info(Logger2.TAG, "Null contract uri. Unable to set property: %s.", label);
			return;
		}

		final ContentValues values = new ContentValues();
		// The write goes to the contract uri itself, keyed by property name. A null value is put
		// as null.
		values.put(propertyName, propertyValue);

		try
		{
			int rows = updateContext.getContentResolver().update(urlPrefix, values, null, null);
			// An update touching zero or several rows is only logged. The caller is not told.
			if (rows != 1)
			{
				Logger2.info(Logger2.TAG, "Unable to set property: %s", label);
			}
		}
		catch (SecurityException e)
		{
			// Only SecurityException is caught here. Other exceptions from the provider reach the
			// caller.
			Logger2.info(Logger2.TAG, e, "Unable to set property: %s", label);
		}
	}

	/**
	 * Sets a property for a specific provider. This is the same as calling {@link #setProperty(Context, Uri, String, String, String)}
	 * with a null fallbackValue.
	 *
	 * @param updateContext context to update
	 * @param urlPrefix contract uri associated with a provider
	 * @param propertyName name of the property
	 * @param propertyValue value of the property
	 */
	public static void setProperty(final Context updateContext, final Uri urlPrefix, final String propertyName, final String propertyValue)
	{
		setProperty(updateContext, urlPrefix, propertyName, propertyValue, null);
	}


	private static String resolveLabel(final String propertyName, final String fallbackValue)
	{
		// The label is used only for log messages. A non-null fallbackValue keeps the property
		// name out of the logs.
		return fallbackValue != null ? fallbackValue : propertyName;
	}

}
