package search.index;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.common.AppLogger;
import app.common.WordSplitter;

import app.db.AbstractSyncProvider;
import app.db.DatabaseOps;
import app.db.DeletedRowUtils;

import app.html.HtmlConverter;

import db.schema.SchemaBuilder;
import db.schema.SchemaManager;

import util.Checks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Builds and maintains the full-text search index of a table.
 */
public abstract class SearchIndexManager implements DatabaseOps {
  private static final String TAG = "SearchIndexManager";

  /**
   * The snippet holds at most this many tokens.
   */
  private static final int MAX_SNIPPET_LENGTH = 12;
  /**
   * SQLite FTS snippet arguments: empty match markers, "..." as ellipsis, then column index and
   * token count. getSnippet(2) gives "SNIPPET(search_index,'', '', '...', 2, 12)".
   */
  private static final String SEARCH_FORMAT =
      "SNIPPET(search_index,'', '', '...', %d, %d)";
  
  /**
   * Used as the MATCH target when no filter column is given, so all indexed columns are searched.
   */
  private static final String SEARCH_INDEX_NAME = "search_index";

  private final AbstractSyncProvider.SyncDatabaseHelper openHelper;
  private final String table;
  private final String[] columns;
  private final String[] indexColumns;
  private final String rowIdColumn;
  private final String contentColumn;
  private final String indexedContentColumn;

  public SearchIndexManager(
      final AbstractSyncProvider.SyncDatabaseHelper helper,
      final String table, final String rowColumn, final String[] columns,
      final String contentColumn) {
    this.contentColumn = contentColumn;
    // A null content column disables HTML stripping and content reindexing.
    this.indexedContentColumn = contentColumn == null ? null :
        toIndexedColumn(contentColumn);
    this.openHelper = helper;
    this.table = table;
    this.columns = columns;
    this.rowIdColumn = rowColumn;
    
    indexColumns = new String[columns.length];
    // indexColumns[i] is the indexed name of columns[i]; updateRows and toIndexValues rely on the
    // shared index.
    for (int i = columns.length - 1; i >= 0; i--) {
      indexColumns[i] = toIndexedColumn(this.columns[i]);
    }
  }

  /**
   * Builds a query to search the search_index table adding join clauses
   * if necessary to match on the search index.
   * @param uri the URI being executed.
   * @param query the query details that is being run.
   * @param columnMap a mapping of filter column names to their column names.
   */
  public void buildQuery(
      final Uri uri, final AbstractSyncProvider.QueryParams query,
      final HashMap<String, String> columnMap) {
    query.tableName = SEARCH_INDEX_NAME;
    final String column = getSearchTable(uri, columnMap);
    // The column is concatenated into the SQL, so only the table name or a known indexed column is
    // accepted; anything else throws.
    if (!SEARCH_INDEX_NAME.equals(column)
        && !containsString(column, indexColumns)) {
      throw new IllegalArgumentException("Unknown filter column");
    }
    
    String join = "LEFT JOIN " + table
            + " ON " + rowIdColumn + " = " + "docid";
    // Prepended so this join comes first in the join list.
    query.joins = prependColumn(join, query.joins);

    StringBuilder selection = new StringBuilder();
    selection.append(column);
    selection.append(" MATCH ?");
    // The caller's selection is parenthesised so an OR in it cannot bind with the MATCH term.
    if (query.selection != null) {
      selection.append(" AND (");
      selection.append(query.selection);
      selection.append(")");
    }
    query.selection = selection.toString();
    // The MATCH placeholder comes first in the selection, so its argument is prepended.
    query.selectionArgs = prependColumn(
        toPrefixQuery(uri.getLastPathSegment()), query.selectionArgs);
  }
  
  public void addSearchJoin(AbstractSyncProvider.QueryParams params) {
    StringBuilder join = new StringBuilder();
    join.append("LEFT JOIN ");
    join.append(SearchIndexManager.SEARCH_INDEX_NAME);
    join.append(" ON ");
    join.append(rowIdColumn);
    join.append(" = ");
    join.append("docid");
    
    // Adds the join only once, however often this is called.
    if ((params.joins == null) ||
        !containsString(join.toString(), params.joins)) {
      params.joins =
          prependColumn(join.toString(), params.joins);
    }
  }

