package com.garrobex.security.secureemail.processor;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.common.NotificationHelper;

import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.provider.certificate.CertificateSet;

import provider.AccountContract;
import contract.CertificateColumns;

/**
 * Foreground service that, after a short delay, reapplies stored S/MIME keys for each account and
 * then deletes every row under CertificateColumns.CONTENT_URI. The work runs on its own
 * HandlerThread.
 */
public class SecureEmailStorageChangedService extends Service {
    private volatile ServiceHandler handler;
    private volatile Looper looper;

    private final String[] projection = {"account_id",
            "smime_signing_key", "smime_encryption_key"};

    /**
     * Selects accounts where either key column is non-empty. A NULL column fails the != test, so
     * rows with NULL keys are excluded.
     */
    private final String selection = "smime_encryption_key!=\"\" OR smime_signing_key!=\"\"";

    /**
     * Fixed message identifier to ensure rate limited requests.
     */
    private static final int MESSAGE_ID_PROCESS = 1;

    /**
     * Time delay in milliseconds to rate limits the processing.
     */
    private static final int RATE_LIMIT_IN_MS = 500;

    private void clearCertificates() {
        boolean certsRemoved = false;

        Cursor cursor = getContentResolver().query(AccountContract.CONTENT_URI,
                projection, selection, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Uses |= rather than || so every row is processed, even after an earlier row
                    // returned true.
                    certsRemoved |= clearCertificate(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
        }

        if (certsRemoved) {
            Log.i("SecureEmail", "certs cleared");
        }
    }

    private boolean clearCertificate(final long accountId, final String signingKey, final String encryptionKey) {
        // Rows with both keys null or empty return false without building a CertificateSet.
        // Otherwise a fresh personal S/MIME set is built for each row.
        if (!TextUtils.isEmpty(encryptionKey) || !TextUtils.isEmpty(signingKey)) {
            CertificateSet set = CertificateSet.fromPersonal(this, EncodingType.SMIME);
            return set.updateKeys(this, accountId, signingKey, encryptionKey, EncodingAction.SIGN_ENCRYPT);
        }
        return false;
    }

    private void clearAllEntries() {
        getContentResolver().delete(CertificateColumns.CONTENT_URI, null, null);
    }

    /**
     * Handler that allows processing the intents off the Main UI thread. Off Thread Intent processing
     * is preferred as it prevents the application from stalling.
     */
    private final class ServiceHandler extends Handler {

        private ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ID_PROCESS) {
                // Keys are reapplied before the certificate table is emptied.
                clearCertificates();
                clearAllEntries();
            }
            // stopSelf(startId) stops the service only if no start arrived after this startId. A
            // start folded into a pending message posts its own message, which only stops.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.startForegroundNotification(this);
        HandlerThread thread = new HandlerThread("SecureEmailStorageChangedService");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        looper.quit();
    }

    /**
     * Called when the service has been started by a call being made to startForegroundService.
     * The processing that is to occur is prepared on a thread other than the Main UI Thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(this);
        // Rate limit the intent processing
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        if (!handler.hasMessages(MESSAGE_ID_PROCESS)) {
            msg.what = MESSAGE_ID_PROCESS;
        }
        handler.sendMessageDelayed(msg, RATE_LIMIT_IN_MS);

        // If the process dies before stopSelf, the system restarts the service and redelivers the
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
