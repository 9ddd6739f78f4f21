/*
 * Creates and maintains the SQLite database behind the DAV provider, whose one table, Account, is
 * built by createAccountTable. The helper is a PimDatabaseHelper at schema version 2. It builds
 * the table when the database is first created, and on every open it deletes account rows with no
 * email address. upgradeToVersion2 adds the secretKey column, which a freshly created table
 * already has.
 */
package com.garrobex.dav.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import common.AppLogger;

import com.garrobex.pimbase.database.PimDatabaseHelper;

public final class DavDatabase
{
  protected static class DatabaseHelper extends PimDatabaseHelper
  {
    Context context;

    DatabaseHelper(Context context_, String dbName_)
    {
      // Version 2 is the schema that createAccountTable builds, secretKey included.
      super(context_, dbName_, null, 2);
      context = context_;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      AppLogger.debug("DBHelper", "Creating CalDAVProvider database");
      createAccountTable(db);
    }

    @Override
    public void onDatabaseReset(SQLiteDatabase db, int version)
    {
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
      try
      {
        // Runs on every open. An SQLException here is logged and swallowed, so onOpen never throws
        // from this cleanup.
        db.execSQL("DELETE FROM Account WHERE emailAddress ISNULL;");
      }
      catch (SQLException e)
      {
        AppLogger.error("DBHelper", e, "Exception cleaning DAV db");
      }
    }

    public void upgradeToVersion2(SQLiteDatabase db)
    {
      db.execSQL("ALTER TABLE Account ADD COLUMN secretKey blob;");
    }
  }

  static void createAccountTable(SQLiteDatabase db)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("create table Account");
    sb.append(" (_id integer primary key , description text, emailAddress text, username text, password text, syncKey text, host text, protocol text,port integer,syncLookback integer, syncInterval text, flags integer, authFlags integer, type text, compatibilityUuid text, pimAccountId integer, calendar integer, contacts integer, secretKey blob);");

    db.execSQL(sb.toString());
  }
}
