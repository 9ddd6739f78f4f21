/*
 * Stores contact details as JSON inside a call entry's system_extras value and reads them back,
 * builds contacts from phone cursors, and formats call durations and labels. It also queries
 * datagraph link and entity rows and keeps boolean settings in shared preferences. Batches of
 * ContentProviderOperations are applied by reaching, through reflection, the provider object
 * behind the ContentResolver. The static block fixes applyBatch's parameter types once from the
 * SDK level, applyBatchViaProvider reads the resolver's package name and acquires the provider,
 * and invokeApplyBatch builds the argument array for the same SDK level. applyBatchOperations logs
 * reflection failures and returns an empty array, but rethrows operation and remote failures
 * raised by the provider.
 */
package app.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;

import app.common.ContactLookup;
import app.common.Logger2;

import app.galsarel.provider.CallLogGroupContract;
import com.garrobex.datagraph.provider.DatagraphContract;
import res.StringRes;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallLogUtils
{
    // Constants
    private static final String TAG = "CallLogUtils";

    /**
     * Arguments for {@link android.content.IContentProvider#applyBatch}
     * In API>30, we're using the args:
     *  applyBatch(in AttributionSource attributionSource,
     *                String authority, in ArrayList<ContentProviderOperation> operations)
     * In API 30 we have args:
     *  applyBatch(@NonNull String callingPackage, @Nullable String callingAttributionTag, String authority,
     *                 @NonNull ArrayList<ContentProviderOperation> operations)
     * In API 29 we have args:
     *  applyBatch(@NonNull String callingPackage, String authority,
     *                 @NonNull ArrayList<ContentProviderOperation> operations)
     * In API<=28 we have args:
     *  applyBatch(@NonNull String callingPackage, @NonNull ArrayList<ContentProviderOperation> operations)
     */
    private static final Class<?>[] APPLY_BATCH_ARGS;

    /**
     * Runs once when the class loads, so the branch chosen here holds for the whole process.
     * invokeApplyBatch repeats the same SDK comparisons, and both places must keep the same
     * thresholds and order of types, or the argument array will not fit the method looked up with
     * these types.
     */
    static
    {
        // Add the appropriate argument class types for applyBatch() based on API level
        ArrayList<Class<?>> argsList = new ArrayList<>();
        final int SDK_INT = Build.VERSION.SDK_INT;
        // Local values equal to Build.VERSION_CODES.R and Q, compared against SDK_INT below.
        final int R = 30;
        final int Q = 29;
        if (SDK_INT > R)
        {
            try
            {
                // AttributionSource is loaded by name, so this class holds no direct reference to
                // it; a failing loadClass lands in the catch below before anything is added.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                argsList.add(classLoader.loadClass("android.content.AttributionSource"));
                argsList.add(String.class);
                argsList.add(ArrayList.class);
            }
            catch (ReflectiveOperationException e)
            {
                // The failure comes on the first add, so APPLY_BATCH_ARGS ends up empty. The
                // applyBatch lookup then finds no method with these parameters, and
                // applyBatchOperations logs it and returns an empty array.
                Logger2.logError(TAG, e, "Unable to initialize APPLY_BATCH_ARGS");
            }
        }
        else if (SDK_INT == R)
        {
            argsList.add(String.class);
            argsList.add(String.class);
            argsList.add(String.class);
            argsList.add(ArrayList.class);
        }
        else if (SDK_INT == Q)
        {
            argsList.add(String.class);
            argsList.add(String.class);
            argsList.add(ArrayList.class);
        }
        else
        {
            // API<=28
            argsList.add(String.class);
            argsList.add(ArrayList.class);
        }
        // Converted once and reused by every applyBatchViaProvider call for the getDeclaredMethod
        // lookup.
        APPLY_BATCH_ARGS = argsList.toArray(new Class<?>[0]);
    }

    // Utilities for call log extensions
    public static void putContactExtras(ContentValues values, CallLogContact contact)
    {
        // Merges the contact into a JSON object kept under the put key of the system_extras string
        // in values, keeping any other keys already present and overwriting only the five contact
        // keys inside put. Example: system_extras holding {"a":1} becomes
        // {"a":1,"put":{"id":...,"name":...}}. A null contact leaves values unchanged.
        if (contact == null)
        {
            return;
        }

        // Append contact details to system_extras column of call entry.
        String CALL_LOG_KEY_PUT = "put";
        String systemExtras = values.getAsString("system_extras");
        JSONObject systemExtrasObj = null;
        try
        {
            // A missing system_extras starts a fresh object; text that is not a JSON object throws
            // here and leaves through the catch without touching values.
            systemExtrasObj = systemExtras==null ? null : new JSONObject(systemExtras);

            JSONObject putExtras;
            if(systemExtrasObj==null)
            {
                systemExtrasObj = new JSONObject();
                putExtras = null;
            }
            else
            {
                // optJSONObject returns null both when put is absent and when it holds something
                // other than an object, so a non-object put value is replaced by a new object
                // below.
                putExtras = systemExtrasObj.optJSONObject(CALL_LOG_KEY_PUT);
            }

            if (putExtras == null)
            {
                putExtras = new JSONObject();
            }

            // JSONObject.put with a null value removes the key, so a null id-independent field
            // such as name, line or number ends up absent from the stored put object rather than
            // stored as null.
            putExtras.put("id", contact.id);
            putExtras.put("name", contact.name);
            putExtras.put("line", contact.line);
            putExtras.put("number", contact.number);
            putExtras.put("photo", contact.photo);
            systemExtrasObj.put(CALL_LOG_KEY_PUT, putExtras);
        }
        catch (JSONException e)
        {
            // failsafe: if anything unexpected happens just default out of here.
            return;
        }

        // Reached only when parsing and every put succeeded; the whole system_extras value is
        // replaced by the serialized object.
        values.put("system_extras", systemExtrasObj.toString());
    }

    static public void applyCallLogBatch(Context context, ArrayList<ContentProviderOperation> ops) throws OperationApplicationException, RemoteException
    {
        // The result array is discarded, so callers see only the two checked exceptions; other
        // failures are logged inside applyBatchOperations.
        applyBatchOperations(context, "call_log", ops);
    }

    static public ContentProviderResult[] applyBatchOperations(final Context context, final String authority, final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException, RemoteException
    {
        // This empty array is returned for null or empty operations and whenever a reflection or
        // unexpected exception is caught below.
        ContentProviderResult[] results = new ContentProviderResult[0];

        if (operations == null || operations.size() <= 0)
        {
            return results;
        }

        try
        {
            results = applyBatchViaProvider(context, authority, operations);
        }
        catch (NoSuchFieldException e)
        {
            Logger2.logWarning(TAG, e, "NoSuchFieldException during applyBatchOperations() call");
        }
        catch (NoSuchMethodException e)
        {
            Logger2.logWarning(TAG, e, "NoSuchMethodException during applyBatchOperations() call");
        }
        catch (IllegalAccessException e)
        {
            Logger2.logWarning(TAG, e, "IllegalAccessException during applyBatchOperations() call");
        }
        catch (InvocationTargetException e2)
        {
            // invoke wraps whatever applyBatch threw. Unwrapping lets callers catch the provider's
            // OperationApplicationException and RemoteException as if applyBatch had been called
            // directly; any other cause is logged and the empty array returned.
            Throwable cause = e2.getCause();
            if (cause != null)
            {
                if (cause instanceof OperationApplicationException)
                {
                    throw (OperationApplicationException) cause;
                }
                else if (cause instanceof RemoteException)
                {
                    throw (RemoteException) cause;
                }
                else
                {
                    Logger2.logException(TAG, cause, "Exception during applyBatchOperations() call");
                }
            }
        }
        catch (Exception e3)
        {
            // Covers the rest of what applyBatchViaProvider may throw, such as runtime exceptions
            // from the reflective steps; these are logged, not rethrown.
            Logger2.logException(TAG, e3, "Unexpected Exception during applyBatchOperations() call");
        }

        return results;
    }

    static private ContentProviderResult[] applyBatchViaProvider(Context context, String authority, ArrayList<ContentProviderOperation> operations) throws Exception
    {
        ContentResolver resolver = context.getContentResolver();

        // Use reflection to get the package name associated with the current ContentResolver.
        // Required argument below API 31.
        Class<?> contentResolverClass = resolver.getClass();
        // The resolver's runtime class may be a subclass, and getDeclaredField and
        // getDeclaredMethod only see members declared on that exact class, so the loop climbs to
        // ContentResolver itself before both lookups.
        while (contentResolverClass != null && !ContentResolver.class.equals(contentResolverClass))
        {
            contentResolverClass = contentResolverClass.getSuperclass();
        }
        Field packageNameField = contentResolverClass.getDeclaredField("mPackageName");
        // The original accessible flag is remembered so it can be put back right after the read.
        boolean isAccessible = packageNameField.isAccessible();
        if (!isAccessible)
        {
            packageNameField.setAccessible(true); // set the accessible flag to allow modification
        }
        String packageName = (String)packageNameField.get(resolver);
        if (!isAccessible)
        {
            packageNameField.setAccessible(false); // remove accessible flag
        }

        // Use reflection to get the content provider instance associated with the current ContentResolver.
        Method acquireProviderMethod = contentResolverClass.getDeclaredMethod("acquireProvider", String.class);
        isAccessible = acquireProviderMethod.isAccessible();
        if (!isAccessible)
        {
            acquireProviderMethod.setAccessible(true); // set the accessible flag to allow modification
        }
        // If this returns null, provider.getClass() below throws NullPointerException, which
        // applyBatchOperations logs and answers with an empty array.
        Object provider = acquireProviderMethod.invoke(resolver, authority);
        // The flag is restored only after invoke, because the call itself needs the method
        // accessible.
        if (!isAccessible)
        {
            acquireProviderMethod.setAccessible(false); // remove accessible flag
        }

        // Use reflection to build and call the IContentProvider.applyBatch() method.
        Method applyBatchMethod = provider.getClass().getDeclaredMethod("applyBatch", APPLY_BATCH_ARGS);
        // The lookup above uses the provider's runtime class with APPLY_BATCH_ARGS; if no
        // applyBatch there has exactly those parameter types, NoSuchMethodException reaches
        // applyBatchOperations and is logged as a warning.
        isAccessible = applyBatchMethod.isAccessible();
        if (!isAccessible)
        {
            applyBatchMethod.setAccessible(true); // set the accessible flag to allow modification
        }
        // packageName is used only for SDK 30 and below; above 30 invokeApplyBatch passes the
        // context's AttributionSource instead.
        ContentProviderResult[] results = invokeApplyBatch(context, applyBatchMethod, provider, packageName, authority, operations);
        if (!isAccessible)
        {
            applyBatchMethod.setAccessible(false); // remove accessible flag
        }

        return results;
    }

    /**
     * Calls applyBatch() of the provider and returns its results
     * @param context context
     * @param applyBatchMethod applyBatch() method of the provider
     * @param provider the provider
     * @param callingPackage package name of the calling app
     * @param authority the authority for the provider
     * @param operations the ContentProviderOperations to apply
     * @return an array containing results of the applied operations
     */
    static private ContentProviderResult[] invokeApplyBatch(Context context, Method applyBatchMethod, Object provider, String callingPackage, String authority, ArrayList<ContentProviderOperation> operations) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        int SDK_INT = Build.VERSION.SDK_INT;
        int R = 30;
        int Q = 29;
        // Each branch builds an Object array whose order and types match APPLY_BATCH_ARGS for the
        // same level. Example: at SDK 29 the array is {callingPackage, authority, operations},
        // matching (String, String, ArrayList).
        if (SDK_INT > R)
        {
            // Note that getAttributionSource is not available before API 31
            Method getAttributionSourceMethod = Context.class.getDeclaredMethod("getAttributionSource");
            // Context.getAttributionSource is reached reflectively and its result is passed as the
            // first argument in place of the package name.
            Object attributionSource = getAttributionSourceMethod.invoke(context);
            return (ContentProviderResult[]) applyBatchMethod.invoke(provider, new Object[]{attributionSource, authority, operations});
        }
        else if (SDK_INT == R)
        {
            // Context.getAttributionTag exists from SDK 30, so this direct call is only reached on
            // that level.
            return (ContentProviderResult[]) applyBatchMethod.invoke(provider, new Object[]{callingPackage, context.getAttributionTag(), authority, operations});
        }
        else if (SDK_INT == Q)
        {
            return (ContentProviderResult[]) applyBatchMethod.invoke(provider, new Object[]{callingPackage, authority, operations});
        }
        else
        {
            // API<=28
            return (ContentProviderResult[]) applyBatchMethod.invoke(provider, new Object[]{callingPackage, operations});
        }
    }

    /**
     * Holds the contact details that putContactExtras writes and contactFromJson reads. equals and
     * hashCode use all five fields and dereference line, number and name, so those must be
     * non-null when the object is compared or hashed.
     */
    static public final class CallLogContact
    {
        public long    id;    // _id field of phones
        public String line;  // label field of phones
        public String name;
        public String number;
        public String photo;

        public CallLogContact(long id, String line, String name, String number, String photo)
        {
            this.id = id;
            this.line = line;
            this.number = number;
            this.name = name;
            // A null photo is stored as an empty string, so it compares equal to an empty photo
            // and is written as an empty string rather than dropped from the JSON.
            if (photo == null)
            {
                this.photo = "";
            }
            else
            {
                this.photo = photo;
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null) return false;
            if (!(obj instanceof CallLogContact)) return false;
            CallLogContact that = (CallLogContact)obj;

            return this.id == that.id &&
                   this.line.equals(that.line) &&
                   this.number.equals(that.number) &&
                   this.name.equals(that.name) &&
                   this.photo.equals(that.photo);
        }

        @Override
        public int hashCode()
        {
            // Equal objects give equal products, as equals requires. An empty string hashes to 0,
            // so an empty photo, line, name or number makes the whole result 0.
            return ((int)this.id) * this.line.hashCode() * this.number.hashCode() * this.name.hashCode() * this.photo.hashCode();
        }
    }

    static public CallLogContact contactFromExtras(Cursor cursor)
    {
        int index;

        // The system_extras column text goes straight to contactFromJson; a null column value
        // gives null.
        index = cursor.getColumnIndex("system_extras");
        return contactFromJson(cursor.getString(index));
    }

    static public CallLogContact contactFromCursor(Context context, Cursor cursor, String number)
    {
        int    index;
        long   contactId;
        String contactName;
        String photoUri;
        String lineName;
        int    phoneType;
        String phoneLabel;

        // Expects the caller to have positioned the cursor on a phone row that has the _id,
        // display name, thumbnail URI, type and label columns.
        index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
        contactId = cursor.getLong(index);

        index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        contactName = cursor.getString(index);

        index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
        photoUri = cursor.getString(index);

        index = cursor.getColumnIndex("type");
        phoneType = cursor.getInt(index);
        index = cursor.getColumnIndex("label");
        phoneLabel = cursor.getString(index);
        // Phone.getTypeLabel returns the custom label for a custom type with a label, and
        // otherwise the localized label of the built-in type.
        lineName = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), phoneType, phoneLabel).toString();

        // A row without a display name gives null; the number stored is the caller's argument, not
        // a column of the cursor.
        return contactName != null ? new CallLogContact(contactId, lineName, contactName, number, photoUri) : null;
    }

    static public CallLogContact contactFromJson(String jsonText)
    {
        // Text that is not a JSON object, or lacks any of the five keys, throws JSONException and
        // yields null, so a partly filled contact is never returned.
        if (jsonText == null)
        {
            return null;
        }

        try
        {
            JSONObject json;

            json = new JSONObject(jsonText);

            long   id = json.getLong("id");
            String name = json.getString("name");
            String line = json.getString("line");
            String number = json.getString("number");
            String photo = json.getString("photo");

            return new CallLogContact(id, line, name, number, photo);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    static public Cursor queryByAccountMimeDuid(Context context, String accountId, String mimeType, String duid)
    {
        ContentResolver resolver;
        Cursor cursor;

        resolver = context.getContentResolver();
        // The returned cursor belongs to the caller, who must close it; rows must match all three
        // values and come sorted by duid.
        cursor = resolver.query(DatagraphContract.entityUri,
                CallLogGroupContract.eventProjection,
                "account_id=? AND mime_type=? AND duid=?",
                new String[] { accountId, mimeType, duid },
                "duid");

        return cursor;
    }

    static public String formatDuration(Context context, long duration)
    {
        // Splits the duration into whole minutes and the remaining seconds and picks one of six
        // strings by whether minutes is 0, 1 or more and whether seconds is exactly 1. Example:
        // 125 gives minutes 2 and seconds 5, so MINUTES_SECONDS with 2 and 5; 61 gives
        // ONE_MINUTE_ONE_SECOND. A null context or a negative duration gives an empty string.
        if (context == null || duration < 0) return "";

        long minutes = duration / 60;
        long seconds = duration % 60;
        String durationString;

        // Exactly one minute is left to the final else.
        if (minutes == 0)
        {
            durationString = seconds == 1 ? context.getString(StringRes.ONE_SECOND)
                    : context.getString(StringRes.SECONDS, seconds);
        }
        else if (minutes > 1)
        {
            durationString = seconds == 1 ? context.getString(StringRes.MINUTES_ONE_SECOND, minutes)
                    : context.getString(StringRes.MINUTES_SECONDS, minutes, seconds);
        }
        else
        {
            durationString = seconds == 1 ? context.getString(StringRes.ONE_MINUTE_ONE_SECOND)
                    : context.getString(StringRes.ONE_MINUTE_SECONDS, seconds);
        }

        return durationString;
    }

    static public String formatCallLabel(Context context, String number, int callType)
    {
        // Outgoing and missed calls get fixed labels. Voicemail with no number gets the unknown
        // label, while voicemail with a number falls through to the default, which shows the
        // looked-up contact name or else the number.
        switch (callType)
        {
            case CallLog.Calls.OUTGOING_TYPE:
            {
                return context.getString(StringRes.OUTGOING_CALL);
            }

            case CallLog.Calls.MISSED_TYPE:
            {
                return context.getString(StringRes.MISSED_CALL);
            }

            case CallLog.Calls.VOICEMAIL_TYPE:
            {
                if (number == null || number.isEmpty())
                {
                    return context.getString(StringRes.UNKNOWN_CALL);
                }
            }
            // fall through

            default:
            {
                // Voicemail with a number and every type other than outgoing and missed reach this
                // lookup.
                String name = ContactLookup.lookupContactName(context, number);

                // prefix with a left-to-right mark
                return name==null ? "\u200e" + number : "\u200e" + name;
            }
        }
    }

    // Returns the last path segment of the from_entity_uri of the first link of type 1 to the given uri.
    static public String getLinkedEntityId(Context context, final String uri)
    {
        String fromEntityId = "";

        // Link type 1 is the value queryLinks compares with link_type. With no link row,
        // fromEntityId stays empty and the result is an empty string.
        try (Cursor links = queryLinks(context, uri, 1))
        {
            if (links != null && links.moveToFirst())
            {
                // Only the first row, in from_entity_uri order, is used.
                fromEntityId = links.getString(links.getColumnIndex("from_entity_uri"));
            }
            return getLastPathSegmentOrEmpty(fromEntityId);
        }
    }

    static public String getFromEntityUri(Context context, final String uri)
    {
        ContentResolver contentResolver = context.getContentResolver();

        // Any link type matches here; the first from_entity_uri in sorted order is returned, or an
        // empty string when there is none or the cursor is null.
        try (Cursor cursor = contentResolver.query(DatagraphContract.linkUri,
                                        CallLogGroupContract.fromEntityColumns,
                                        "to_entity_uri=?",
                                        new String[]{uri},
                                        "from_entity_uri"))
        {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndex("from_entity_uri"))
                    : "";
        }
    }

    static public String getFromEntityUriByType(Context context, final String uri, int callType)
    {
        // Same as getFromEntityUri, but limited to links whose link_type equals callType.
        try (Cursor cursor = queryLinks(context, uri, callType))
        {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndex("from_entity_uri"))
                    : "";
        }
    }

    static public Cursor queryLinks(Context context, String uri, int callType)
    {
        // A null context gives a null cursor, which both callers above treat like an empty result.
        if (context == null) {return null;}
        ContentResolver contentResolver = context.getContentResolver();

        // Selection arguments are strings, so callType is passed as its decimal text; the caller
        // owns and must close the cursor.
        return contentResolver.query(DatagraphContract.linkUri,
                                    CallLogGroupContract.fromEntityColumns,
                                    "to_entity_uri=? AND link_type=?",
                                    new String[] { uri, Integer.toString(callType) },
                                    "from_entity_uri");
    }

    /**
     * @param uri string representation of the URI to be used to get the last path
     * segment. It could be null or empty.
     *
     * @return the last path segment of the URI or empty string if else
     */
    public static String getLastPathSegmentOrEmpty(String uri)
    {
        if (uri == null || uri.isEmpty())
        {
            return "";
        }

        Uri parsedUri = Uri.parse(uri);
        return (parsedUri.getLastPathSegment());
    }

    public static synchronized void saveBooleanSetting(Context context, String key, boolean bValue)
    {
        try
        {
            Logger2.logDebug(Logger2.TAG, "Save setting %s: %s", key, bValue ? "true" : "false");
            // Both setting methods use the same preferences file and MODE_PRIVATE, so the two
            // names must stay in step.
            SharedPreferences settings = context.getSharedPreferences("bb_provider_calllogs_shared_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(key, bValue);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this sees the new value.
            editor.apply();
        }
        catch (Exception e)
        {
            Logger2.logFailure(Logger2.TAG, "Unable to save setting %s: %s", key, e.getMessage());
        }
    }

    public static synchronized boolean readBooleanSetting(Context context, String key)
    {
        // Stays false when the key is absent, the preferences object is null, or reading throws.
        boolean value = false;
        try
        {
            SharedPreferences settings = context.getSharedPreferences("bb_provider_calllogs_shared_pref", Context.MODE_PRIVATE);
            if (settings != null)
            {
                value = settings.getBoolean(key, false);
            }

            Logger2.logDebug(TAG, "Read boolean value for %s: %s", key, value ? "true" : "false");
        }
        catch (Exception e)
        {
            Logger2.logFailure(Logger2.TAG, "Unable to get value for key %s: %s", key, e.getMessage());
        }
        return value;
    }
}
