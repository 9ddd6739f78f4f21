/*
 * Sends one ordered broadcast that lets interceptor receivers inspect and rewrite a message, then
 * blocks until its own final receiver reports back. The constructor captures the message and
 * account data. execute builds the intent and the initial result bundle through
 * InterceptorIntents, sends the broadcast to a single package under a permission, and waits on the
 * shared InterceptorResult monitor. The inner receiver runs last in the ordered chain. It copies
 * any rewritten values flagged as dirty into that result, sets the code and the ready flag, and
 * notifies the waiting thread.
 */
package app.intercept;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.common.Logger2;

public class InterceptorExecutor {
    private long accountId;
    /**
     * Left null, so the final receiver's onIntercept is delivered on the context's main thread.
     */
    private Handler handler = null;
    /**
     * Nothing in the shown code sets this to true, so execute always waits for the result.
     */
    private boolean waitForResult = false;
    private Context context = null;
    /**
     * Shared between execute and the receiver; its monitor guards resultReady and carries the
     * notify. It is created once and never reset, so resultReady stays true after the first
     * delivery.
     */
    private final InterceptorResult result = new InterceptorResult();
    private InterceptorResultReceiver receiver = null;
    private String action = null;
    private ContentValues messageValues = null;
    private ContentValues messageExtras = null;
    private Uri accountUri = null;
    private Uri messageBodyUri = null;
    private Uri[] attachmentUris = null;
    private String mimeType = null;

    public InterceptorExecutor(Context context, long accountId, Uri accountUri, String mimeType,
                               ContentValues messageValues, ContentValues messageExtras,
                               String action, Uri messageBodyUri, Uri[] attachmentUris) {
        this.context = context;
        this.accountId = accountId;
        // Each executor gets its own receiver instance, which is passed as the final receiver of
        // the ordered broadcast.
        this.receiver = new InterceptorResultReceiver();
        this.messageValues = messageValues;
        this.messageExtras = messageExtras;
        this.accountUri = accountUri;
        this.action = action;
        this.messageBodyUri = messageBodyUri;
        this.attachmentUris = attachmentUris;
        this.mimeType = mimeType;
    }

    private Bundle buildExtras() {
        return InterceptorIntents.buildResultBundle(messageValues, messageExtras);
    }

    private Intent buildIntent() {
        return InterceptorIntents.buildInterceptIntent(this.action, this.accountId, this.accountUri, this.mimeType, this.messageBodyUri,
                this.attachmentUris);
    }

    /**
     * Waits only if no result has been stored yet, and for at most 300000 ms (five minutes). The
     * check and the wait hold one lock, so a result stored between sendOrdered and this call is
     * not missed. On timeout execute returns with resultReady false and resultCode still -1.
     */
    private void waitForReceiverResult() throws InterruptedException {
        synchronized (result) {
            if (!result.isResultReady()) {
                Logger2.debug("InterceptorExecutor", "waitForReceiverResult->waiting....");
                result.wait(300000L);
                Logger2.debug("InterceptorExecutor", "waitForReceiverResult->wait DONE");
            }
        }
    }

    /**
     * Outcome of one execute call: resultCode stays -1 until the final receiver stores a code, and
     * the two ContentValues stay null unless a receiver rewrote them.
     */
    public class InterceptorResult {
        private boolean resultReady = false;
        private int resultCode = -1;
        private ContentValues messageValues = null;
        private ContentValues messageExtras = null;

        InterceptorResult() {
        }

        public ContentValues getMessageExtras() {
            return this.messageExtras;
        }

        public ContentValues getMessageValues() {
            return this.messageValues;
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public boolean isResultReady() {
            return this.resultReady;
        }

        void setMessageExtras(ContentValues messageExtras) {
            this.messageExtras = messageExtras;
        }

        void setResultReady(boolean resultReady) {
            this.resultReady = resultReady;
        }

        void setMessageValues(ContentValues messageValues) {
            this.messageValues = messageValues;
        }

        void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }
    }

    class InterceptorResultReceiver extends InterceptorReceiver {
        /**
         * Reads the code left by the last receiver in the chain, which the broadcast starts at -1.
         * It overrides that code with 1000 when either message key is listed as dirty, even if the
         * stored value is null. Example: a receiver that called saveMessageValues leaves the key
         * dirty, so its values are copied and the code becomes 1000. The caller must hold the
         * result monitor because notify requires it.
         */
        private void storeResultExtras(Context context, Intent intent) {
            int result = getResultCode();
            if (getResultDirtyObjects().contains("com.garrobex.message.extras.MESSAGE_VALUES")) {
                ContentValues messageValues = getResultParcelable("com.garrobex.message.extras.MESSAGE_VALUES");
                if (messageValues != null) {
                    Logger2.debug("InterceptorExecutor", "DIRTY OBJ: %s", getResultDirtyObjects());
                    InterceptorExecutor.this.result.setMessageValues(messageValues);
                    result = 1000;
                } else {
                    result = 1000;
                }
            }
            if (getResultDirtyObjects().contains("com.garrobex.message.extras.MESSAGE_EXTRAS")) {
                ContentValues messageExtras = getResultParcelable("com.garrobex.message.extras.MESSAGE_EXTRAS");
                if (messageExtras != null) {
                    Logger2.debug("InterceptorExecutor", "DIRTY OBJ: %s", getResultDirtyObjects());
                    InterceptorExecutor.this.result.setMessageExtras(messageExtras);
                }
                result = 1000;
            }
            InterceptorExecutor.this.result.setResultCode(result);
            // Ready is set before notify so that the woken waiter, and any later
            // waitForReceiverResult, sees the result as complete.
            InterceptorExecutor.this.result.setResultReady(true);
            InterceptorExecutor.this.result.notify();
        }

        @Override
        public void onIntercept(Context context, Intent intent) {
            Logger2.info("InterceptorExecutor", "InterceptorResultReceiver::onReceive");
            synchronized(InterceptorExecutor.this.result){
                storeResultExtras(context, intent);
            }
        }
    }

    /**
     * Blocks the calling thread. The final receiver is delivered on the main thread, so the wait
     * ends early only when execute runs on another thread. Returns the shared result object
     * whether or not the result arrived.
     */
    public InterceptorResult execute(){
        Logger2.debug("InterceptorExecutor", "execute->start");
        Intent intent = buildIntent();
        Bundle extras = buildExtras();
        sendOrdered(intent, extras, "com.garrobex.pim.permission.INTERNAL");
        if(!waitForResult){
            try{
                waitForReceiverResult();
            } catch ( InterruptedException e){
                Logger2.error("InterceptorExecutor", e, "execute: InterruptedException - ");
                // Restores the interrupt flag so callers can still see the interruption; the
                // result is returned as it stands.
                Thread.currentThread().interrupt();
            }
        }
        Logger2.debug("InterceptorExecutor", "execute->end");
        return result;
    }

    void sendOrdered(Intent intent, Bundle bundle, String s) {
        // include stopped packages
        intent.addFlags(32);
        // Limits delivery to one package, so only its receivers join the chain; the string
        // argument is the permission those receivers must hold.
        intent.setPackage("com.garrobex.infrastructure");
        // Starts with code -1 and null data; the bundle becomes the initial result extras that
        // receivers read and rewrite.
        context.sendOrderedBroadcast(intent, s, receiver, handler,
                -1, null, bundle);
    }
}
