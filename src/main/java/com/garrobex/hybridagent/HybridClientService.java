package com.garrobex.hybridagent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import app.common.NotificationHelper;

import com.garrobex.hybridagentclient.CrossProfileState;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import renmelor.AgentUtils;
import renmelor.HybridPermissionUtil;
import renmelor.HybridRestrictionsUtil;

public class HybridClientService extends Service {

    ClientBinder binder = new ClientBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationHelper.startForegroundNotification(this);

        HybridRestrictionsUtil.refreshRestrictions(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return binder.unbindAll();
    }

    public final class ClientBinder extends IHybridClientService.HybridClientStub {

        private final ConcurrentHashMap<IBinder, HashSet<ServiceRecord>> bindings = new ConcurrentHashMap<>();

        @Override
        public IBinder openSession(Intent intent, int uid, IBinder clientBinder, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, bindService: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent.toUri(0) + ", uid=" + uid);

            Cursor cursor = HybridClientService.this.getApplicationContext().getContentResolver().query(AgentUtils.buildQueryUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)), uid), null, null, null, null);
            if (cursor == null) {

                // Remote service doesn't exist.
                Log.e("HybridAgent_Client", "Failed to bind to Service; most likely service did not exist.");
                return null;
            }

            Bundle bundle = new Bundle(1);
            bundle.putString("com.garrobex.HybridAgent.getServiceBinderKey", "com.garrobex.HybridAgent.getServiceBinderValue");

            Bundle response = cursor.respond(bundle);
            if (response == null || response.isEmpty()) {
                cursor.close();
                return null;
            }

            IBinder serviceBinder = response.getBinder("service");
            ServiceRecord record = new ServiceRecord(cursor, serviceBinder, clientBinder);

            synchronized (bindings) {
                bindings.putIfAbsent(serviceBinder, new HashSet<ServiceRecord>());
                bindings.get(serviceBinder).add(record);

                return serviceBinder;
            }
        }

        @Override
        public IntentSender createPendingIntent(int requestCode, Intent intent, int flags, Bundle bundle, int uid, int flags2) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client",
                "Command, getActivity: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + " request code= " + requestCode + " flags= " + flags + " bundle=" + bundle + ", uid=" + uid);

            Bundle parameters = new Bundle(4);
            parameters.putInt("com.garrobex.HybridAgent.pendingIntent.requestCode", requestCode);
            parameters.putParcelable("com.garrobex.HybridAgent.pendingIntent.intent", intent);
            parameters.putInt("com.garrobex.HybridAgent.pendingIntent.flags", flags);
            parameters.putBundle("com.garrobex.HybridAgent.pendingIntent.options", bundle);

            Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.pendingIntent.getActivity", Integer.toString(uid), parameters);
            return result.getParcelable("com.garrobex.HybridAgent.pendingIntent.intentSender");
        }

        @Override
        @Deprecated
        public ComponentName resolveComponent(Intent serviceIntent, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            if (serviceIntent != null) {

                AgentUtils.logDebug("HybridAgent_Client", "Command, startService: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " service=" + serviceIntent + ", uid=" + uid);

                Bundle parameters = new Bundle(1);
                parameters.putParcelable("com.garrobex.HybridAgent.startService.intent", serviceIntent);

                Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.startService", Integer.toString(uid), parameters);
                return (ComponentName) result.getParcelable("com.garrobex.HybridAgent.startService.result");
            }
            return null;
        }

        @Override
        public void startClient(Intent intent, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, startRemoteActivity: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + ", uid=" + uid);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.garrobex.HybridAgent.startRemoteActivity.intent", intent);
            getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.startRemoteActivity", Integer.toString(uid), bundle);
        }

        @Override
        public ParcelFileDescriptor openDescriptor(Intent intent, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logInfo("HybridAgent_Client", "Command, openAttachmentFile: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + ", uid=" + uid);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.garrobex.HybridAgent.openAttachmentFile.intent", intent);
            Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.openAttachmentFile", Integer.toString(uid), bundle);
            return (ParcelFileDescriptor) result.getParcelable("com.garrobex.HybridAgent.openAttachmentFile.result");
        }

        @Override
        public void stopClient(Intent intent, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, sendRemoteBroadcast: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + ", uid=" + uid);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.garrobex.HybridAgent.startRemoteActivity.intent", intent);
            getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.sendRemoteBroadcast", Integer.toString(uid), bundle);
        }

        @Override
        public ResolveInfo queryIntentActivities(Intent intent, int flag, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            if (intent != null) {

                AgentUtils.logDebug("HybridAgent_Client", "Command, resolveService: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent.toUri(0) +
                        ", flags=" + flag + ", uid=" + uid);
                Bundle bundle = new Bundle(2);
                bundle.putParcelable("com.garrobex.HybridAgent.resolveService.intent", intent);
                bundle.putInt("com.garrobex.HybridAgent.resolveService.flag", flag);
                Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.resolveService", Integer.toString(uid), bundle);
                return (ResolveInfo) result.getParcelable("com.garrobex.HybridAgent.resolveService.result");
            }
            return null;
        }

        public boolean unbindAll() {

            AgentUtils.logDebug("HybridAgent_Client", "Unbind from all services that are left open, before shutting down Hybrid Client Service.");
            synchronized (bindings) {

                for (IBinder binder : ((AbstractMap<IBinder, HashSet<ServiceRecord>>) bindings).keySet()) {
                    Iterator<ServiceRecord> iterator = bindings.get(binder).iterator();
                    while (iterator.hasNext()) {

                        iterator.next().release(false);
                        iterator.remove();
                    }
                }
            }
            return true;
        }

        @Override
        public IntentSender getPendingIntent(int requestCode, Intent intent, int flags, int uid, int flags2) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, getBroadcast: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + " request code= " + requestCode + " flags= " + flags + ", uid=" + uid);

            Bundle bundle = new Bundle(3);
            bundle.putInt("com.garrobex.HybridAgent.pendingIntent.requestCode", requestCode);
            bundle.putParcelable("com.garrobex.HybridAgent.pendingIntent.intent", intent);
            bundle.putInt("com.garrobex.HybridAgent.pendingIntent.flags", flags);
            Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.pendingIntent.getBroadcast", Integer.toString(uid), bundle);
            return result.getParcelable("com.garrobex.HybridAgent.pendingIntent.intentSender");
        }

        @Override
        public boolean isConnected(int uid, int flags) {

            HybridPermissionUtil.ensurePermission(getApplicationContext());
            return HybridRestrictionsUtil.getCrossProfileState(getApplicationContext(), uid) == CrossProfileState.ENABLED;
        }

        @Override
        public ComponentName findComponent(Intent serviceIntent, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            if (serviceIntent != null) {

                AgentUtils.logDebug("HybridAgent_Client", "Command, startForegroundService: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() +
                        " service=" + serviceIntent + ", uid=" + uid);

                Bundle parameters = new Bundle(1);
                parameters.putParcelable("com.garrobex.HybridAgent.startForegroundService.intent", serviceIntent);
                Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.startForegroundService", Integer.toString(uid), parameters);
                return result.getParcelable("com.garrobex.HybridAgent.startForegroundService.result");
            }
            return null;
        }

        @Override
        public void sendMessage(Intent intent, int uid, int flags, String permission) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, sendRemoteBroadcast: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() +
                    " intent=" + intent + ", uid=" + uid + ", permission=" + permission);

            Bundle bundle = new Bundle(2);
            bundle.putParcelable("com.garrobex.HybridAgent.startRemoteActivity.intent", intent);
            bundle.putString("com.garrobex.HybridAgent.remoteBroadcast.permission", permission);
            getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.sendRemoteBroadcast", Integer.toString(uid), bundle);
        }

        @Override
        public void linkBinders(IBinder binder, IBinder callbackBinder, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, unbindService: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " binder=" + binder);

            if (binder == null) {
                return;
            }

            synchronized (bindings) {
                HashSet<ServiceRecord> records = bindings.get(binder);
                if (records == null) {
                    return;
                }
                for (ServiceRecord record : records) {
                    if (record.matches(binder, callbackBinder)) {
                        record.release(true);
                        return;
                    }
                }
            }
        }

        @Override
        public boolean isActive(int uid, int flags) {

            try {
                return HybridRestrictionsUtil.getCrossProfileState(getApplicationContext(), uid) == CrossProfileState.ENABLED;
            } catch (IllegalArgumentException ignored) {
                AgentUtils.logInfo("HybridAgent_Client", "Trapping IllegalArgumentException and returning false");
                return false;
            }
        }

        @Override
        public ResolveInfo resolveIntentService(Intent intent, int flag, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            if (intent != null) {

                AgentUtils.logDebug("HybridAgent_Client", "Command, resolveActivity: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + ", flags=" + flag + ", uid=" + uid);
                Bundle bundle = new Bundle(2);
                bundle.putParcelable("com.garrobex.HybridAgent.resolveActivity.intent", intent);
                bundle.putInt("com.garrobex.HybridAgent.resolveActivity.flag", flag);
                Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.resolveActivity", Integer.toString(uid), bundle);
                return (ResolveInfo) result.getParcelable("com.garrobex.HybridAgent.resolveActivity.result");
            }
            return null;
        }

        @Override
        public void dispatchCommand(Intent intent, Bundle options, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logDebug("HybridAgent_Client", "Command, startRemoteActivity: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + ", bundle=" + options +
                    " uid=" + uid);

            Bundle bundle = new Bundle(2);
            bundle.putParcelable("com.garrobex.HybridAgent.startRemoteActivity.intent", intent);
            bundle.putBundle("com.garrobex.HybridAgent.startRemoteActivity.options", options);
            getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.startRemoteActivity", Integer.toString(uid), bundle);
        }

        @Override
        public void unbindClient(Intent intent, int uid, int flags) {

            AgentUtils.init(getApplicationContext());
            AgentUtils.logInfo("HybridAgent_Client", "Command, startRemoteActivityForResult: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " intent=" + intent + ", uid=" + uid);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.garrobex.HybridAgent.startRemoteActivityForResult.intent", intent);
            getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.startRemoteActivityForResult", Integer.toString(uid), bundle);
        }

        @Override
        public boolean isRunning(Intent serviceIntent, int uid, int flags) {
            AgentUtils.init(getApplicationContext());
            if (serviceIntent != null) {

                AgentUtils.logDebug("HybridAgent_Client", "Command, stopService: client uid= " + Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " service=" + serviceIntent + ", uid=" + uid);

                Bundle parameters = new Bundle(1);
                parameters.putParcelable("com.garrobex.HybridAgent.stopService.intent", serviceIntent);
                Bundle result = getContentResolver().call(AgentUtils.buildAuthorityUri(uid), "com.garrobex.HybridAgent.stopService", Integer.toString(uid), parameters);
                return result.getBoolean("com.garrobex.HybridAgent.stopService.result");
            }
            return false;
        }

        private class ServiceRecord {

            private Cursor cursor;
            private IBinder serviceBinder;
            private IBinder clientBinder;
            private DeathWatcher serviceDeathRecipient;
            private DeathWatcher clientDeathRecipient;

            public ServiceRecord(Cursor cursor, IBinder serviceBinder, IBinder clientBinder) {

                this.cursor = cursor;

                this.serviceDeathRecipient = new DeathWatcher();
                try {
                    serviceBinder.linkToDeath(this.serviceDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                this.serviceBinder = serviceBinder;

                this.clientDeathRecipient = new DeathWatcher();
                try {
                    clientBinder.linkToDeath(this.clientDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                this.clientBinder = clientBinder;
            }

            private void removeSelf() {

                if (this.serviceBinder == null || !bindings.containsKey(this.serviceBinder)) {
                    return;
                }

                HashSet<ServiceRecord> map = bindings.get(this.serviceBinder);
                if (map.contains(this)) {
                    map.remove(this);
                }

                if (map.isEmpty()) {
                    bindings.remove(this.serviceBinder);
                }
            }

            public void release(boolean removeFromList) {

                if (this.cursor != null) {

                    this.serviceBinder.unlinkToDeath(this.serviceDeathRecipient, 0);
                    this.clientBinder.unlinkToDeath(this.clientDeathRecipient, 0);

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    if (removeFromList) {
                        removeSelf();
                    }
                }
            }

            public boolean matches(IBinder binder, IBinder clientBinder) {
                return this.serviceBinder == binder && this.clientBinder == clientBinder;
            }

            private final class DeathWatcher implements DeathRecipient {

                @Override
                public void binderDied() {

                    synchronized (bindings) {

                        Log.i("HybridAgent_Client", "Service unexpectedly died!");
                        release(true);
                    }
                }
            }
        }
    }
}