  /**
   * Gets the SQL for building a token snippet for a search_index query.
   * 
   * @param column the index into the search index table of the searchable column
   * the term matched on.
   * @return an SQL string.
   */
  public static String getSnippet(final int column) {
    return String.format(Locale.US, SEARCH_FORMAT, column,
        MAX_SNIPPET_LENGTH);
  }
  
  /**
   * For use with other trigger clauses, generates the trigger clauses necessary
   * to delete entries from the search index.
   * @param version the version of the schema the trigger is being created in.
   * @param maxVersion the most recent version that will use this trigger.
   * @param schemaBuilder the builder to add the delete triggers to.
   */
 
  public static void addDeleteTrigger(final int version, final int maxVersion,
    final SchemaBuilder schemaBuilder, final String existsField,
    final String accountIdField, final int idVersion) {
    final String selection = getIdColumn(idVersion);
    
    schemaBuilder.addTrigger(version, maxVersion,
      "searchIndexDeleteLocalTrigger",
      DeletedRowUtils.createDeleteTriggerWithAccount(
          selection, SEARCH_INDEX_NAME, accountIdField, existsField));
  }

  /**
   * Builds the SQL for a search index table.
   * @param version the current version of the database.
   * @param maxVersion the most recent version.
   * @param schemaBuilder the schema builder that will be used to construct and upgrade the
   * SQL database.
   * @param table the source table.
   * @param rowIdColumn the name of the row id column in the source table.
   * @param columns the columns to be indexed.
   * @param idVersion the version of the search index id column.
   */
  public static void createSearchTable(
      final int version, final int maxVersion,
      final SchemaBuilder schemaBuilder, final String table,
      final String rowIdColumn, final String[] columns,
      final int idVersion) {
    final SchemaBuilder.VirtualTableBuilder builder =
        schemaBuilder.createVirtualTable(version, maxVersion, SEARCH_INDEX_NAME);

    // Only id version 1 gets an item_id column; other versions key rows by docid alone.
    if (idVersion == 1) {
      // The first id version keeps an explicit item id column.
      builder.addColumn(version, maxVersion, "item_id",
          "INTEGER REFERENCES (" + table + "(" + rowIdColumn + ") NOT NULL)");
    }

    for (String column : columns) {
      // Each source column becomes a TEXT column with the search_ prefix, e.g. "title" as
      // "search_title".
      builder.addColumn(version, maxVersion, toIndexedColumn(column), "TEXT");
    }
  }

  /**
   * Recreates the search index and fills it from the source table. When
   * remapping, the content column is filled in afterwards with its text
   * stripped of HTML.
   * @param db the database to populate.
   * @param version the schema version to recreate.
   * @param remap whether the content column is re-indexed separately.
   */
  public void populateIndex(final SQLiteDatabase db, final int version,
      final boolean remap) {
    // The index starts empty, so the insert below holds every row of the source table.
    prepareDatabase(db, version);

    StringBuilder select = new StringBuilder();
    select.append("INSERT INTO ");
    select.append(SEARCH_INDEX_NAME);
    select.append(" (");
    select.append("docid");

    for (String column : indexColumns) {
      // This filter and the one in the SELECT loop must skip the same column, keeping both lists
      // aligned by position. With columns {title, body}, content column body, row id column id,
      // table t and remap, the SQL is "INSERT INTO search_index (docid, search_title) SELECT id,
      // title FROM t".
      if (!remap ||
          indexedContentColumn == null ||
          !indexedContentColumn.equals(column)) {
        select.append(", ");
        select.append(column);
      }
    }
    select.append(") \n");

    select.append("SELECT ");
    select.append(rowIdColumn);
    for (String column : this.columns) {
      if (!remap ||
          contentColumn == null ||
          !contentColumn.equals(column)) {
        select.append(", ");
        select.append(column);
      }
    }

    select.append("\nFROM ");
    select.append(table);
    db.execSQL(select.toString());

    // The skipped content column is then filled with HTML stripped, for rows of the handled
    // language only.
    if (remap) {
      reindexContent(db);
    }
  }

