/*
 * Builds the intents and the initial result extras used for interception broadcasts, and checks
 * whether any receiver would match. hasInterceptReceiver resolves an intent that has the same
 * action, data and type that buildInterceptIntent sets, but without extras or a package.
 * actionForFlags picks which of three actions to use from two flag bits.
 */
package app.intercept;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class InterceptorIntents {
    /**
     * Skips null arguments, so receivers find the key absent rather than mapped to null.
     */
    public static Bundle buildResultBundle(ContentValues messageValues, ContentValues messageExtras) {
        Bundle bundle = new Bundle();
        if (messageValues != null) {
            bundle.putParcelable("com.garrobex.message.extras.MESSAGE_VALUES", messageValues);
        }
        if (messageExtras != null) {
            bundle.putParcelable("com.garrobex.message.extras.MESSAGE_EXTRAS", messageExtras);
        }
        return bundle;
    }

    /**
     * The account URI becomes the intent data, which InterceptorReceiver.getMessageUri returns.
     * The attachment key string must match the one getAttachmentUris reads.
     */
    public static Intent buildInterceptIntent(String action, long accountId, Uri accountUri, String mimeType, Uri messageBodyUri,
                                              Uri[] attachmentUris) {
        Intent intent = new Intent(action);
        intent.setDataAndType(accountUri, mimeType);
        intent.putExtra("com.garrobex.message.extras.EXTRA_ACCOUNT_ID", accountId);
        intent.putExtra("com.garrobex.message.extras.MESSAGE_BODY_URI", messageBodyUri);
        intent.putExtra("com.garrobex.message.extras.EXTRAS_ATTACHEMNT_URIS", attachmentUris);
        return intent;
    }

    private static boolean canResolve(Context context, Intent intent) {
        // True when at least one broadcast receiver matches the intent.
        return context.getPackageManager().queryBroadcastReceivers(intent, 64).size() > 0;
    }

    public static boolean hasInterceptReceiver(Context context, String action, Uri accountUri, String mimeType) {
        Intent intent = new Intent(action);
        intent.setDataAndType(accountUri, mimeType);
        return canResolve(context, intent);
    }

    /**
     * Bit 2 is tested first, so flags with both bits set give the incoming action. Any value with
     * neither bit, including 0, gives the third action.
     */
    public static String actionForFlags(long flags){
        long flagToCheck = 2L;

        if ((flagToCheck & flags) != 0) {
            return "com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE";
        } else if ((flags & 0x40000000000L) != 0) {
            return "com.garrobex.message.intent.action.INTERCEPT_OUTGOING_MESSAGE";
        } else {
            return "com.garrobex.message.intent.action.ACTION_INTERCEPT_ATL_STATE_MESSAGE";
        }
    }
}
