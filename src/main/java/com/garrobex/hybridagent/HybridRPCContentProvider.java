/*
 * Acts as a content provider that carries out requests for another copy of this same package,
 * which the log messages describe as the other profile. Insert, query, update, delete, getType,
 * bulkInsert and openTypedAssetFile take the real target URI from the query part of their own URI
 * and replay the operation on this profile's ContentResolver. call matches a method string and
 * then broadcasts, builds PendingIntents, starts activities and services, resolves components,
 * opens files, forwards provider and sync calls, or registers content observers for the caller.
 * query also accepts "intent:" URIs: it binds the service, waits up to BIND_TIMEOUT for the binder
 * and returns it inside a ServiceProxyCursor. Most entry points first pass
 * enforceHybridAgentCaller, and remoteObservers links observer registration, unregistration and
 * binder death.
 */
package com.garrobex.hybridagent;

import android.accounts.Account;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncRequest;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import common.PendingIntentFlags;
import common.ServiceStarter;

import renmelor.AgentUtils;
import renmelor.HybridRestrictionsUtil;

import com.garrobex.hybridagentclient.ContentObserverProxy;
import com.garrobex.hybridagentclient.CrossProfileState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Restrictions are loaded once in onCreate. Every later entry point either runs before the caller
 * check in call or goes through enforceHybridAgentCaller first.
 */
public class HybridRPCContentProvider extends ContentProvider {
    private static final String TAG = "HybridAgent_Server";

    /**
     * Milliseconds passed to Object.wait in query, so a service has at most 10 seconds to connect
     * before the bind is treated as failed.
     */
    private static final long BIND_TIMEOUT = 10000L;

    /**
     * The method names and Bundle keys below are the protocol shared with the client. Changing any
     * string breaks clients that still send the old value.
     */
    private static final String SEND_BROADCAST_METHOD = "com.garrobex.HybridAgent.sendBroadcast";
    private static final String SEND_BROADCAST_METHOD_INTENT_KEY = "com.garrobex.HybridAgent.sendBroadcast.intent.key";

    private static final String GET_CROSS_PROFILE_PACKAGE_ENABLED = "com.garrobex.HybridAgent.getCrossProfilePackageEnabled";
    private static final String GET_CROSS_PROFILE_PACKAGE_ENABLED_COMPONENT_NAME_KEY = "com.garrobex.hybridagent.componentname";
    private static final String GET_CROSS_PROFILE_PACKAGE_ENABLED_METHOD_RESULT = "com.garrobex.HybridAgent.getCrossProfilePackageEnabled.result";

    private static final String GET_CROSS_PROFILE_STATE = "com.garrobex.HybridAgent.getCrossProfileState";
    private static final String GET_CROSS_PROFILE_STATE_METHOD_RESULT = "com.garrobex.HybridAgent.getCrossProfileState.result";

    private static final String PENDING_INTENT_GET_ACTIVITY = "com.garrobex.HybridAgent.pendingIntent.getActivity";
    private static final String PENDING_INTENT_GET_BROADCAST = "com.garrobex.HybridAgent.pendingIntent.getBroadcast";
    /**
     * One intent key serves both the getActivity and the getBroadcast PendingIntent requests.
     */
    private static final String PENDING_INTENT_GET_INTENT = "com.garrobex.HybridAgent.pendingIntent.intent";
    private static final String PENDING_INTENT_REQUEST_CODE = "com.garrobex.HybridAgent.pendingIntent.requestCode";
    private static final String PENDING_INTENT_FLAGS = "com.garrobex.HybridAgent.pendingIntent.flags";
    private static final String PENDING_INTENT_RESULT_INTENTSENDER = "com.garrobex.HybridAgent.pendingIntent.intentSender";

    private static final String START_REMOTE_ACTIVITY = "com.garrobex.HybridAgent.startRemoteActivity";
    private static final String START_REMOTE_ACTIVITY_INTENT = "com.garrobex.HybridAgent.startRemoteActivity.intent";
    /**
     * The PendingIntent getActivity branch reads this options key too, and merges it over its own
     * defaults.
     */
    private static final String START_REMOTE_ACTIVITY_OPTIONS = "com.garrobex.HybridAgent.startRemoteActivity.options";

    private static final String SEND_REMOTE_BROADCAST = "com.garrobex.HybridAgent.sendRemoteBroadcast";
    private static final String SEND_REMOTE_BROADCAST_PERMISSION = "com.garrobex.HybridAgent.remoteBroadcast.permission";

    private static final String START_REMOTE_ACTIVITY_FOR_RESULT = "com.garrobex.HybridAgent.startRemoteActivityForResult";
    private static final String START_REMOTE_ACTIVITY_FOR_RESULT_INTENT = "com.garrobex.HybridAgent.startRemoteActivityForResult.intent";
    /**
     * Action of the proxy activity that handles START_REMOTE_ACTIVITY_FOR_RESULT. That activity is
     * handed the whole request bundle, not just the target intent.
     */
    private static final String PROXY_ACTION = "com.garrobex.hybridagent.activityproxy";

