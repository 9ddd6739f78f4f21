/*
 * Adds the standard openable display-name and size columns to queries on tables whose rows own a
 * body file. setProjection strips these virtual columns from the projection, records which ones
 * were asked for, and adds _id and account_id when they are missing. query then wraps the cursor
 * so the virtual columns are appended after the real ones and computed per row. The flags set by
 * setProjection carry over to query and decide there whether to wrap.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.common.ArrayUtils;

import com.garrobex.message.provider.MessageFileUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

import java.io.File;

public class OpenableTableProcessor extends DeleteProcessor {
	/**
	 * Set by setProjection and read when query builds the wrapper.
	 */
	boolean hasDisplayName = false;
	boolean hasSize = false;

	public OpenableTableProcessor(MessageProvider2 provider, final ProviderEntry tableInfo,
	        Uri uri, int match, String selection, String[] selectionArgs) {
		super(provider, tableInfo, uri, match, selection, selectionArgs);
	}

	/**
	 * Virtual columns take the indexes after the underlying ones, display name first; an index
	 * stays -1 when that column was not requested.
	 */
	public class OpenableCursorWrapper extends CursorWrapper {
		String[] columnNames = null;
		int displayNameIndex = -1;
		int sizeIndex = -1;

		public OpenableCursorWrapper(Cursor cursor) {
			super(cursor);
			columnNames = super.getColumnNames();
			if (hasDisplayName) {
				final String[] columns = { OpenableColumns.DISPLAY_NAME };
				columnNames = ArrayUtils.merge(columnNames, columns);
				displayNameIndex = columnNames.length - 1;
			}
			if (hasSize) {
				final String[] columns = { OpenableColumns.SIZE };
				columnNames = ArrayUtils.merge(columnNames, columns);
				sizeIndex = columnNames.length - 1;
			}
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getColumnIndex(String columnName) {
			// Names are matched by substring, and a virtual column that was not requested yields
			// -1.
			if (columnName.contains(OpenableColumns.DISPLAY_NAME)) {
				return displayNameIndex;
			} else if (columnName.contains(OpenableColumns.SIZE)) {
				return sizeIndex;
			} else {
				return super.getColumnIndex(columnName);
			}
		}

		@Override
		public int getColumnIndexOrThrow(String columnName) {
			int index;

			if (columnName.contains(OpenableColumns.DISPLAY_NAME)) {
				index = displayNameIndex;
			} else if (columnName.contains(OpenableColumns.SIZE)) {
				index = sizeIndex;
			} else {
				index = super.getColumnIndexOrThrow(columnName);
			}

			if (index == -1) {
				throw new IllegalArgumentException("column '" + columnName + "' does not exist");
			} else {
				return index;
			}
		}

		@Override
		public String getColumnName(int columnIndex) {
			if (columnIndex == -1) {
				return null;
			} else if (columnIndex == displayNameIndex) {
				return OpenableColumns.DISPLAY_NAME;
			} else if (columnIndex == sizeIndex) {
				return OpenableColumns.SIZE;
			} else {
				return super.getColumnName(columnIndex);
			}
		}

		@Override
		public String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public int getInt(int columnIndex) {
			if (columnIndex == sizeIndex) {
				return (int) getLong(columnIndex);
			} else {
				return super.getInt(columnIndex);
			}
		}

		@Override
		public long getLong(int columnIndex) {
			// Size is the length of the body file found from the row's _id and account_id, which
			// setProjection added for this purpose; it is 0 when no file is found.
			if (columnIndex == sizeIndex) {
				long length = 0;
				final long id = getLong(getColumnIndex("_id"));
				final long accountId = getLong(getColumnIndex("account_id"));

				// Construct the body uri
				final Uri bodyUri = ContentUris.withAppendedId(tableInfo.bodyUri, id);
				final File file = MessageFileUtils.getContentPath(provider.getContext(), accountId, bodyUri);
		
				if (file != null) {
					length = file.length();
				}
				return length;
			} else {
				return super.getLong(columnIndex);
			}
		}

		@Override
		public String getString(int columnIndex) {
			if (columnIndex == displayNameIndex) {
				// The display name is the row's _id as text.
				return String.valueOf(getLong(getColumnIndex("_id")));
			} else if (columnIndex == sizeIndex) {
				return String.valueOf(getLong(columnIndex));
			} else {
				return super.getString(columnIndex);
			}
		}

		@Override
		public boolean isNull(int columnIndex) {
			// Virtual columns are never null, since size falls back to 0.
			if (columnIndex != -1 && (columnIndex == displayNameIndex || columnIndex == sizeIndex)) {
				return false;
			} else {
				return super.isNull(columnIndex);
			}
		}

		@Override
		public int getType(int columnIndex) {
			int type;
			if (columnIndex == -1) {
				type = Cursor.FIELD_TYPE_NULL;
			} else if (columnIndex == displayNameIndex) {
				type = Cursor.FIELD_TYPE_STRING;
			} else if (columnIndex == sizeIndex) {
				type = Cursor.FIELD_TYPE_INTEGER;
			} else {
				type = super.getType(columnIndex);
			}
			return type;
		}
	}

	@Override
	public void setProjection(SQLiteDatabase db, String[] projection) {
		super.setProjection(db, projection);

		// Reset on every call so flags from an earlier projection do not carry into this query.
		hasDisplayName = false;
		hasSize = false;

		// Starts from the full length; each virtual column removed subtracts one and each key
		// column added adds one.
		int neededColumns = this.projection.length;
		boolean hasIdColumn = false;
		boolean hasAccountIdColumn = false;

		for (String column : this.projection) {
			if ("_id".equals(column)) {
				hasIdColumn = true;
			} else if ("account_id".equals(column)) {
				hasAccountIdColumn = true;
			} else if (OpenableColumns.DISPLAY_NAME.equals(column)) {
				hasDisplayName = true;
				neededColumns--;
			} else if (OpenableColumns.SIZE.equals(column)) {
				hasSize = true;
				neededColumns--;
			}
		}

		boolean addIdColumn = false;
		if ((hasDisplayName || hasSize) && !hasIdColumn) {
			addIdColumn = true;
			neededColumns++;
		}

		boolean addAccountIdColumn = false;
		if ((hasDisplayName || hasSize) && !hasAccountIdColumn) {
			addAccountIdColumn = true;
			neededColumns++;
		}

		// For example, {_display_name, _size} counts 2 - 2 = 0, then gains _id and account_id,
		// giving {_id, account_id}. The wrapper then reports four columns, with display name at 2
		// and size at 3.
		final String[] newProjection = new String[neededColumns];
		int i = 0;
		for (String column : this.projection) {
			if (!OpenableColumns.DISPLAY_NAME.equals(column) && !OpenableColumns.SIZE.equals(column)) {
				newProjection[i++] = column;
			}
		}

		if (addIdColumn) {
			newProjection[i++] = "_id";
		}

		if (addAccountIdColumn) {
			newProjection[i] = "account_id";
		}
		this.projection = newProjection;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		final Cursor cursor = super.query(db, uri, projection, selection, selectionArgs, orderBy);
		// The cursor is wrapped only when a virtual column was requested; a null cursor passes
		// through as null.
		return null != cursor ?  (hasDisplayName ||  hasSize) ? new OpenableCursorWrapper(cursor) : cursor : null;
	}

}
