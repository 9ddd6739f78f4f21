/*
 * Deletes the user-created rules of an account when that account is removed. getActionCode accepts
 * only intents whose data uri matches account/# on the account provider, whose action is the
 * provider-changed action and whose operation query parameter is "delete"; these get code 0 and
 * all others get -1. handleAction checks runtime permissions and then deletes rule rows by the
 * account id taken from the uri's last segment.
 */
package com.garrobex.analytics.processor;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import app.common.NotificationHelper;
import app.common.UnifiedEmailConfig;
import app.common.Logger2;

import app.analytics.AbstractIntentService;

import com.garrobex.concierge.ConciergeManager;

import analytics.provider.UserCreatedRuleTable;

public class AccountProcessor extends AbstractIntentService {
    private static final String logTag = UnifiedEmailConfig.getAppName();

    private UriMatcher uriMatcher;

    public AccountProcessor() {
        super(AccountProcessor.class);
    }

    private boolean isProviderChangedAction(String action) {
        return action != null && action.equals("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED");
    }

    private boolean isDeleteOperation(Uri uri) {
        String operation = uri.getQueryParameter("operation");
        return operation != null && operation.equals("delete");
    }

    /**
     * The matcher is built lazily on first use; a null uri yields -1 without creating it. Only
     * "account/#" is registered, so 0 is the only match code.
     */
    private int matchAccountUri(Uri uri) {
        int matched = -1;
        if (uri != null) {
            if (uriMatcher == null) {
                uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                uriMatcher.addURI("com.garrobex.account.provider", "account/#", 0);
            }
            matched = uriMatcher.match(uri);
        }
        return matched;
    }

    @Override
    public int getActionCode(Intent intent) {
        Uri uri = intent.getData();
        int matched = matchAccountUri(uri);

        // All three tests must pass; for example, an account/7 uri with operation=delete and the
        // provider-changed action returns 0.
        if (matched != -1 && isProviderChangedAction(intent.getAction()) && isDeleteOperation(uri)) {
            return matched;
        }

        // Not an account deletion, so not of interest
        Logger2.verbose(logTag, "AP.onHandleIntent - this was not my intent: ", intent);
        return -1;
    }

    /* When an account removed, the rules associated w/ it should be removed as well */
    @Override
    public void handleAction(Intent intent, int action) {
        //Wrap in svc to get foreground status
        Context context = getApplicationContext();
        // The intent is pointed at this service before it is wrapped in the PendingIntent passed
        // to the permission check; nothing is deleted unless every permission is granted.
        intent.setClass(context, getClass());
        PendingIntent pi = NotificationHelper.getForegroundPendingIntent(context, 0, intent, 0);
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).getAllGranted()) {
            Logger2.warn(logTag, "%s: Missing runtime permission handling %s",
                    this.getClass().getName(), intent.getAction());
            return;
        }

        // The "#" pattern only admits numeric segments, so intents accepted by getActionCode give
        // a parseable id here.
        long accountId = Long.parseLong(intent.getData().getLastPathSegment());
        int removed = removeAccountRules(accountId);
        Logger2.info(logTag, "AP::onHandleIntent - removed %d rules for accountId: %s", removed, accountId + "");
    }

    protected int removeAccountRules(long accountId) {
        Logger2.info(logTag, "AP::removeAccountRules - accountId: " + accountId);
        ContentResolver cr = getContentResolver();
        // The account id is bound as a selection argument; the return value is the number of rule
        // rows deleted.
        return cr.delete(UserCreatedRuleTable.contentUri, "account_id=?", new String[]{accountId + ""});
    }
}
