/*
 * Reads and writes secure-mail metadata for stored messages through content provider queries.
 * Clear-signed detection combines three lookups: the state bit flags from the message row, then a
 * stored signature type from one of two tables, and, when no type is stored, a search for a PKCS#7
 * signature attachment. saveSecureInfo first looks up an existing draft-info row for the message
 * and account, then updates that row or inserts a new one. The other helpers are pure checks on
 * file names, MIME types, state bits or the message class.
 */
package app.secure;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.galsarel.provider.MessageContract;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;

import java.util.Locale;

import contract.DraftMessageColumns;
import contract.EncodedInfoColumns;
import contract.MessageTypeTable;
import contract.SignatureType;

public final class SecureMessageUtils
{
	/**
	 * Returns the _id of the draft-info row that matches both the message id and the account id.
	 * Returns -1 when the provider gives no cursor or no rows, and the first row when several
	 * match.
	 */
	private static long findSecureMessageId(Context ctx, MessageValue mv)
	{
		long secureMessageExtId;
		String[] projection = new String[]{"_id"};
		String selection = "message_id=? AND account_id=?";
		String[] selectionArgs = new String[]{
			String.valueOf(mv.id),
			String.valueOf(mv.accountId)
		};

		try (
			final Cursor secureInfoCursor = ctx.getContentResolver().query(
				DraftMessageColumns.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null
			)
		)
		{
			if ((secureInfoCursor == null) || (!secureInfoCursor.moveToFirst()))
			{
				secureMessageExtId = -1;
			}
			else { secureMessageExtId = secureInfoCursor.getLong(0); }
		}

		return secureMessageExtId;
	}

	/**
	 * Returns the state column of the row addressed by the message id appended to the message URI,
	 * or 0 when there is no row, so a missing message reads as having no flags set.
	 */
	private static long getMessageState(Context ctx, long messageId)
	{
		long state = 0;
		String[] projection = new String[]{"state"};
		String selection = null;
		String[] selectionArgs = null;

		final Uri contentUri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI,
			messageId
		);

		try (final Cursor cursor =
			ctx.getContentResolver().query(contentUri, projection, selection, selectionArgs, null))
		{
			if ((cursor != null) && (cursor.moveToFirst()))
			{
				state = cursor.getLong(0);
			}
		}

		return state;
	}

	/**
	 * Queries the message-type table first and returns at once on a hit. Only on a miss does it
	 * run the same projection and selection against the encoded-info table. Returns -1 when
	 * neither table has a row.
	 */
	public static int getMessageType(Context ctx, long messageId)
	{
		ContentResolver cr = ctx.getContentResolver();
		int messageType = -1;
		Cursor cursor = null;
		String[] projection = new String[]{"message_type"};
		String selection = "message_id=?";
		String[] selectionArgs = new String[]{Long.toString(messageId)};

		try
		{
			cursor = cr.query(MessageTypeTable.CONTENT_URI, projection, selection, selectionArgs, null);

			if ((cursor != null) && (cursor.moveToFirst()))
			{
				return cursor.getInt(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				// Resetting to null means that if the second query throws before assigning, its
				// finally block does not close this cursor a second time.
				cursor = null;
			}
		}

		try
		{
			cursor = cr.query(EncodedInfoColumns.CONTENT_URI, projection, selection, selectionArgs, null);
			if ((cursor != null) && (cursor.moveToFirst()))
			{
				messageType = cursor.getInt(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
				cursor = null;
			}
		}

		return messageType;
	}

	public static boolean isClearSigned(Context c, long messageId)
	{
		long appState = getMessageState(c, messageId);

		// Only messages with the PGP flag or the S/MIME flag can count as clear-signed.
		if (!isSigned(appState))
		{
			return false;
		}

		int messageType = getMessageType(c, messageId);
		boolean retVal;

		// A type of -1 means neither table knew the message, so an application/pkcs7-signature
		// attachment decides instead. Example: a state with bit 22 set and no stored type returns
		// true only if such an attachment row exists.
		if (messageType == -1)
		{
			retVal = hasSignatureAttachment(c, messageId);
		}
		else
		{
			retVal = (messageType == SignatureType.SMIME_CLEAR_SIGNED.getValue()) ||
				(messageType == SignatureType.PGP_CLEAR_SIGNED.getValue());
		}

		return retVal;
	}

	/**
	 * True when at least one attachment row for the message has MIME type
	 * application/pkcs7-signature. A null cursor counts as no rows.
	 */
	private static boolean hasSignatureAttachment(Context context, long messageId)
	{
		long rowCount = 0;
		String[] projection = new String[]{"_id"};
		String selection = "message_id=? AND mime_type=?";
		String[] selectionArgs = new String[]{Long.toString(messageId), "application/pkcs7-signature"};

		try (final Cursor cursor =
			context.getContentResolver().query(MessageContract.AttachmentTable.CONTENT_URI, projection, selection, selectionArgs, null)
		)
		{
			if (cursor != null)
			{
				rowCount = cursor.getCount();
			}
		}

		return rowCount != 0;
	}

	public static boolean isP7sFile(String fileName)
	{
		// Lowercasing with Locale.US makes the match independent of the device locale, so
		// "MAIL.P7S" also matches.
		return (fileName != null) && (fileName.toLowerCase(Locale.US).endsWith(".p7s"));
	}

	public static boolean isP7mFile(String fileName)
	{
		return (fileName != null) && (fileName.toLowerCase(Locale.US).endsWith(".p7m"));
	}

	public static boolean isPgpSignatureAttachment(MessageAttachmentValue av)
	{
		return "application/pgp-signature".equals(av.mimeType);
	}

	public static boolean isSigned(long appState)
	{
		return (isPgpFlag(appState)) || (isSmimeFlag(appState));
	}

	public static boolean isSecureMessage(MessageValue mv)
	{
		return mv instanceof SecureMessageValue;
	}

	/**
	 * Precondition: mv must be a SecureMessageValue, or the cast throws ClassCastException.
	 * Returns true when exactly one row was updated or the insert returned a URI. A found id of 0
	 * or below takes the insert branch.
	 */
	public static boolean saveSecureInfo(Context c, MessageValue mv)
	{
		long secureMessageExtId = findSecureMessageId(c, mv);
		boolean retVal = false;
		ContentValues cv = new ContentValues(4);
		cv.put("account_id", mv.accountId);
		cv.put("message_id", mv.id);
		cv.put("message_encoding", ((SecureMessageValue) mv).encoding);

		if (secureMessageExtId > 0L)
		{
			// The existing _id goes into the values as well as the where clause, so the updated
			// row keeps its id.
			cv.put(BaseColumns._ID, secureMessageExtId);
			int rowCount = 0;

			rowCount = c.getContentResolver().update(
				DraftMessageColumns.CONTENT_URI,
				cv,
				"_id=?",
				new String[]{String.valueOf(secureMessageExtId)}
			);

			retVal = rowCount == 1;
		}
		else
		{
			Uri externalInfoUri = c.getContentResolver().insert(
				DraftMessageColumns.CONTENT_URI,
				cv
			);

			retVal = externalInfoUri != null;
		}

		return retVal;
	}

	public static boolean isSmimeFlag(long appState)
	{
		// Tests bit 23 of the state. 1 << 23 is the int 8388608, widened to long for the mask, so
		// a state of 8388608 returns true and 4194304 returns false.
		return (appState & (1 << 23)) != 0;
	}

	public static boolean isPgpFlag(long appState)
	{
		// Tests bit 22 (value 4194304). isSigned is true when this bit or bit 23 is set.
		return (appState & (1 << 22)) != 0;
	}
}
