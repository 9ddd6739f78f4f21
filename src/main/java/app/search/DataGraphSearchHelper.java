package app.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.common.AppLogger;

import com.garrobex.datagraph.provider.DatagraphContract;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds and runs the search query against the data graph.
 */
public final class DataGraphSearchHelper {
	/**
	 * Only the first name in this order with a non-empty value becomes the search term; these
	 * names are also never counted as filters.
	 */
	private static final List<String> reservedParams =
		Arrays.asList("ALL_COLUMN", "sender", "to_recipients");

	private static final List<String> remoteSearchParams = Collections.singletonList("remote_search_account_ids");

	/**
	 * Wrapper of the arguments for the search clause.
	 */
	static class SearchArgs {
		/** The LIKE match pattern. */
		private String pattern;

		SearchArgs(String pattern) {
			this.pattern = pattern;
		}

		/**
		 * Creates an arg list by appending the pattern twice to the existing arg list.
		 * @param preArgs existing arguments.
		 * @return a concatenated list of arguments with search arguments.
		 */
		String[] appendArgs(String[] preArgs) {
			// Two copies because the search clause has two placeholders, one for primary_text and
			// one for secondary_text.
			int l = preArgs.length;
			String[] args = Arrays.copyOf(preArgs, l + 2);
			args[l] = pattern;
			args[l + 1] = pattern;
			return args;
		}
	}

	/**
	 * Constructs the search StringBuilder given the uri query parameters.
	 * @param whereStringBuilder a StringBuilder instance that the method append to
	 * @param uri the queried Uri.
	 * @return an instance of wrapper of the search args
	 */
	static SearchArgs buildSearchClause(StringBuilder whereStringBuilder, Uri uri) {
		// Returns on the first match, so a later reserved parameter is ignored once an earlier one
		// has a value.
		for (String p_ : reservedParams) {
			String queryParam = uri.getQueryParameter(p_);
			if (!TextUtils.isEmpty(queryParam)) {
				// A value of "bob" gives the pattern "%bob%", matching it anywhere in the text.
				String pattern = String.format("%%%s%%", queryParam);
				whereStringBuilder.append(" AND (");
				whereStringBuilder.append("primary_text");
				whereStringBuilder.append(" LIKE ");
				whereStringBuilder.append("?");
				whereStringBuilder.append(" OR ");
				whereStringBuilder.append("secondary_text");
				whereStringBuilder.append(" LIKE ");
				whereStringBuilder.append("?");
				whereStringBuilder.append(")");
				return new SearchArgs(pattern);
			}
		}
		// Null means no search term, and the caller then checks for other filters.
		return null;
	}

	/**
	 * Validate the query parameters and return true if they satisfy the requirements.
	 * @return true if the parameters are in correct values
	 */
	static boolean isQueryValid(String[] mimeTypes, String[] projection) {
		if (projection == null) {
			AppLogger.d("DataGraphSearchHelper", "query, proj=null");
			return false;
		}

		if (mimeTypes == null || mimeTypes.length < 1) {
			AppLogger.d("DataGraphSearchHelper", "query, " + "mimeTypes=null or empty");
			return false;
		}

		return true;
	}

	/**
	 * Constructs a StringBuilder of subqueries with mimeTypes to be used for building
	 * the selection argument of the final query statement.
	 * @param count number of the subqueries
	 * @return the constructed subquery StringBuilder
	 */
	static StringBuilder buildMimeTypeClause(int count) {
		// One placeholder per mime type; a count of 3 gives "mime_type = ? OR mime_type = ? OR
		// mime_type = ?".
		StringBuilder whereFinal = new StringBuilder("mime_type");
		whereFinal.append(" = ?");
		for (int i = 1; i < count; i++) {
			whereFinal.append(" OR ").append("mime_type = ?");
		}
		return whereFinal;
	}

	/**
	 * A filter_priority_only value decides the result at once, so names after it are not checked.
	 */
	static boolean hasFilterParams(Uri uri) {
		for (String param : uri.getQueryParameterNames()) {
			if (!reservedParams.contains(param) && !remoteSearchParams.contains(param)) {
				if ("filter_priority_only".equals(param)) {
					return Boolean.parseBoolean(uri.getQueryParameter(param));
				}
				if (!TextUtils.isEmpty(uri.getQueryParameter(param))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String[] concatArrays(String[] p1, String[] p2, int start, int count) {
		String[] newMimeTypeArray = new String[p1.length + count];
		System.arraycopy(p1, 0, newMimeTypeArray, 0, p1.length);
		System.arraycopy(p2, start, newMimeTypeArray, p1.length, count);
		return newMimeTypeArray;
	}

	/**
	 * Composes the search result cursor using given parameters.
	 * @param context The context to be used for ContentProvider query.
	 * @param rawMimeTypes The mime types to match.
	 * @param uri The queried uri.
	 * @param projection The projection for the returned Cursor.
	 * @param selection The original selection.
	 * @param selectionArgs The original selection arguments.
	 * @param sortOrder The sort order.
	 * @return The resulting Cursor, or null if the query is invalid or has other filters.
	 */
	public static Cursor query(Context context, String[] rawMimeTypes, Uri uri,
																String[] projection,
																String selection, String[] selectionArgs,
																String sortOrder) {

		if (!isQueryValid(rawMimeTypes, projection)) {
			return null;
		}

		// Argument order must follow placeholder order: mime types, then the two search patterns,
		// then the selection arguments.
		StringBuilder whereArgsFinal = buildMimeTypeClause(rawMimeTypes.length);

		SearchArgs searchArgs = buildSearchClause(whereArgsFinal, uri);

		if (searchArgs != null) {
			rawMimeTypes = searchArgs.appendArgs(rawMimeTypes);
		} else if (hasFilterParams(uri)) {
			return null;
		}

		String selectionFinal;

		String[] selectionArgsFinal;

		// A leading "type != ?" condition is dropped together with its first argument
		if (selection.startsWith("type != ? AND")) {
			selectionFinal = "(" + whereArgsFinal + ") AND " +
				"(" + selection.substring("type != ? AND".length()) + ")";

			// Skips the first argument, which belonged to the dropped condition; ["a","b"]
			// contributes only ["b"].
			selectionArgsFinal = concatArrays(rawMimeTypes, selectionArgs, 1, selectionArgs.length - 1);
		} else {
			selectionFinal = "(" + whereArgsFinal + ") AND (" + selection + ")";

			selectionArgsFinal = concatArrays(rawMimeTypes, selectionArgs, 0, selectionArgs.length);

		}

		AppLogger.logSelection("DataGraphSearchHelper", selectionFinal, selectionArgsFinal, "SELECTIONS");

		return context.getContentResolver().query(DatagraphContract.entityWithSeparatorUri, projection,
			selectionFinal, selectionArgsFinal, sortOrder);

	}
}
