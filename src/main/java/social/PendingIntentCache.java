/*
 * Keeps recent PendingIntents in a bounded in-memory LRU cache keyed by package plus post time,
 * builds fallback launch intents from a message mime type, and converts Intents to and from Base64
 * text. Callers build a key with buildCacheKey and pass the same string to put, get and remove.
 * serializeIntent and deserializeIntent are inverses: marshalled Parcel bytes are Base64-encoded,
 * then decoded and read back with the Intent class loader. Both return null on null or empty input
 * or on any exception.
 */
package social;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import app.common.Logger2;
import app.notification.NotificationCategory;

import com.garrobex.bbsis.service.NotificationTrayService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PendingIntentCache {
    /**
     * Holds at most 1000 entries, because the default LruCache size counts each entry as one;
     * beyond that the least recently used key is evicted.
     */
    private static final LruCache<String, PendingIntent> pendingIntentCache = new LruCache<>(1000);

    public static String buildCacheKey(String packageName, long when) {
        // Concatenates with no separator: package "a.b" and when 12 give the key "a.b12".
        return packageName + Long.toString(when);
    }

    public static void cachePendingIntent(String key, PendingIntent intent) {
        pendingIntentCache.put(key, intent);
    }

    public static PendingIntent getCachedPendingIntent(String key) {
        return pendingIntentCache.get(key);
    }

    static void removeCachedPendingIntent(String key) {
        pendingIntentCache.remove(key);
    }

    public static Intent createCallLogIntent() {
        return new Intent("android.intent.action.VIEW").setType("vnd.android.cursor.dir/calls");
    }

    public static Intent buildDefaultIntent(Context context, String mimeType) {
        Logger2.debug("BBSocial", "Build default intent for mimetype %s", mimeType);
        // The modifier picks the route: sms opens the default SMS app, calllogs the call list, and
        // any other non-empty value the matching provider's app; null is returned when nothing
        // matches.
        String applicationType = MimeTypes.getModifier(mimeType);
        if ("sms".equals(applicationType)) {
            return createSmsIntent(context);
        }
        if ("calllogs".equals(applicationType)) {
            return createCallLogIntent();
        }
        if (!TextUtils.isEmpty(applicationType)) {
            Logger2.debug("BBSocial", "Build default intent for application %s", applicationType);
            NotificationCategory provider = ProviderRegistry.getProviderForApplication(context, applicationType);
            if (provider != null) {
                // Prefers the provider package's launch intent; if that package has none, falls
                // back to viewing the provider's description parsed as a URI.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(provider.summary);
                if (intent != null) {
                    return intent;
                }
                return new Intent("android.intent.action.VIEW", Uri.parse(provider.description));
            }
        }
        return null;
    }

    private static Intent createSmsIntent(Context context) {
        String defaultPackageName = Telephony.Sms.getDefaultSmsPackage(context);
        return context.getPackageManager().getLaunchIntentForPackage(defaultPackageName);
    }

    public static Intent getIntentFromPendingIntent(PendingIntent pendingIntent) {
        Intent intent = null;
        try {
            // The tray service proxy is asked first; only when it returns null is the hidden
            // getIntent method called by reflection.
            intent = NotificationTrayService.getIntentFromProxy(pendingIntent);
            if (intent != null) {
                return intent;
            }
            Logger2.debug("BBSocial", "ISystemApiProxy did not return intent, try reflection");
            Method getIntentMethod = PendingIntent.class.getDeclaredMethod("getIntent", new Class[0]);
            return (Intent) getIntentMethod.invoke(pendingIntent, new Object[0]);
        } catch (InvocationTargetException e) {
            Logger2.warn("BBSocial", "Unable to get the intent from the pending intent via reflection");
            // Both catch paths return null, because intent is only non-null when it has already
            // been returned above.
            return intent;
        } catch (Exception e2) {
            Logger2.warnWithException("BBSocial", e2, "Unable to get the intent from the pending intent");
            return intent;
        }
    }

    public static String serializeIntent(Intent intent) {
        if (intent != null) {
            try {
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable(intent, 0);
                byte[] intentBytes = parcel.marshall();
                parcel.recycle();
                // Flag 0 is Base64.DEFAULT, whose output contains line breaks; deserializeIntent
                // decodes with the same flag.
                return Base64.encodeToString(intentBytes, 0);
            } catch (Exception e) {
                Logger2.warn("BBSocial", "Unable to marshall intent (%s)", e.getMessage());
                return null;
            }
        }
        return null;
    }

    public static Intent deserializeIntent(String intentValue) {
        Intent intent;
        if (!TextUtils.isEmpty(intentValue)) {
            try {
                byte[] intentBytes = Base64.decode(intentValue, 0);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(intentBytes, 0, intentBytes.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound to
                // 0 before the Intent is read back.
                parcel.setDataPosition(0);
                intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
                parcel.recycle();
            } catch (Exception e) {
                Logger2.warn("BBSocial", "Unable to unmarshall intent (%s)", e.getMessage());
                intent = null;
            }
            return intent;
        }
        return null;
    }
}