    private static final String START_SERVICE = "com.garrobex.HybridAgent.startService";
    private static final String START_SERVICE_INTENT = "com.garrobex.HybridAgent.startService.intent";
    private static final String START_SERVICE_RESULT = "com.garrobex.HybridAgent.startService.result";

    private static final String START_FOREGROUND_SERVICE = "com.garrobex.HybridAgent.startForegroundService";
    private static final String START_FOREGROUND_SERVICE_INTENT = "com.garrobex.HybridAgent.startForegroundService.intent";
    private static final String START_FOREGROUND_SERVICE_RESULT = "com.garrobex.HybridAgent.startForegroundService.result";

    private static final String ENQUEUE_WORK = "com.garrobex.HybridAgent.enqueueWork";
    private static final String ENQUEUE_WORK_INTENT = "com.garrobex.HybridAgent.enqueueWork.intent";

    private static final String STOP_SERVICE = "com.garrobex.HybridAgent.stopService";
    private static final String STOP_SERVICE_INTENT = "com.garrobex.HybridAgent.stopService.intent";
    private static final String STOP_SERVICE_RESULT = "com.garrobex.HybridAgent.stopService.result";

    private static final String RESOLVE_SERVICE = "com.garrobex.HybridAgent.resolveService";
    private static final String RESOLVE_SERVICE_INTENT = "com.garrobex.HybridAgent.resolveService.intent";
    private static final String RESOLVE_SERVICE_FLAG = "com.garrobex.HybridAgent.resolveService.flag";
    private static final String RESOLVE_SERVICE_RESULT = "com.garrobex.HybridAgent.resolveService.result";

    private static final String RESOLVE_ACTIVITY = "com.garrobex.HybridAgent.resolveActivity";
    private static final String RESOLVE_ACTIVITY_INTENT = "com.garrobex.HybridAgent.resolveActivity.intent";
    private static final String RESOLVE_ACTIVITY_FLAG = "com.garrobex.HybridAgent.resolveActivity.flag";
    private static final String RESOLVE_ACTIVITY_RESULT = "com.garrobex.HybridAgent.resolveActivity.result";

    private static final String OPEN_ATTACHMENT_FILE = "com.garrobex.HybridAgent.openAttachmentFile";
    private static final String OPEN_ATTACHMENT_FILE_INTENT = "com.garrobex.HybridAgent.openAttachmentFile.intent";
    private static final String OPEN_ATTACHMENT_FILE_RESULT = "com.garrobex.HybridAgent.openAttachmentFile.result";

    /**
     * Keys of a forwarded provider call: the inner method, its argument, its nested extras bundle
     * and the target authority URI string.
     */
    private static final String CALL_COMMAND_ACTION = "com.garrobex.hybridagent.callCommand";
    private static final String CALL_COMMAND_ACTION_METHOD = "com.garrobex.hybridagent.method";
    private static final String CALL_COMMAND_ACTION_ARG = "com.garrobex.hybridagent.arg";
    private static final String CALL_COMMAND_ACTION_DATA = "com.garrobex.hybridagent.extras";
    private static final String CALL_COMMAND_AUTHORITY = "com.garrobex.hybridagent.authority";

    /**
     * These inner method names are answered locally by handleSpecificMethods through the static
     * ContentResolver sync API, so they are never forwarded to a provider.
     */
    private static final String METHOD_GET_IS_SYNCABLE = "com.garrobex.hybridagent.method.getIsSyncable";
    private static final String METHOD_GET_SYNC_ADAPTER_TYPES = "com.garrobex.hybridagent.method.getSyncAdapterTypes";
    private static final String METHOD_GET_SYNC_AUTOMATICALLY = "com.garrobex.hybridagent.method.getSyncAutomatically";
    private static final String METHOD_IS_SYNC_ACTIVE = "com.garrobex.hybridagent.method.isSyncActive";
    private static final String METHOD_IS_SYNC_PENDING = "com.garrobex.hybridagent.method.isSyncPending";
    private static final String METHOD_REQUEST_SYNC = "com.garrobex.hybridagent.method.requestSync";
    private static final String METHOD_EXTRA_RESULT = "com.garrobex.hybridagent.method.result";
    private static final String ACCOUNT_EXTRA_PARAMETER = "com.garrobex.hybridagent.account";
    private static final String SYNCREQUEST_EXTRA_PARAMETER = "com.garrobex.hybridagent.syncrequest";
    /**
     * Same string as CALL_COMMAND_ACTION_DATA, but it is read from the nested extras bundle, not
     * the outer one, so the two never clash.
     */
    private static final String EXTRAS_EXTRA_PARAMETER = "com.garrobex.hybridagent.extras";

