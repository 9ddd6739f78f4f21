package com.garrobex.pim.providers;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;

import com.garrobex.account.registry.RegistryContract;

import app.common.Logger2;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;

import sync.CursorComparator;
import sync.SerialExecutor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/** Base class for pim content observers. This observer compares the set of source records to the set of
 * destination records and creates a list of diffs..then persists those changes in a batch */
public abstract class PimContentObserverBase extends ContentObserver {
  /**
   * Log tag shared by every subclass, so log lines do not say which observer wrote them.
   */
  private static final String TAG = "PIMContentObserverBase";

  protected Context context;
  private String mimeType;

  /**
   * Each change notification hands a new SyncTask to this executor, one task per notification.
   */
  private SerialExecutor executor = new SerialExecutor();

  /**
   * The compare loop stops early only when this flag and the cancel flag are both true.
   */
  boolean abortRequested = false;
  long capabilities;
  /**
   * Volatile because SyncTask.cancel may set it on another thread while the compare loop on the
   * sync thread reads it.
   */
  private volatile boolean cancelled;

  String type;

  ArrayList<ContentProviderOperation> leftOps;
  ArrayList<ContentProviderOperation> rightOps;

  /** The account row id for this content observer */
  long accountId = 0;

  // account registration items
  int appNameRes = 0;
  int iconRes = 0;
  String iconResName = "";

  /**
   * Counts every compared row since the last flush, unchanged rows included, so flushing happens
   * per 100 rows compared, not per 100 operations.
   */
  int pendingCount = 0;
  /**
   * When true, queued operations are applied in chunks during the compare instead of only at the
   * end.
   */
  boolean applyEachChange = true;


  /** PIMContentObserverBase constructor
   *
   * @param handler A Handler to receive Content Change notifications
   * @param context An application context to be used for ContentProvider queries
   * @param resourceForName The string resource ID for the app name to be registered
   * @param icon An image resource ID
   * @param idName The resource name for the image type

   */
  PimContentObserverBase(Handler handler, Context context, int resourceForName, int icon, String idName, String mimeType, long capabilities, String type) {
    super(handler);
    this.context = context;

    appNameRes = resourceForName;
    iconRes = icon;
    iconResName = idName;
    this.mimeType = mimeType;
    this.capabilities = capabilities;
    this.type = type;

    leftOps = new ArrayList<ContentProviderOperation>();
    rightOps = new ArrayList<ContentProviderOperation>();
  }

