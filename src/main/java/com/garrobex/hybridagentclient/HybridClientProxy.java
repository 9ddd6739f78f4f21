package com.garrobex.hybridagentclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.hybridagent.IHybridClientService;

import app.common.UpdateReminder;

/**
 * agent is assigned only in onServiceConnected. Every method that calls agent requires
 * ConnectionListener.onConnected to have fired first.
 */
public class HybridClientProxy {
    private Context           context;
    private IHybridClientService         agent;
    private ConnectionListener listener;
    private HybridServiceConnection connection;

    public HybridClientProxy(final Context context, final ConnectionListener listener) throws RemoteException {
        // The application context keeps the binding independent of any activity's lifetime, and
        // unbind uses the same context.
        this.context = context.getApplicationContext();
        this.listener = listener;

        final Intent intent = new Intent("com.garrobex.hybridagent.client.service");
        // Pinning the package makes the intent explicit. Since Lollipop, bindService rejects
        // implicit service intents with IllegalArgumentException, which is caught below.
        intent.setPackage("com.garrobex.infrastructure");

        connection = new HybridServiceConnection();

        try {
            if (!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Log.i("HybridClientProxy", "Failed to connect to service.");
                // A refused bind surfaces to the caller as a RemoteException from the constructor.
                throw new RemoteException("Failed to connect to Hybrid Service.");
            }
        } catch (IllegalArgumentException iae) {
            // Only logged. The object is still constructed but never connects, so agent stays
            // null.
            iae.printStackTrace();
        }
    }