    /**
     * The observer registered for each client's binder proxy, so that the unregister call can find it.
     */
    private final Map<IBinder, RemoteContentObserver> remoteObservers = Collections.synchronizedMap(new HashMap<IBinder, RemoteContentObserver>());

    /**
     * Registered on this profile's ContentResolver for one client, it passes each change on to the
     * client's ContentObserverProxy binder. It is also that binder's death recipient, so it can
     * remove itself when the client's process goes away.
     */
    private class RemoteContentObserver extends ContentObserver implements IBinder.DeathRecipient {

        private final ContentObserverProxy observer;

        private RemoteContentObserver(final ContentObserverProxy observer) {
            // With a null Handler, onChange runs directly on the thread that delivers the
            // notification, and the remote dispatch happens there.
            super(null);
            this.observer = observer;
        }

        @Override
        public boolean deliverSelfNotifications() {
            try {
                // The answer comes from the client over binder on each call. If that call fails,
                // self notifications are reported as not wanted.
                return observer.deliverSelfNotifications();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                // A failed dispatch is only logged. The observer stays registered until binderDied
                // or an unregister call removes it.
                observer.dispatchChange(selfChange);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // Passes the changed URI on as well, for clients that use the two-argument form.
                observer.dispatchChangeWithUri(selfChange, uri);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * The client's process is gone, so no unregister call will come for this observer.
         */
        @Override
        public void binderDied() {
            // Also called directly when linkToDeath fails during registration. Clearing the map
            // entry first means a later unregister call for the same binder finds nothing and does
            // nothing.
            remoteObservers.remove(observer.asBinder());
            getContext().getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Service connection that stores the bound binder and wakes the threads waiting on the lock
     */
    private static class ServiceBinderWaiter implements ServiceConnection {
        /**
         * Written in onServiceConnected while holding the lock, and read by query only after its
         * wait on that lock has returned.
         */
        private IBinder binder;

        /**
         * The same object query synchronizes and waits on, passed in so the connection callback
         * can wake that thread.
         */
        private final Object lock;

        public ServiceBinderWaiter(Object lock) {
            this.lock = lock;
        }

        public IBinder getBinder() {
            return binder;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                binder = service;

                // Wakes the thread blocked in query's waiter.wait. That thread holds the lock
                // until wait releases it, so this notification cannot arrive before the wait
                // begins and be lost.
                lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binder, so any later getBinder call sees the service as gone.
            binder = null;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        enforceHybridAgentCaller(true);

        return getContext().getContentResolver().bulkInsert(Uri.parse(uri.getQuery()), values);
    }

    /**
     * Tests the method string against each known name in turn. Branches that do not return fall
     * through to the later tests and end at the empty Bundle at the bottom. Examples are a request
     * with a missing intent, a successful activity start, or an observer registration.
     */
    @Override
    public Bundle call(String method, String arg, Bundle data) {


        // This and the next two methods are handled before the caller check further down, so they
        // do not require the calling package to match. data must be non-null here, or the lookup
        // throws.
        if (SEND_BROADCAST_METHOD.equals(method)) {
            Intent intent = data.getParcelable(SEND_BROADCAST_METHOD_INTENT_KEY);
            AgentUtils.logInfo(TAG, "Other profile has asked to broadcast intent: " + intent);
            getContext().sendBroadcast(intent);
            return new Bundle();
        }

        if (GET_CROSS_PROFILE_PACKAGE_ENABLED.equals(method)) {
            AgentUtils.logDebug(TAG, "A component request: " + "get cross profile package enabled");
            final ComponentName componentName = data.getParcelable(GET_CROSS_PROFILE_PACKAGE_ENABLED_COMPONENT_NAME_KEY);
            String packageName = null;
            if (componentName != null)
                packageName = componentName.getPackageName();
            // If the component or its package is missing, nothing is returned here. Execution goes
            // on to the caller check and, for this method, ends with an empty Bundle.
            if (packageName != null) {
                try {
                    Bundle result = new Bundle(1);
                    // The enabled flag comes from this profile's ApplicationInfo for the package.
                    // Flags 0 request no extra metadata.
                    result.putBoolean(GET_CROSS_PROFILE_PACKAGE_ENABLED_METHOD_RESULT, getContext().getPackageManager().getApplicationInfo(packageName, 0).enabled);
                    return result;
                } catch (PackageManager.NameNotFoundException e) {
                    AgentUtils.logWarning(TAG, "Unable to find package " + packageName + "...Is it installed in this profile?");
                    // A ContentProvider call passes an IllegalArgumentException back across binder
                    // to the caller, so the client sees the unknown package as an exception and
                    // not as a false result.
                    throw new IllegalArgumentException("Unknown package name when checking enabled flag: " + packageName);
                }
            }
        }

        if (GET_CROSS_PROFILE_STATE.equals(method)) {
            AgentUtils.logDebug(TAG, "A check permission request: " + "get cross profile state");
            // The outbound restriction state is sent back as a Serializable, so the client must
            // have a matching CrossProfileState class to read it.
            final CrossProfileState state = HybridRestrictionsUtil.getOutboundState(getContext(),true);

            Bundle result = new Bundle(1);
            result.putSerializable(GET_CROSS_PROFILE_STATE_METHOD_RESULT, state);
            return result;
        }

        // Every method handled below this point needs the caller to be this same package, and
        // needs the restriction check to pass.
        enforceHybridAgentCaller(true);

        if (PENDING_INTENT_GET_ACTIVITY.equals(method)) {
            final Intent intent = data.getParcelable(
                    PENDING_INTENT_GET_INTENT);

            if (intent != null) {
                Bundle options = new Bundle();

                // On Android 14 and later, the creator side of the PendingIntent is given
                // background activity start permission. Caller options are merged afterwards, so
                // any key the caller supplies replaces this default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    options.putAll(
                            ActivityOptions.makeBasic()
                                    .setPendingIntentBackgroundActivityStartMode(
                                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                                    .toBundle()
                    );
                }

                if (data.containsKey(START_REMOTE_ACTIVITY_OPTIONS)) {
                    options.putAll(
                            data.getBundle(START_REMOTE_ACTIVITY_OPTIONS)
                    );
                }

                // A missing request code or flags value reads as 0.
                int code = data.getInt(PENDING_INTENT_REQUEST_CODE);
                int flags = data.getInt(PENDING_INTENT_FLAGS);
                // FLAG_IMMUTABLE is always added, so whoever fires the PendingIntent cannot fill
                // in or change the intent, whatever flags the caller asked for.
                flags = flags | PendingIntent.FLAG_IMMUTABLE;
                final ComponentName ri = intent.resolveActivity(getContext().getPackageManager());
                // A PendingIntent is built only when an activity resolves. Otherwise the request
                // falls through and gets an empty Bundle, with no IntentSender.
                if (ri != null) {
                    PendingIntent pi = PendingIntent.getActivity(getContext(), code, intent,
                            PendingIntentFlags.normalize(flags), options);

                    Bundle result = new Bundle(1);
                    // Only the IntentSender is sent back. The client can fire it but does not get
                    // the PendingIntent object itself.
                    result.putParcelable(PENDING_INTENT_RESULT_INTENTSENDER, pi.getIntentSender());
                    return result;
                }
            }
        }

        if (PENDING_INTENT_GET_BROADCAST.equals(method)) {
            final Intent intent = data.getParcelable(PENDING_INTENT_GET_INTENT);

            if (intent != null) {
                int code = data.getInt(PENDING_INTENT_REQUEST_CODE);
                int flags = data.getInt(PENDING_INTENT_FLAGS);
                flags = flags | PendingIntent.FLAG_IMMUTABLE;
                // Unlike the activity variant, no target is resolved and no options are applied.
                // An intent with no receivers still yields an IntentSender.
                PendingIntent pi = PendingIntent.getBroadcast(getContext(), code, intent, PendingIntentFlags.normalize(flags));
                Bundle result = new Bundle(1);
                result.putParcelable(PENDING_INTENT_RESULT_INTENTSENDER, pi.getIntentSender());
                return result;
            }
        }

        if (START_REMOTE_ACTIVITY.equals(method)) {
            Intent intent = data.getParcelable(START_REMOTE_ACTIVITY_INTENT);

            if (intent != null) {
                // Options are null when the caller sent none, and startActivity accepts null
                // options.
                Bundle options = data.containsKey(START_REMOTE_ACTIVITY_OPTIONS) ? data.getBundle(START_REMOTE_ACTIVITY_OPTIONS) : null;

                // Resolving first turns an unknown target into IllegalArgumentException before any
                // launch is attempted.
                ComponentName match = intent.resolveActivity(getContext().getPackageManager());
                if (match == null) {
                    AgentUtils.logDebug(TAG, "Couldn't resolve the activity: " + intent.getAction());
                    throw new IllegalArgumentException("Couldn't resolve the activity: " + intent.getAction());
                }
                AgentUtils.logDebug(TAG, "An Activity launching request");

                // Starting an activity from a non-Activity context such as this provider's
                // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                try {
                    // Success returns nothing here. The client receives the empty Bundle from the
                    // end of call.
                    getContext().startActivity(intent, options);
                } catch (ActivityNotFoundException e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
            }
        }

        if (SEND_REMOTE_BROADCAST.equals(method)) {
            // The intent is read under the START_REMOTE_ACTIVITY intent key, so clients must send
            // broadcasts under that key.
            Intent intent = data.getParcelable(START_REMOTE_ACTIVITY_INTENT);

            if (intent != null) {
                // Broadcasts are not resolved first: they are simply delivered
                // to whatever receivers exist.
                String permission = data.getString(SEND_REMOTE_BROADCAST_PERMISSION);
                // A missing or empty permission sends the broadcast with no receiver permission
                // required.
                if (TextUtils.isEmpty(permission)) {
                    getContext().sendBroadcast(intent);
                } else {
                    getContext().sendBroadcast(intent, permission);
                }
            }
        }

        if (START_REMOTE_ACTIVITY_FOR_RESULT.equals(method)) {
            Intent intent = data.getParcelable(START_REMOTE_ACTIVITY_FOR_RESULT_INTENT);
            // Resolution uses flags 0. A missing intent and an unresolvable intent both go to the
            // else branch, which throws.
            if (intent != null && getContext().getPackageManager().resolveActivity(intent, 0) != null) {
                try {
                    AgentUtils.logInfo(TAG, "An Activity launching for result request");
                    // The target is not started here. The proxy activity is started with the full
                    // request bundle and handles the launch and its result.
                    Intent i = new Intent(PROXY_ACTION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // MULTIPLE_TASK together with NEW_TASK gives each request its own proxy task
                    // instead of reusing an existing one.
                    i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i.putExtra(START_REMOTE_ACTIVITY_FOR_RESULT, data);
                    getContext().startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    AgentUtils.logInfo(TAG, "Couldn't resolve the activity: "
                            + intent.getAction());
                    throw new IllegalArgumentException(
                            "Couldn't resolve the activity: "
                                    + intent.getAction());
                }
            } else {
                AgentUtils.logInfo(TAG, "Couldn't resolve the activity: "
                        + intent.getAction());
                throw new IllegalArgumentException(
                        "Couldn't resolve the activity: "
                                + intent.getAction());
            }
        }

        if (START_SERVICE.equals(method)) {
            AgentUtils.logDebug(TAG, "A start service request");
            Intent intent = data.getParcelable(START_SERVICE_INTENT);

            if (intent != null) {
                // startService returns the started component, or null when no matching service
                // exists. The Bundle then holds null under the result key.
                ComponentName name = getContext().startService(intent);
                Bundle result = new Bundle(1);
                result.putParcelable(START_SERVICE_RESULT, name);
                return result;
            }
        }

        if (START_FOREGROUND_SERVICE.equals(method)) {
            AgentUtils.logDebug(TAG, "A start foreground service request");
            Intent intent = data.getParcelable(START_FOREGROUND_SERVICE_INTENT);

            if (intent != null) {
                // The ComponentName returned by ServiceStarter is passed back as-is.
                ComponentName name = ServiceStarter.startForegroundService(getContext(), intent);
                Bundle result = new Bundle(1);
                result.putParcelable(START_FOREGROUND_SERVICE_RESULT, name);
                return result;
            }
        }

        if (ENQUEUE_WORK.equals(method)) {
            AgentUtils.logDebug(TAG, "An enqueue work request");
            Intent intent = data.getParcelable(ENQUEUE_WORK_INTENT);

            if (intent != null) {
                // Enqueueing work is not supported; always report failure
                Bundle result = new Bundle(1);
                result.putBoolean(START_FOREGROUND_SERVICE_RESULT, false);
                return result;
            }
        }

        if (STOP_SERVICE.equals(method)) {
            AgentUtils.logDebug(TAG, "A stop service request");
            Intent intent = data.getParcelable(STOP_SERVICE_INTENT);

            if (intent != null) {
                // The result is true only when a running service matched and was stopped.
                boolean result = getContext().stopService(intent);
                Bundle bundle = new Bundle(1);
                bundle.putBoolean(STOP_SERVICE_RESULT, result);
                return bundle;
            }
        }

        if (RESOLVE_SERVICE.equals(method)) {
            AgentUtils.logDebug(TAG, "A resolve service request");
            Intent intent = data.getParcelable(RESOLVE_SERVICE_INTENT);
            // Resolve flags default to 0 when absent, which is the same default as the activity
            // variant below.
            int flag = data.getInt(RESOLVE_SERVICE_FLAG, 0);

            if (intent != null) {
                // resolveService returns null when nothing matches, so the result key can hold
                // null.
                ResolveInfo result = getContext().getPackageManager().resolveService(intent, flag);
                Bundle bundle = new Bundle(1);
                bundle.putParcelable(RESOLVE_SERVICE_RESULT, result);
                return bundle;
            }
        }

        if (RESOLVE_ACTIVITY.equals(method)) {
            AgentUtils.logDebug(TAG, "A resolve activity request");
            Intent intent = data.getParcelable(RESOLVE_ACTIVITY_INTENT);
            int flag = data.getInt(RESOLVE_ACTIVITY_FLAG, 0);

            if (intent != null) {
                // Resolves the best matching activity in this profile only. The result may be null
                // as above.
                ResolveInfo result = getContext().getPackageManager().resolveActivity(intent, flag);
                Bundle bundle = new Bundle(1);
                bundle.putParcelable(RESOLVE_ACTIVITY_RESULT, result);
                return bundle;
            }
        }

        if (OPEN_ATTACHMENT_FILE.equals(method)) {
            AgentUtils.logDebug(TAG, "Open attachment file request");
            Intent intent = data.getParcelable(OPEN_ATTACHMENT_FILE_INTENT);
            if (intent != null && intent.getData() != null) {
                try {
                    // Opened read-only, and the descriptor is parcelled straight back, so the
                    // caller reads the file through this profile's access.
                    ParcelFileDescriptor file = getContext().getContentResolver().openFileDescriptor(intent.getData(), "r");
                    Bundle bundle = new Bundle(1);
                    bundle.putParcelable(OPEN_ATTACHMENT_FILE_RESULT, file);
                    return bundle;
                } catch (IOException e) {
                    AgentUtils.logError(TAG, "Failed to open file: " + e.toString());
                    return null;
                }
            }
            // Unlike most branches, a missing intent or data URI returns null at once instead of
            // falling through to the empty Bundle.
            return null;
        }

        if (CALL_COMMAND_ACTION.equals(method)) {
            AgentUtils.logDebug(TAG, "A content provider call request");

            final String actualMethod = data.getString(CALL_COMMAND_ACTION_METHOD);

            // Sync-related inner methods are answered locally. A non-null result means the request
            // was handled and nothing is forwarded.
            final Bundle specificResults = handleSpecificMethods(actualMethod, data);

            if (specificResults != null) {
                return specificResults;
            }

            // Forward the call to the provider named by the authority
            final String actualArg = data.getString(CALL_COMMAND_ACTION_ARG);
            final Bundle actualData = data.getBundle(CALL_COMMAND_ACTION_DATA);
            final Uri authority = Uri.parse(data.getString(CALL_COMMAND_AUTHORITY));

            ContentProviderClient client = null;
            try {
                // An unstable client means a crash in the target provider does not take this
                // process down with it.
                client = getContext().getContentResolver().acquireUnstableContentProviderClient(authority);
                if (client != null) {
                    return client.call(actualMethod, actualArg, actualData);
                } else {
                    throw new IllegalArgumentException("Failed to find provider info for "
                            + authority.getAuthority());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call gives null to the client and not an exception.
                return null;
            } finally {
                if (client != null) {
                    // Runs on every path, including the IllegalArgumentException thrown for an
                    // unknown provider, so the client is always released.
                    client.release();
                }
            }
        }

        if ("com.garrobex.hybridagent.remoteContentObserver.method".equals(method)) {
            AgentUtils.logDebug(TAG, "A register content observer request");

            // Newer clients send a ContentObserverProxy binder and older ones a raw observer
            // binder. The proxy is used whenever it is present.
            final IBinder iContentObserver = data.getBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserver");
            final IBinder iContentObserverProxy = data.getBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserverProxy");

            final Uri uri = Uri.parse(data.getString("com.garrobex.hybridagent.remoteContentObserver.uri"));
            final boolean notifyForDecedents = data.getBoolean("com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents");
            // The user handle is used only on the raw observer path below.
            final int userHandle = data.getInt("com.garrobex.hybridagent.remoteContentObserver.uid");

            if (iContentObserverProxy != null) {
                final ContentObserverProxy observer = ContentObserverProxy.Stub.asInterface(iContentObserverProxy);
                final RemoteContentObserver remoteObserver = new RemoteContentObserver(observer);
                // Stored under the proxy binder before registration, so an unregister call
                // carrying the same binder can find it.
                remoteObservers.put(iContentObserverProxy, remoteObserver);

                getContext().getContentResolver().registerContentObserver(uri, notifyForDecedents, remoteObserver);
                try {
                    // If the client has already died, linkToDeath throws. binderDied is then
                    // called by hand to undo the map entry and the registration just made.
                    iContentObserverProxy.linkToDeath(remoteObserver, 0);
                } catch (RemoteException e) {
                    remoteObserver.binderDied();
                }
            } else {
                // Clients without the proxy pass a raw observer binder, which is
                // registered directly with the system content service via reflection
                if (iContentObserver != null) {
                    try {
                        // Gets the system "content" service binder through reflection, so the raw
                        // observer binder can be registered directly instead of being wrapped.
                        final Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                        final java.lang.reflect.Method getService = serviceManagerClass.getMethod("getService", String.class);
                        final IBinder remoteService = (IBinder) getService.invoke(null, "content");
                        final android.os.Parcel _data = android.os.Parcel.obtain();
                        final android.os.Parcel _reply = android.os.Parcel.obtain();
                        try {
                            // The parcel is written field by field in a fixed order: interface
                            // token, a 1 or 0 presence marker followed by the URI, the descendants
                            // flag as 1 or 0, the observer binder, then the user handle. Any
                            // change in order or types alters the transaction.
                            _data.writeInterfaceToken("android.content.IContentService");
                            if ((uri != null)) {
                                _data.writeInt(1);
                                uri.writeToParcel(_data, 0);
                            } else {
                                _data.writeInt(0);
                            }
                            _data.writeInt(((notifyForDecedents) ? (1) : (0)));
                            _data.writeStrongBinder(iContentObserver);
                            _data.writeInt(userHandle);
                            remoteService.transact(2, _data, _reply, 0);
                            // Rethrows, on this side, any exception the service wrote into the
                            // reply.
                            _reply.readException();
                        } catch (android.os.RemoteException e) {
                            e.printStackTrace();
                        } finally {
                            _reply.recycle();
                            // Both parcels go back to the pool on every path, whether the
                            // transaction succeeds or throws.
                            _data.recycle();
                        }
                    } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                             ClassCastException e) {
                        // A failure in the reflection only logs, and the caller still gets the
                        // empty Bundle. Observers registered on this path are never put into
                        // remoteObservers.
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "No support for remote ContentObserver, client update required");
                }
            }
        }

        if ("com.garrobex.hybridagent.remoteContentObserver.unregister".equals(method)) {
            // Removing by the proxy binder gives null for an unknown or already dead client, and
            // the call is then a no-op.
            final RemoteContentObserver remoteObserver = remoteObservers.remove(data.getBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserverProxy"));
            if (remoteObserver != null) {
                // Unlinking first stops binderDied from running later for an observer that has
                // already been removed.
                remoteObserver.observer.asBinder().unlinkToDeath(remoteObserver, 0);
                getContext().getContentResolver().unregisterContentObserver(remoteObserver);
            }
        }

        // Reached by every request that did not return earlier, including unknown method names
        // from a caller that passed the check.
        return new Bundle();
    }

    /**
     * With secondary true, the calling package of the current binder call must equal this app's
     * own package, or SecurityException is thrown. The restriction check then runs in every case,
     * including when secondary is false.
     */
    private void enforceHybridAgentCaller(boolean secondary) {
        if (secondary && !getContext().getPackageName().equals(getCallingPackage())) {
            AgentUtils.logInfo(TAG, "Throwing Invalid use of Hybrid Agent: Only Hybrid Agents are allowed to perform this action.");
            throw new SecurityException("Invalid use of Hybrid Agent: Only Hybrid Agents are allowed to perform this action.");
        }


        HybridRestrictionsUtil.checkAccess(true);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        enforceHybridAgentCaller(true);
        // Deletes on the URI taken from the query part. The returned count is whatever the target
        // provider reports.
        return getContext().getContentResolver().delete(Uri.parse(uri.getQuery()), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Passes false, so getType skips the package check and only the restriction check applies.
        enforceHybridAgentCaller(false);
        return getContext().getContentResolver().getType(Uri.parse(uri.getQuery()));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforceHybridAgentCaller(true);
        // The inserted row's URI comes from the target provider, so it points into that provider
        // and not into this one.
        return getContext().getContentResolver().insert(Uri.parse(uri.getQuery()), values);
    }

    @Override
    public boolean onCreate() {
        // Restrictions are loaded before any request can arrive. Returning true reports a
        // successful start.
        HybridRestrictionsUtil.refreshRestrictions(getContext());

        return true;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) {
        enforceHybridAgentCaller(true);
        try {
            return getContext().getContentResolver().openTypedAssetFileDescriptor(Uri.parse(uri.getQuery()), mimeTypeFilter, opts);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is turned into IllegalArgumentException, so it crosses binder
            // to the caller as an exception.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Returns a Bundle for the sync methods it knows and null for everything else, and call
     * forwards the request whenever null comes back. The account is read from the nested extras
     * bundle, so every branch except getSyncAdapterTypes needs that bundle to be present.
     */
    private Bundle handleSpecificMethods(final String actualMethod, final Bundle data) {
        final Bundle actualData = data.getBundle(CALL_COMMAND_ACTION_DATA);
        final String authority = data.getString(CALL_COMMAND_AUTHORITY);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG, "handleSpecificMethods=" + actualMethod + ", authority=" + authority);
        }

        // Unmarshall the bundle
        if (METHOD_GET_IS_SYNCABLE.equals(actualMethod)) {
            final Account account = actualData.getParcelable(ACCOUNT_EXTRA_PARAMETER);

            final Bundle result = new Bundle(1);
            // getIsSyncable gives an int: greater than 0 means syncable, 0 means not, and negative
            // means not yet known.
            result.putInt(METHOD_EXTRA_RESULT, ContentResolver.getIsSyncable(account, authority));

            return result;
        } else if (METHOD_GET_SYNC_ADAPTER_TYPES.equals(actualMethod)) {
            final Bundle result = new Bundle(1);
            // Lists every sync adapter type in this profile, whatever the account or authority.
            result.putParcelableArray(METHOD_EXTRA_RESULT, ContentResolver.getSyncAdapterTypes());

            return result;
       } else if (METHOD_GET_SYNC_AUTOMATICALLY.equals(actualMethod)) {
            final Account account = actualData.getParcelable(ACCOUNT_EXTRA_PARAMETER);

            final Bundle result = new Bundle(1);
            result.putBoolean(METHOD_EXTRA_RESULT, ContentResolver.getSyncAutomatically(account, authority));

            return result;
        } else if (METHOD_IS_SYNC_ACTIVE.equals(actualMethod)) {
            final Account account = actualData.getParcelable(ACCOUNT_EXTRA_PARAMETER);

            final Bundle result = new Bundle(1);
            // Active and pending states are read for the given account and authority as this
            // profile sees them.
            result.putBoolean(METHOD_EXTRA_RESULT, ContentResolver.isSyncActive(account, authority));

            return result;
        } else if (METHOD_IS_SYNC_PENDING.equals(actualMethod)) {
            final Account account = actualData.getParcelable(ACCOUNT_EXTRA_PARAMETER);

            final Bundle result = new Bundle(1);
            result.putBoolean(METHOD_EXTRA_RESULT, ContentResolver.isSyncPending(account, authority));

            return result;
        } else if (METHOD_REQUEST_SYNC.equals(actualMethod)) {
            final SyncRequest syncRequest = actualData.getParcelable(SYNCREQUEST_EXTRA_PARAMETER);
            final Account account = actualData.getParcelable(ACCOUNT_EXTRA_PARAMETER);
            final Bundle extras = actualData.getBundle(EXTRAS_EXTRA_PARAMETER);

            final Bundle result = new Bundle(1);

            // A SyncRequest takes priority. Otherwise both account and authority are required, and
            // if neither form is complete no sync is requested.
            if (syncRequest != null) {
                ContentResolver.requestSync(syncRequest);
            } else if (account != null && authority != null) {
                ContentResolver.requestSync(account, authority, extras);
            }

            // An empty Bundle is returned even when no sync was requested, so the call is still
            // treated as handled and not forwarded.
            return result;
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SystemClock.uptimeMillis();
        // The caller check runs before the query part is parsed, so a rejected caller never
        // reaches a bind or a forwarded query.
        enforceHybridAgentCaller(true);
        String queryString = uri.getQuery();
        Uri newUri = Uri.parse(queryString);
        // The parsed query must have a scheme. A scheme-less query leaves getScheme null, and this
        // comparison then throws NullPointerException.
        if (newUri.getScheme().equals("intent")) {
            // this is a service binding case
            AgentUtils.logDebug(TAG, "A service binding request");

            try {
                // The query string is parsed with Intent.parseUri, which takes the "intent:" URI
                // form of an intent.
                Intent ii = Intent.parseUri(uri.getQuery().toString(), 0);

                Object waiter = new Object();

                ServiceBinderWaiter binderWaiter = new ServiceBinderWaiter(waiter);

                // The lock is taken before bindService. The connection callback cannot notify
                // until wait releases the lock, so the wakeup cannot be missed.
                synchronized (waiter) {
                    if (getContext().bindService(ii, binderWaiter, Context.BIND_AUTO_CREATE)) {
                        try {
                            // Returns after a notify or after BIND_TIMEOUT. In the timeout case
                            // getBinder below is still null.
                            waiter.wait(BIND_TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                            AgentUtils.logInfo(TAG, "Failed to bind to service: " + ii);

                            // Every failure still returns a cursor, built with a null binder,
                            // instead of returning null.
                            return new ServiceProxyCursor(binderWaiter, null, getContext());
                        }
                    } else {
                        AgentUtils.logInfo(TAG, "Failed to bind to service: " + ii);

                        return new ServiceProxyCursor(binderWaiter, null, getContext());
                    }
                }

                IBinder binder = binderWaiter.getBinder();

                if (binder == null) {
                    AgentUtils.logInfo(TAG, "Failed to bind to service: " + ii);

                    return new ServiceProxyCursor(binderWaiter, null, getContext());
                } else {
                    // The cursor gets both the connection and the live binder.
                    return new ServiceProxyCursor(binderWaiter, binder, getContext());
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();

                // A malformed intent URI gives null instead of a cursor.
                return null;
            }
        } else if (newUri.getScheme().equals("content")) {
            // Plain content URIs are forwarded with the caller's projection, selection and sort
            // order unchanged.
            Cursor cursor = getContext().getContentResolver().query(Uri.parse(queryString),
                    projection, selection, selectionArgs, sortOrder);

            if (cursor != null) {
                return cursor;
            }
            Log.i(TAG, "Query operation failed. Provider returned null.");
        } else {
            // Schemes other than intent and content are refused outright.
            throw new SecurityException("Invalid query request.");
        }
        // Reached only when the forwarded provider returned a null cursor.
        return null;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        enforceHybridAgentCaller(true);
        // Updates through the URI taken from the query part, and returns the target provider's row
        // count.
        return getContext().getContentResolver().update(Uri.parse(uri.getQuery()), values, selection, selectionArgs);
    }

}