  @Override
  public void deleteById(final String table, final long id) {
    // Calls for other tables are ignored; a failed delete is only logged.
    if (!table.equals(this.table)) {
      return;
    }

    final SQLiteDatabase db = openHelper.getWritableDatabase();
    final int rows =
        db.delete(SEARCH_INDEX_NAME, docIdSelection(id), null);
    if (rows <= 0) {
      AppLogger.logFormat(TAG, "Failed to delete from search index: %d",
          id);
    }
  }

  @Override
  public void updateRows(final int rowCount, final String table,
      final ContentValues rawValues, final String selection,
      final String[] selectionArgs) {
    if (!table.equals(this.table)) {
      return;
    }

    // Updates that touch no indexed column leave the index alone.
    if (!hasIndexedColumn(rawValues)) {
      return;
    }

    updateRows(transformContent(rawValues), selection, selectionArgs);
  }

  /**
   * Updates the index rows whose source rows match the selection, or
   * rebuilds the whole index when there is no selection.
   */
  private void updateRows(final ContentValues values, final String selection,
      final String[] selectionArgs) {
    // No selection means every row, so the whole index is rebuilt instead.
    if (selection == null) {
      rebuildIndex();
      return;
    }

    final SQLiteDatabase db = openHelper.getWritableDatabase();
    final StringBuilder updateBuilder = new StringBuilder();
    final ArrayList<String> replacementList = new ArrayList<String>(
        columns.length + (selectionArgs != null ? selectionArgs.length : 0));
    updateBuilder.append("UPDATE ");
    updateBuilder.append(SEARCH_INDEX_NAME);
    updateBuilder.append(" SET ");
    
    // Counts every column, matched or not, so indexColumns[arg] stays paired with column.
    int arg = 0;
    for (String column : columns) {
      if (values.containsKey(column)) {
        // Callers ensure at least one indexed column is present, so SET is never empty.
        if (!replacementList.isEmpty()) {
          updateBuilder.append(", ");
        }

        replacementList.add(values.getAsString(column));
        updateBuilder.append(indexColumns[arg]);
        updateBuilder.append(" = ?");
      }
      arg++;
    }

    StringBuilder idBuilder = new StringBuilder();
    idBuilder.append("docid");
    idBuilder.append(" IN (SELECT ");
    idBuilder.append(rowIdColumn);
    idBuilder.append("\nFROM ");
    idBuilder.append(table);
    idBuilder.append("\nWHERE ");
    idBuilder.append(selection);
    idBuilder.append(")");

    updateBuilder.append("\nWHERE ");
    updateBuilder.append(idBuilder.toString());
    // The selection's placeholders follow the SET placeholders in the SQL text, so their arguments
    // are appended after the values.
    if (selectionArgs != null) {
      for (String selectArg : selectionArgs) {
        replacementList.add(selectArg);
      }
    }
    String[] replacementArgs = replacementList.toArray(
        new String[replacementList.size()]);
    db.execSQL(updateBuilder.toString(), replacementArgs);
  }

  /**
   * Rebuilds the index.
   */
  private void rebuildIndex() {
    final SQLiteDatabase db = openHelper.getWritableDatabase();
    // remap is true so the content is stripped of HTML again.
    populateIndex(db, openHelper.getVersion(), true);
  }

