package app.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.common.Logger2;

import com.garrobex.email.service.EmailMessagingService;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends messages (meeting invites and replies) through the mail account's messaging service: binds
 * the service, waits for it, hands it each message to send and unbinds.
 */
public class Scheduler implements ServiceConnection {
    private final long accountId;
    private final Context context;
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IMessagingService service;
    private boolean bound;

    public Scheduler(long accountId, Context context) {
        this.accountId = accountId;
        this.context = context;
    }

    /** Binds the messaging service and waits up to timeoutMillis; true once it is connected. */
    public boolean connect(long timeoutMillis) {
        bound = context.bindService(new Intent(context, EmailMessagingService.class), this, Context.BIND_AUTO_CREATE);
        try {
            return bound && connected.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The id the service gives the sent message, or null when it is not connected or fails. */
    public String sendMessage(long sourceId, MessageValue message) {
        IMessagingService messaging = service;
        if (messaging == null) {
            Logger2.warn("Scheduler", "Messaging service for account %d is not connected", accountId);
            return null;
        }
        try {
            return messaging.saveMessage(sourceId, message, new ServiceResult());
        } catch (RemoteException e) {
            Logger2.warn("Scheduler", e, "Sending message failed");
            return null;
        }
    }

    public void disconnect() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
        service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IMessagingService.Stub.asInterface(binder);
        connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