    private void startActivityDirect(final Intent intent, final int otherUserId, final int callingUid) {
        try {
            agent.stopClient(intent, otherUserId, callingUid);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    private void startActivityDirectWithType(final Intent intent, final int otherUserId, final int callingUid, final String mimeType) {
        try {
            agent.sendMessage(intent, otherUserId, callingUid, mimeType);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    private void startServiceDirect(final Intent intent, final int otherUserId, final int callingUid) {
        try {
            agent.startClient(intent, otherUserId, callingUid);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    private void bindServiceDirect(final Intent intent, final int otherUserId, final int callingUid) {
        try {
            agent.unbindClient(intent, otherUserId, callingUid);
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * Cleans up connection with the HybridAgent.
     */
    public void unbind() {
        // The platform throws IllegalArgumentException if the connection is not bound, e.g. on a
        // second unbind.
        context.unbindService(connection);
    }

    /**
     * Opens a session for the passed in Intent.
     * @param intent  Intent describing the remote side.
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     * @return A BinderPair holding the remote and local binders, or null if none was returned.
     */
    public BinderPair bindRemote(Intent intent, int otherUserId, int callingUid) {
        BinderPair rv = null;
        // A fresh local Binder per session. It goes to the agent and is paired with the binder
        // that comes back.
        Binder localBinderSide = new Binder();
        try {

            IBinder remoteBinder = agent.openSession(intent, otherUserId, localBinderSide, callingUid);

            // A null remote binder and a RemoteException both end in a null result.
            if (remoteBinder == null) {
                return null;
            }

            rv = new BinderPair(remoteBinder, localBinderSide);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Tells the HybridAgent to start an activity. If the sync service is supported, an IntentSender from the agent is
     * used, otherwise the agent is called directly.
     * @param intent The remote intent
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     */
    public void startActivity(final Intent intent, final int otherUserId, final int callingUid) {
        // This check chooses between the IntentSender path and a direct agent call.
        if (UpdateReminder.syncServiceSupported(context)) {
            try {
                IntentSender test = agent.getPendingIntent(0, intent, 0, otherUserId, callingUid);
                // A null sender means nothing is sent and the caller is not told.
                if (test != null) {
                    test.sendIntent(context, 0, intent, null, null);
                }
            } catch (IntentSender.SendIntentException sie) {
                // Send and remote failures are only logged. The caller gets no signal.
                sie.printStackTrace();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            startActivityDirect(intent, otherUserId, callingUid);
        }
    }

    /**
     * Tells the HybridAgent to start an activity with a required permission. If the sync service is supported, an
     * IntentSender from the agent is used, otherwise the agent is called directly.
     * @param intent The remote intent
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     * @param mimeType Passed on with the intent.
     */
    public void startActivityWithType(final Intent intent, final int otherUserId, final int callingUid, final String mimeType) {
        if (UpdateReminder.syncServiceSupported(context)) {
            try {
                IntentSender test = agent.getPendingIntent(0, intent, 0, otherUserId, callingUid);
                if (test != null) {
                    test.sendIntent(context, 0, intent, null, null, mimeType);
                }
            } catch (IntentSender.SendIntentException sie) {
                sie.printStackTrace();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            startActivityDirectWithType(intent, otherUserId, callingUid, mimeType);
        }
    }

    /**
     * Asks the HybridAgent for the ComponentName of the given Intent in the other profile.
     * @param intent The remote intent
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     * @return ComponentName of the remote activity, or null on failure
     */
    public ComponentName resolveComponent(final Intent intent, final int otherUserId, final int callingUid) {
        try {
            return agent.findComponent(intent, otherUserId, callingUid);
        } catch (RemoteException re) {
            re.printStackTrace();
            return null;
        }
    }

    /**
     * Start a service on the other profile.
     *
     * @param intent the Intent describing the service to be started.
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     * @param flags Flags passed along with the request
     */
    public void startService(Intent intent, int otherUserId, int callingUid, int flags) {
        if (UpdateReminder.syncServiceSupported(context)) {
            try {
                IntentSender test = agent.createPendingIntent(0, intent, flags, null, otherUserId, callingUid);
                if (test != null) {
                    test.sendIntent(context, 0, intent, null, null);
                }
            } catch (IntentSender.SendIntentException sie) {
                sie.printStackTrace();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            startServiceDirect(intent, otherUserId, callingUid);
        }
    }

    /**
     * Binder passed to the other profile. Its onActivityResult is invoked remotely, on a binder
     * thread, and forwarded to the caller's callback.
     */
    private class ActivityResultBinder extends HybridOnActivityResultCallback.HybridCallbackStub {
        private final ActivityResultCallback callback;

        @Override
        public int getCallbackId() {
            return Process.myPid();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }

        @Override
        public int getVersion() {
            return Process.myUid();
        }

        private ActivityResultBinder(final ActivityResultCallback callback) {
            this.callback = callback;
        }
    }

    /**
     * Start handling rigged up startActivityForResult.  This plumbing will take the intent, decorate it etc, and send it on to the remote
     * profile, which will then start it on that side.  Callback (back on this side) will be notified of the result.
     */
    public void startActivityForResult(final ActivityResultCallback callback, final Intent intent, int requestCode, final Bundle options, int callingUid) {
        // Targets the other profile, or this one if no other exists.
        final int remoteUID = CrossProfileUris.getOtherProfileUserId(context);
        startActivityForResultOnProfile(callback, intent, requestCode, options, remoteUID, callingUid);
    }

    /**
     * This method enhances startActivityForResult by allowing the caller to specify the remote profile ID.  Strictly dual-profile users
     * should NOT need to use this version.
     * @param callback The result callback to be notified after the activity finishes
     * @param intent The intent to use to start the remote activity
     * @param requestCode The original request code
     * @param options The original bundle of options
     * @param otherUserId The remote profile ID (not necessarily one away, by the way)
     * @param callingUid The Android concept of UID.
     */
    public void startActivityForResultOnProfile(final ActivityResultCallback callback, final Intent intent, int requestCode, final Bundle options, int otherUserId, int callingUid) {
        // Build a binder side for this callback
        Bundle callbackBundle = new Bundle(1);
        // The binder travels inside a nested Bundle placed in the intent's extras.
        callbackBundle.putBinder("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", new ActivityResultBinder(callback));
        // These extras are written into the caller's own intent, so that intent is changed after
        // this call.
        intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder", callbackBundle);
        intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode", requestCode);
        // The options extra is left out entirely when options is null.
        if (options != null) {
            intent.putExtra("com.garrobex.HybridAgent.startRemoteActivityForResult.options", options);
        }

        if (UpdateReminder.syncServiceSupported(context)) {
            try {
                // requestCode is passed both when creating the sender and when sending it.
                IntentSender test = agent.createPendingIntent(requestCode, intent, 0, options, otherUserId, callingUid);
                if (test != null) {
                    test.sendIntent(context, requestCode, intent, null, null);
                }
            } catch (IntentSender.SendIntentException sie) {
                sie.printStackTrace();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            bindServiceDirect(intent, otherUserId, callingUid);
        }
    }

    /**
     * Asks the HybridAgent for the ComponentName of the given Intent, using the older lookup.
     * @param intent The remote intent
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     * @return ComponentName of the remote activity, or null on failure
     */
    @Deprecated
    public ComponentName resolveComponentLegacy(final Intent intent, final int otherUserId, final int callingUid) {
        try {
            return agent.resolveComponent(intent, otherUserId, callingUid);
        } catch (RemoteException re) {
            re.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the HybridAgent whether the intent is handled in the other profile.
     *
     * @param intent  the intent to resolve from the other profile.
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     */
    public boolean isIntentHandled(final Intent intent, final int otherUserId, final int callingUid) {
        try {
            return agent.isRunning(intent, otherUserId, callingUid);
        } catch (RemoteException re) {
            re.printStackTrace();
            return false;
        }
    }

    /**
     * Not supported; always returns false.
     *
     * @param intent  the Intent describing the service to be started.
     * @param otherUserId Profile to target.
     * @param callingUid The Android concept of UID.
     */
    public boolean isStartSupported(final Intent intent, final int otherUserId, final int callingUid) {
        return false;
    }

    /**
     * Passes both binders of the pair back to the HybridAgent. Does nothing for a null pair.
     *
     * @param binder The binderpair to release
     */
    public void releaseBinding(BinderPair binder, int callingUid) {
        // A null pair is ignored.
        if (binder != null) {
            try {
                agent.linkBinders(binder.getRemoteBinder(), binder.getLocalBinder(), callingUid);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * These callbacks arrive on the main thread. With BIND_AUTO_CREATE the system may call
     * onServiceConnected again after the agent restarts, which replaces agent.
     */
    private class HybridServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            agent = IHybridClientService.HybridClientStub.asInterface(iBinder);
            listener.onConnected();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("HybridClientProxy", "Hybrid Agent is dead.");
            listener.onDisconnected();
        }
    }
}