  /**
   * Finds if any of the indexed columns are in the values.
   * @param values the values to check.
   * @return true if any of the columns are in the indexed column values
   * list.
   */
  private boolean hasIndexedColumn(final ContentValues values) {
    for (String column : columns) {
      if (values.containsKey(column)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void deleteRows(final int rowCount, final String table, String where,
      String[] selectArgs) {
    if (!table.equals(this.table)) {
      return;
    }

    SQLiteDatabase db = openHelper.getWritableDatabase();

    Cursor countCursor =
        db.query(this.table, new String[]{"count(*)"}, null, null, null, null,
        null);
    countCursor.moveToFirst();
    // Integer division: with 9 rows the threshold is 4, so 5 deleted rows rebuild and 4 only
    // remove orphans; with 0 or 1 rows any deletion rebuilds.
    int numItems = countCursor.getInt(0);
    countCursor.close();

    // Rebuild the whole index when the count exceeds half the table's rows.
    if (rowCount > (numItems / 2)) {
      rebuildIndex();
    } else {

      // Remove index rows whose source row no longer exists.
      String delete = "DELETE FROM " + SEARCH_INDEX_NAME
          + " WHERE " + "docid" + " IN ("
          + "\nSELECT " + "docid"
          + " FROM " + SEARCH_INDEX_NAME
          + "\nLEFT JOIN " + table
          + " ON " + "docid" + " = "
          + table + "." + rowIdColumn
          + " WHERE " + table + "." + rowIdColumn + " IS NULL"
          + "\n)";

      db.execSQL(delete);
    }
  }

  @Override
  public void insertRow(String table, final long itemId,
      final ContentValues values) {
    if (!table.equals(this.table)) {
      return;
    }

    final ContentValues replaceValues = transformContent(values);
    final SQLiteDatabase db = openHelper.getWritableDatabase();
    final long rows =
        db.insert(SEARCH_INDEX_NAME, null,
        toIndexValues(itemId, replaceValues));
    // insert returns -1 on failure; failures are only logged.
    if (rows <= 0) {
      AppLogger.logFormat(TAG, "Failed to insert into search index: %d",
          itemId);
    }
  }

  @Override
  public void replaceRow(String table, final long itemId,
      final ContentValues rawValues) {
    if (!table.equals(this.table)) {
      return;
    }

    if (!hasIndexedColumn(rawValues)) {
      return;
    }

    final ContentValues values = transformContent(rawValues);
    final SQLiteDatabase db = openHelper.getWritableDatabase();
    // Only rows already present are updated; with no index row for itemId nothing is inserted and
    // the miss is logged.
    final int rows =
        db.update(SEARCH_INDEX_NAME,
        toIndexValues(itemId, values), docIdSelection(itemId), null);
    if (rows <= 0) {
      AppLogger.logFormat(TAG, "Failed to delete from search index: %d",
          itemId);
    }
  }

  /**
   * Prepares the database for populating the index: drops the schema and
   * recreates it for the given version.
   * @param db the database to prepare.
   * @param version the schema version to create.
   */
  void prepareDatabase(final SQLiteDatabase db, final int version) {
    SchemaManager manager = openHelper.getSchema().takeManager();
    manager.dropAll(db);
    manager.createForVersion(version, db);
  }
  
  private static String getIdColumn(final int version) {
    // Id version 1 or lower uses item_id, 2 and above docid.
    return version < 2 ? "item_id" : "docid";
  }

  private String docIdSelection(final long itemId) {
    // The id is a long written out as digits, so no argument binding is needed.
    return "docid = " + Long.toString(itemId);
  }

  public abstract void prepareQuery(Uri uri, AbstractSyncProvider.QueryParams query);

  protected abstract String getLanguageIdColumn();

  protected abstract int getLanguageId();

  private void updateIndexedContent(final SQLiteDatabase sqLiteDatabase,
      final String id, final String content) {
    Checks.checkNotNull(sqLiteDatabase);
    final ContentValues values = new ContentValues();
    values.put(indexedContentColumn, content);
    sqLiteDatabase.update(SEARCH_INDEX_NAME,
        values, "docid = " + id, null);
  }

  /**
   * Re-index the content columns.
   * @param db the database to update.
   */
  private void reindexContent(final SQLiteDatabase db) {
    if (contentColumn == null) {
      return;
    }
    
    final String[] projection = {rowIdColumn, contentColumn,
        getLanguageIdColumn()};
    
    Cursor c = null;
    try {
      c = db.query(table, projection, null, null, null, null, null);
      while (c.moveToNext()) {
        final String content =
            c.getString(c.getColumnIndex(contentColumn));
        final int languageIdColumn = c.getColumnIndex(
            getLanguageIdColumn());
        // -1 means the cursor lacks the language column; the row then gets no content.
        if (languageIdColumn != -1) {
          final int languageId = c.getInt(languageIdColumn);
          // Rows of any other language keep an empty content column after a remapping populate.
          if (languageId == getLanguageId()) {
            final String text = HtmlConverter.htmlToText(content);
            updateIndexedContent(db,
                c.getString(c.getColumnIndex(rowIdColumn)), text);
          }
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Create values for a search row.
   */
  private ContentValues toIndexValues(final long itemId,
      final ContentValues values) {
    final ContentValues replacements = new ContentValues();
    replacements.put("docid", itemId);
    int index = columns.length - 1;
    while (index >= 0) {
      // Keys absent from values are left out, so an update keeps those index columns as they were.
      if (values.containsKey(columns[index])) {
        replacements.put(indexColumns[index], values.getAsString(columns[index]));
      }
      index--;
    }
    return replacements;
  }
  
  /**
   * Removes any embedded html in the content when the language id matches and
   * returns a new content values for the search index.
   * @param raw the raw values that were updated.
   * @return a new content values a modified content column.
   */
  private ContentValues transformContent(final ContentValues raw) {
    if (raw.containsKey(contentColumn) &&
        raw.containsKey(getLanguageIdColumn()) &&
        Integer.valueOf(getLanguageId()).equals(
            raw.getAsInteger(getLanguageIdColumn()))) {
      // Copied so the caller's values keep the raw HTML; otherwise raw itself is returned.
      ContentValues values = new ContentValues(raw);
      final String text =
          HtmlConverter.htmlToText(values.getAsString(contentColumn));
      values.put(contentColumn, text);
      return values;
    }
    
    return raw;
  }


  /**
   * Create a prefix value for the query, where all the whitespace-separated
   * tokens are matched as prefixes.
   * @param query the raw query.
   * @return a term which can be passed to MATCH in SQLite.
   */
  private String toPrefixQuery(final String query) {
    StringBuilder prefixQuery = new StringBuilder();
    
    // Each non-empty word becomes an FTS prefix term: words "foo" and "ba" give "foo* ba* ". An
    // input with no words gives "".
    for (String word : WordSplitter.splitter.split(query)) {
      if(!TextUtils.isEmpty(word)) {
        prefixQuery.append(word);
        prefixQuery.append("* ");
      }
    }
    
    return prefixQuery.toString();
  }
  
  /**
   * Gets the column to match on, set by the URI's filter column parameter;
   * defaults to the whole search index.
   */
  private static String getSearchTable(final Uri uri, HashMap<String, String> map) {
    String column = uri.getQueryParameter("filterColumn");
    // Missing or empty parameter: match against the whole index.
    if ((column == null) || column.isEmpty()) {
      column = SEARCH_INDEX_NAME;
    } else {

      // The map turns a public name into a source column; names not in it are used as given, then
      // prefixed, e.g. "title" mapped to "subject" becomes "search_subject".
      if (map != null) {
        final String mapName = map.get(column);
        if (mapName != null) {
          column = mapName;
        }
      }

      column = toIndexedColumn(column);
    }
    return column;
  }
  
  public static String toIndexedColumn(String name) {
    Checks.checkNotNull(name);
    return "search_" + name;
  }

  /**
   * Prepends the column and its arguments to an array.
   * @param column the name of the string to be prepended.
   * @param arguments the array to insert the column into.
   * @return the arguments with column prepended.
   */
  private static String[] prependColumn(
      final String column, final String[] arguments) {
    String[] newArgs;
    // A null column returns the given array itself; a null array gives a one-element array.
    if (column == null) {
      newArgs = arguments;
    } else if (arguments == null) {
      newArgs = new String[1];
      newArgs[0] = column;
    } else {
      newArgs = new String[arguments.length + 1];
      System.arraycopy(arguments, 0, newArgs, 1, arguments.length);
      newArgs[0] = column;
    }
    return newArgs;
  }
  
  /**
   * Finds if a string is in a list of strings.
   * @param search the string to search for.
   * @param array the array to search for.
   * @return true if the search string is in the array.
   */
  private static boolean containsString(
      final String search, final String[] array) {
    if (search == null || array == null) {
      return false;
    }

    for (String element : array) {
      // Exact, case-sensitive comparison.
      if (element.equals(search)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Index writes start no transaction of their own through these methods.
   */
  @Override
  public void beginTransaction() {
    // do nothing
  }

  @Override
  public void markTransactionSuccessful() {
    // do nothing
  }

  @Override
  public void endTransaction() {
    // do nothing
  }
}
