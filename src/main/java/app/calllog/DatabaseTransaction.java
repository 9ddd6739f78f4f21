/*
 * Wraps SQLiteDatabase transaction start and end with debug logs keyed by the start time in
 * milliseconds; pass the value beginTransaction returns to endTransaction so both log lines match.
 */
package app.calllog;

import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

public class DatabaseTransaction {

  private String tag;

  public DatabaseTransaction(String tag) {
    this.tag = tag;
  }

  public long beginTransaction(SQLiteDatabase database, boolean exclusive) {
    long ts = System.currentTimeMillis();
    String name = "(unknown)";
    try {
      // Frame 3 is taken as the calling method's name; a shorter stack keeps "(unknown)".
      name = Thread.currentThread().getStackTrace()[3].getMethodName();
    } catch (NullPointerException | ArrayIndexOutOfBoundsException ignore) {
    }
    Logger2.d(tag, "%s: before begin transaction %s", name, ts);
    if (exclusive) {
      database.beginTransaction();
    } else {
      database.beginTransactionNonExclusive();
    }
    Logger2.d(tag, "after begin transaction " + ts);
    return ts;
  }

  public void endTransaction(SQLiteDatabase database, long ts) {
    database.endTransaction();
    Logger2.d(tag, "end transaction " + ts);
  }

}
