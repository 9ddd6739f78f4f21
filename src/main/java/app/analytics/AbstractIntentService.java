/*
 * Template for intent services: each intent is first mapped by the subclass to an integer action
 * code, and handleAction runs only when that code is not -1.
 */
package app.analytics;

import android.content.Intent;

import com.garrobex.pimbase.service.PimIntentServiceBase;

public abstract class AbstractIntentService extends PimIntentServiceBase {

    public AbstractIntentService(final Class subClass) {
        super(subClass);
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent) {
        int actionCode = getActionCode(intent);
        if(actionCode != -1)
            handleAction(intent, actionCode);
    }

    abstract protected int getActionCode(final Intent intent);

    abstract protected void handleAction(final Intent intent, final int actionCode);
}