  /** 'Template' method for account registration. This method queries for the account, then
   * registers the accountId if missing so future ContentProviderOperations can reference it. As
   * well, this method registers any 'account attributes' supplied by the implementing class.
   *
   * @return true if successful, false if not
   */
  private boolean registerAccount() {
    Cursor cursor = null;
    try {

      cursor = queryAccount();
      if (cursor != null && cursor.moveToFirst()) {
        // Only the first matching row is used. An id of 0 means no account was found and
        // registration is still needed.
        accountId = cursor.getLong(0);
        Logger2.info(TAG, "Use account id %d for account type %s", accountId, type);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Register account.
    if (accountId == 0) {
      ContentValues cv = buildAccountValues();

      Uri uri = context.getContentResolver().insert(AccountsContract.CONTENT_URI, cv);
      if (uri != null) {
        accountId = ContentUris.parseId(uri);
        Logger2.info(TAG, "Register account id: %d", accountId);
      } else {
        Logger2.error(TAG, "Unable to register account");
        return false;
      }

      // query attributes
      ContentValues attribData = buildAccountAttributes();
      if (attribData != null) {
        insertAccountAttributes(attribData);
      } else {
        // no account attributes to add
        Logger2.info(TAG, "No account attributes");
      }
    }

    // A nonzero id is the only success signal; performSync does nothing while it is 0.
    if (accountId == 0) {
      return false;
    } else {
      return true;
    }
  }

  private void registerQueryMode(String mimeType, int mode) {
    ContentValues cv = new ContentValues();
    cv.put("account_id", accountId);
    cv.put("mime_type", mimeType);
    cv.put("query_mode", mode);
    Uri uri = context.getContentResolver().insert(RegistryContract.QueryModeTable.CONTENT_URI, cv);

    if (null == uri) {
      Logger2.error(TAG, "Failed to register query mode with mime type registry");
    }
  }

  private void registerQueryModes() {
    // Both modes are registered for the same mime type. A failed insert is only logged and is not
    // retried.
    registerQueryMode(this.mimeType, 1);
    registerQueryMode(this.mimeType, 2);
  }

  private void registerMimeType() {
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          RegistryContract.MimeTypeTable.CONTENT_URI,
          new String[]{"_id"},
          "account_id=? and mime_type=?",
          new String[]{String.valueOf(accountId), this.mimeType},
          null
      );

      // if it exists, do nothing
      if (cursor != null && cursor.moveToFirst()) {
       return;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    ContentValues contentValues = new ContentValues();
    contentValues.put("account_id", accountId);
    contentValues.put("mime_type", this.mimeType);
    contentValues.put("template_id", 0);
    Uri uri = context.getContentResolver().insert(RegistryContract.MimeTypeTable.CONTENT_URI, contentValues);

    if (null == uri) {
      Logger2.error(TAG, "Failed to register with mime type registry");
    }
  }

  private void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  private void insertAccountAttributes(ContentValues c) {
    Logger2.info(TAG, "adding %d account attributes", c.size());
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    // One insert per attribute key, all sent in a single batch. Any failure is logged and
    // swallowed, so registration still reports success.
    for (String key : c.keySet()) {
      ops.add(ContentProviderOperation.newInsert(AttributeContract.attributeUri)
          .withValue("account_key", accountId)
          .withValue("pim_type", "Message")
          .withValue("name", key)
          .withValue("value", c.getAsString(key))
          .build());
    }

    try {
      context.getContentResolver().applyBatch("com.garrobex.account.provider", ops);
    } catch (Exception e) {
      Logger2.error(TAG, "Unable to add account attributres");
    }
  }

  /** This method can be used by callers to get the 'internal' account id of the account registered
   * for this content observer object. Record ADDs/DELs/UPDs can then use this id when creating
   * ContentProvider operations.
   *
   * @return The internal account id
   */
  long getAccountId() {
    return this.accountId;
  }

  /** Do the work of querying the source and destination and compare/apply differences.
   * The comparing of query data is 'order' sensitive so query results must be sorted by the
   * specific table's identity column. */
  public void performSync() {
    // bail if we can't resolve our account
    if (accountId == 0) {
      return;
    }

    Logger2.info(TAG, "Syncing account %d (%s)", accountId, type);
    Cursor cursorNative = null;
    Cursor cursorExternal = null;
    try {
      // source cursor
      cursorNative = querySource();
      // destination cursor
      cursorExternal = queryDestination();

      // compareCursors has already applied what it queued. Clearing here only drops what is left.
      if (compareCursors(cursorNative, cursorExternal, true)) {
        this.leftOps.clear();
        this.rightOps.clear();
      }
    } catch (Exception e) {
      Logger2.logException(TAG, e, "Failed to get Cursor");
    } finally {
      if (cursorNative != null) {
        cursorNative.close();
      }

      if (cursorExternal != null) {
        cursorExternal.close();
      }
    }
  }

  /** Compares the source and destination cursors and queues the resulting operations */
  public boolean compareCursors(Cursor cursorSourceOnTheGo, Cursor cursorDestCombined, boolean orderDependent) {
    // Both cursors are closed here in every case, including the caller's. Queued operations are
    // applied even when this returns false.
    try {
      String[] projLeft = getSourceProjection();
      String[] projRight = getDestProjection();

      // A null cursor becomes an empty one with the same projection. A null source then reports
      // every destination row as RIGHT, e.g. 0 source and 5 destination rows give 5 RIGHT changes.
      if (cursorSourceOnTheGo == null) {
        cursorSourceOnTheGo = new MatrixCursor(projLeft, 0);
      }

      if (cursorDestCombined == null) {
        //getting empty cursor instead of null object since we are looking for
        // right cursor object below
        cursorDestCombined = new MatrixCursor(projRight, 0);
      }

      // Clears operations left from an earlier run so they are not applied twice.
      leftOps.clear();
      rightOps.clear();

      Logger2.info(TAG, "SRC COUNT %d, DEST COUNT %d",
          cursorSourceOnTheGo.getCount(), cursorDestCombined.getCount());

      // Both queries must be sorted on the same identity column, because orderDependent tells the
      // comparator to walk them in step.
      CursorComparator dc = new CursorComparator(cursorSourceOnTheGo, projLeft, cursorDestCombined, projRight, orderDependent);

      int leftCount = 0;
      int rightCount = 0;
      int bothCount = 0;

      pendingCount = 0;
      for (CursorComparator.ChangeType change : dc) {
        // Incremented before the switch, so unchanged rows count toward the 100-row flush
        // threshold. A flush can then find both lists empty.
        pendingCount++;
        switch (change) {
          case LEFT:
            onLeftOnly(cursorSourceOnTheGo, leftOps);
            leftCount++;
            break;
          case BOTH:
            // Updates go into leftOps together with inserts, so they are applied in the same batch
            // as LEFT-only rows.
            if (!isEqual(cursorSourceOnTheGo, cursorDestCombined)) {
              onChanged(cursorSourceOnTheGo, cursorDestCombined, leftOps);
              bothCount++;
            } else {
              onUnchanged();
            }
            break;
          case RIGHT:
            onRightOnly(cursorDestCombined, rightOps);
            rightCount++;
            break;
          default:
            // shouldn't get here..
        }

        if (applyEachChange) {
          flushIfThreshold();
        }

        // Cancelling alone does not stop the loop; abortRequested must also be set.
        if (isCancelled2()) {
          if (abortRequested) {
            Logger2.info(TAG, "SyncTask CANCELLED COMPARE");
            break;
          }
        }
      }

      Logger2.info(TAG, "total adds %d, dels %d, updates %d", leftCount, rightCount, bothCount);
    } catch (Exception e) {
      // Reports both cursor positions to show where the walk failed.
      if (cursorSourceOnTheGo != null && cursorDestCombined != null) {
        Logger2.error(TAG, "COMPARE pos %d %d, err msg:%s ", cursorSourceOnTheGo.getPosition(), cursorDestCombined.getPosition(), e.getMessage());
      } else {
        Logger2.logException(TAG, e, "Error comparing cursor");
      }
      return false;
    } finally {
      // Reset so the next run's threshold count starts from zero.
      pendingCount = 0;
      if (null != cursorSourceOnTheGo) {
        cursorSourceOnTheGo.close();
      }
      if (null != cursorDestCombined) {
        cursorDestCombined.close();
      }

      // apply any operations still pending
      if (leftOps.size() > 0 || rightOps.size() > 0) {
        applyPendingBatches();
      }
    }
    return true;
  }

  /**
   * Optimization: subclass can override if necessary.
   * Submit pending changes in separate batches
   */
  protected void applyPendingBatches() {
    // rightOps are applied only if leftOps succeeded or were empty. Both lists are cleared either
    // way, so a failed batch is dropped, not retried.
    if (applyBatch(leftOps)) {
      applyBatch(rightOps);
    }

    leftOps.clear();
    rightOps.clear();
  }


  /**
   * @return true if the batch was successfully applied or was empty. Returns false if the batch failed to apply
   */
  boolean applyBatch(ArrayList<ContentProviderOperation> ops) {
    try {
      if (null != ops && ops.size() > 0) {
        context.getContentResolver().applyBatch(getProviderAuthority(), ops);
      }
      return true;
    } catch (RemoteException e) {
      Logger2.error(TAG, "Unable to reach ProfileListProvider");
    } catch (OperationApplicationException e) {
      Logger2.error(TAG, "Failed to apply change batch");
    }
    return false;
  }

  void flushIfThreshold() {
    // 100 counted rows, e.g. 100 unchanged rows with no operations still trigger a flush of empty
    // lists.
    if (pendingCount >= 100) {
      Logger2.debug(TAG, "threshold exceeded.. applying batches");
      applyPendingBatches();
      pendingCount = 0;
    }
  }

  /**
   * @return the content authority for the registered table. Child classes must override this to
   * return a valid content authority
   */
  protected abstract String getProviderAuthority();

  /** This method is called when a sync operation begins. For an implementing provider, left-Hand side
   * data is known as 'source'.
   *
   * @return a Cursor for the source/left hand data. Source data should be returned in the order
   * specified by the destination/right hand side.
   */
  protected abstract Cursor querySource();

  /** This method is called when a sync operation begins. For an implementing provider, right-Hand side
   * data is known as 'destination'.
   *
   * @return a Cursor for the destination/right hand data. Destination data should be returned in the
   * order specified by the source/left-hand side.
   */
  protected abstract Cursor queryDestination();

  /** Allows an implementing class to provide information on what columns are available and what order they
   * live in.
   *
   * @return A projection ordered array of Strings representing the column name of interest for left hand data
   */
  protected abstract String[] getSourceProjection();

  /** Allows an implementing class to provide information on what columns are available and what order they
   * live in.
   *
   * @return A projection ordered array of Strings representing the column name of interest for right hand data
   */
  protected abstract String[] getDestProjection();

  /** Called when a record lives on the left but not the right
   *
   * @param dataLeft A Cursor row for the particular record in a left hand set
   * @param ops A list of operations the implementing class can add to
   */
  protected abstract void onLeftOnly(Cursor dataLeft, ArrayList<ContentProviderOperation> ops);

  /** Called when a record lives on the right but not the left
   *
   * @param dataOnRight A Cursor row for the particular record in a right hand set
   * @param ops A list of operations the implementing class can add to
   */
  protected abstract void onRightOnly(Cursor dataOnRight, ArrayList<ContentProviderOperation> ops);

  /** Called when a record lives on both sides but its attributes differ
   *
   * @param dataLeft A Cursor row for the record in the left hand set
   * @param dataRight A Cursor row for the record in the right hand set
   * @param ops A list of operations the implementing class can add to
   */
  protected abstract void onChanged(Cursor dataLeft, Cursor dataRight, ArrayList<ContentProviderOperation> ops);

  /** @return a Uri provided by the implementing class */
  protected abstract Uri getObservedUri();


  /** Called when a record lives on both sides and is unchanged */
  protected void onUnchanged() {
  }

  /** Call column-specific equality method */
  protected abstract Boolean isEqual(Cursor dataLeft, Cursor dataRight);

  /** Returns any account attributes (if implemented) that contribute to the account. */
  protected ContentValues buildAccountAttributes() {
    // Null means no attributes; registerAccount then only logs.
    return null;
  }

  /** Provide a ContentValues object that can be used to Insert a record. */
  protected ContentValues buildAccountValues() {
    ContentValues cv = new ContentValues();
    cv.put("display_name", context.getString(appNameRes));
    cv.put("name", context.getString(appNameRes));
    cv.put("type", type);
    cv.put("status", 2);
    cv.put("package_name", "com.garrobex.infrastructure ");
    cv.put("application_name", context.getString(appNameRes));

    cv.put("application_icon", iconRes);
    cv.put("application_icon_res_name", iconResName);

    cv.put("capabilities", capabilities);
    return cv;
  }

  protected ContentValues buildUpdateValues() {
    ContentValues cv = new ContentValues();
    cv.put("application_name", context.getString(appNameRes));
    cv.put("display_name", context.getString(appNameRes));
    cv.put("name", context.getString(appNameRes));

    return cv;
  }

  /**  returns a cursor to retrieve account data (caller will fetch _id as accountId). */
  protected Cursor queryAccount() {
    // Matches by account type only; registerAccount takes the first row's column 0 as the id.
    return context.getContentResolver().query(
        AccountsContract.CONTENT_URI,
        new String[]{"_id"},
        "type=?",
        new String[]{type},
        null
    );
  }

  /** Called once the account, mime type and query modes are registered */
  protected abstract void onAccountRegistered();

  /**
   * Order matters: the mime type and query modes are keyed by accountId, so the account must be
   * resolved first. The final dispatchChange queues the first sync.
   */
  boolean ensureRegistered() {
    boolean registered = registerAccount();
    if (registered) {
      registerMimeType();
      registerQueryModes();
      onAccountRegistered();
      this.dispatchChange(true, null);
      return true;
    } else {
      Logger2.info(TAG, "Couln't register account.");
      return false;
    }
  }

  /**
   * Cancel state lives on the outer observer, not on the task, so cancelling any task affects
   * whichever sync is running. isDone is always false and get always returns null.
   */
  class SyncTask implements RunnableFuture {
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      Logger2.info(TAG, "SyncTask::cancel invoked");
      setCancelled(true);
      return true;
    }

    @Override
    public boolean isCancelled() {
      Logger2.info(TAG, "SyncTask::isCancelled invoked");
      return isCancelled2();
    }

    @Override
    public boolean isDone() {
      return false;
    }

    @Override
    public Object get() {
      return null;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
      return null;
    }

    @Override
    public void run() {
      Logger2.info(TAG, "SyncTask::run invoke");
      // Clearing the flag at start means a cancel issued before the task runs has no effect.
      setCancelled(false);
      performSync();
    }
  }

  boolean isCancelled2() {
    return cancelled;
  }

  /**
   * Only one retry, 60000 ms (60 s) later on a Timer thread, and only when no account id is known
   * yet.
   */
  void registerWithRetry() {
    if (accountId == 0) {  //if account & mime are not registered
      if (!ensureRegistered()) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            if (!ensureRegistered()) {
              Logger2.error(TAG, "Couln't register account, even after pimResume.");
            }
            timer.cancel();
          }
        }, 60000);
      }
    }
  }


  /**
   * Looks the account up by type on each call instead of using accountId, and updates only when a
   * row exists.
   */
  public void updateAccountName() {
    long updateAccountId = 0;
    Cursor cursor = null;

    String localSelection = "type=?";

    try {
      cursor = context.getContentResolver().query(
          AccountsContract.CONTENT_URI,
          new String[]{"_id"},
          localSelection,
          new String[]{type},
          null
      );

      if (cursor != null && cursor.moveToFirst()) {
        updateAccountId = cursor.getLong(0);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    if (updateAccountId != 0) {
      ContentValues cv = buildUpdateValues();
      // The id is a long, so concatenating it into the selection yields a plain numeric
      // comparison.
      context.getContentResolver().update(AccountsContract.CONTENT_URI, cv, "_id = " + updateAccountId, null);
    }
  }

  @Override
  public void onChange(boolean selfChange) {
    // Both onChange forms end in one new SyncTask per notification, with no merging of bursts.
    onChange(selfChange, null);
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    if (null != uri) {
      Logger2.info(TAG, "onChange uri %s", uri.toString());
    }
    executor.execute(new SyncTask());
  }
}
