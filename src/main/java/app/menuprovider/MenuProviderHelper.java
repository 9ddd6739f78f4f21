/*
 * Reads and writes provider registrations through a content provider at
 * MenuServiceContract.CONTENT_URI. The add methods insert a row with the MIME type, the provider
 * uri and an owner flag of 0 or 1. removeProvider deletes by uri and MIME type. isOwner queries
 * the rows for a MIME type and looks for one whose package is this app's and whose provideruri
 * matches. Bad input is rejected up front, and each resolver call is wrapped so that a failure is
 * logged and becomes false or -1 instead of being thrown.
 */
package app.menuprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.common.AppLogger;
import app.menuservice.MenuServiceContract;

public final class MenuProviderHelper
{
	public static boolean isOwner(Context context, String mimeType, String uri) {
		return queryOwnership(context, mimeType, uri) == 1;
	}
	
	public static boolean removeProvider(Context context, String mimeType, Uri uri) {
		if (context == null || uri == null || TextUtils.isEmpty(uri.toString()) || TextUtils.isEmpty(mimeType))
			return false;
		
		boolean result = false;
		ContentResolver resolver = context.getContentResolver();
		
		try {
			int rowsDeleted = resolver.delete(MenuServiceContract.CONTENT_URI, null, new String[]{uri.toString(), mimeType});
			
			if (rowsDeleted > 0)
				result = true;
		} catch (Exception e) {
			AppLogger.warn("Menu Service", "Menu Service in Acme Hub is unreachable.");
		}
		
		return result;
	}
	
	private static int queryOwnership(Context context, String mimeType, String uri) {
		if (context == null || TextUtils.isEmpty(uri) || TextUtils.isEmpty(mimeType))
			return -1;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor;

		try {
			// Only mimeType is passed as a selection argument, so the provider uri and package are
			// filtered locally in the loop below.
			cursor = resolver.query(MenuServiceContract.CONTENT_URI, null, null, new String[]{mimeType}, null);
		} catch (Exception e) {
			AppLogger.warn("Menu Service", "Menu Service in Acme Hub is unreachable.");
			return -1;
		}
	
		if (cursor != null) {
			try {
				int isLocal;
				String rowPackage;
				int isOwner = cursor.getColumnIndex("isowner");
				int packageColumn = cursor.getColumnIndex("package");
				int providerUriColumn = cursor.getColumnIndex("provideruri");

				final String packageName = context.getPackageName();

				while (cursor.moveToNext()) {
					isLocal = cursor.getInt(isOwner);
					rowPackage = cursor.getString(packageColumn);
					String rowProviderUri = cursor.getString(providerUriColumn);

					// Both conditions must hold, and the first matching row's isowner value is
					// returned even if later rows also match.
					if (rowPackage.equals(packageName) && uri.equals(rowProviderUri))
						return isLocal;
				}
			} finally {
				cursor.close();
			}
		}

		// Reached when the cursor is null or no row matches.
		return -1;
	}

	public static boolean addProvider(Context context, String mimeType, Uri uri) {
		return insertProvider(context, mimeType, uri, 0);
	}

	public static boolean addOwnProvider(Context context, String mimeType, Uri uri) {
		return insertProvider(context, mimeType, uri, 1);
	}

	private static boolean insertProvider(Context context, String mimeType, Uri uri, int isOwner) {
		if (context == null || uri == null || TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(uri.toString()))
			return false;

		boolean result = false;
		ContentResolver resolver = context.getContentResolver();

		ContentValues values = new ContentValues();
		// No package column is written here; the row carries only the MIME type, the owner flag
		// and the provider uri.
		values.put("mimetype", mimeType);
		values.put("isowner", isOwner);
		values.put("provideruri", uri.toString());

		try {
			Uri responseUri = resolver.insert(MenuServiceContract.CONTENT_URI, values);
			
			if (responseUri != null)
				result = true;
		} catch (Exception e) {
			AppLogger.warn("Menu Service", "Menu Service in Acme Hub is unreachable.");
		}

		return result;
	}
}
