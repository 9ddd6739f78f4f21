/*
 * Gives the base permission request activity a separate configuration: its own layout, permission
 * list, request codes, learn-more items, log tag and response broadcast action. The values come
 * from the INDEPENDENT_ constants in ConciergeContract or from fixed strings. The base class reads
 * them through these overridden getters, and usesSharedFlow returning false keeps this variant out
 * of the shared flow.
 */
package com.garrobex.concierge.service;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.runtimepermissions.LearnMoreActivity;

/**
 * Permission request activity that runs outside of the shared Concierge flow.
 */
public class BbciPermissionRequestActivityIndependent extends BbciPermissionRequestActivity
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.concierge_bbci_permission_activity_ccl;
    }

    @Override
    protected String[] getPermissions()
    {
        return ConciergeContract.INDEPENDENT_PERMISSIONS;
    }

    @Override
    protected int[] getPermissionCodes()
    {
        return ConciergeContract.INDEPENDENT_PERMISSION_CODES;
    }

    @Override
    protected LearnMoreActivity.LearnMoreItem[] getLearnMoreItems()
    {
        return ConciergeContract.INDEPENDENT_LEARN_MORE_ITEMS;
    }

    @Override
    protected String getTag()
    {
        return "BbciPermisReqActCCL";
    }

    @Override
    protected String getResponseAction()
    {
        return "com.garrobex.concierge.ON_PERMISSION_RESPONSE_CCL";
    }

    @Override
    protected boolean usesSharedFlow()
    {
        // This activity never takes part in the shared flow
        return false;
    }
}
