package messageservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;

import app.galsarel.provider.AttributeContract;
import app.message.IMessagingService;

import com.garrobex.message.service.ServiceResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds the messaging service that an account names in its MessagingServicePackage and
 * MessagingServiceClass attributes, and asks it for a message's full MIME.
 */
public class MessageServiceClient {
    private final long accountId;
    private final Context context;
    private final CountDownLatch connected = new CountDownLatch(1);
    private int timeoutMillis = 5000;
    private volatile IMessagingService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder == null ? null : IMessagingService.Stub.asInterface(binder);
            connected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** A failed service call. */
    public static class ServiceException extends Exception {
        public ServiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public MessageServiceClient(final long accountId, final Context context) {
        this.accountId = accountId;
        this.context = context;
    }

    public void setTimeout(final int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    private String attribute(final String name) {
        try (Cursor c = context.getContentResolver().query(AttributeContract.attributeUri, new String[]{"value"},
                "account_key=? AND name=? AND pim_type=?", new String[]{Long.toString(accountId), name, "Message"},
                null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Returns false when the account names no service, the bind is refused, or no binder arrives
     * within the timeout.
     */
    public boolean connect() throws ServiceException {
        final String packageName = attribute("MessagingServicePackage");
        final String className = attribute("MessagingServiceClass");
        if (packageName == null || className == null) {
            return false;
        }
        final Intent intent = new Intent().setClassName(packageName, className);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return false;
        }
        try {
            connected.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException("Interrupted while binding the messaging service", e);
        }
        if (service == null) {
            context.unbindService(connection);
            return false;
        }
        return true;
    }

    /** Asks the service to download the full MIME of the message at entityUri, then unbinds. */
    public void downloadMessage(final long accountId, final String entityUri) throws ServiceException {
        final ServiceResult result = new ServiceResult();
        try {
            // This slot of the messaging interface downloads a message's MIME.
            service.cancelSend(accountId, entityUri, result);
        } catch (RemoteException e) {
            throw new ServiceException("Messaging service failed", e);
        } finally {
            context.unbindService(connection);
        }
        if (result.getResultCode() != 0) {
            throw new ServiceException("Messaging service result " + result.getResultCode(), null);
        }
    }
}
