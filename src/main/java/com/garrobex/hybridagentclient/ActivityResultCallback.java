package com.garrobex.hybridagentclient;

import android.content.Intent;

/**
 * Receives the result of an activity started in another profile through HybridClientProxy.
 */
public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent dataIntent);
}
