/*
 * Shows the keychain unlock layout and starts the system credential-unlock activity. When that
 * activity returns, it passes the session id from the launching intent to
 * TpKeyChainStore.unlockApi and then finishes. It does this for every result, because requestCode
 * and resultCode are not checked.
 */
package com.garrobex.security.secureemail.processors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class TpKeyChainActivity extends Activity {
    private static final int REQUEST_CODE = 745745;
    private static final String TAG = "TpKeyChainActivity";
    private Long mSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_keychain_unlock, null);
        setContentView(view);

        // If the caller set no session extra, the id is 0, and that 0 is still passed to unlockApi
        // later.
        mSessionId = getIntent().getLongExtra("API_LOCK_SESSION_KEY", 0);
        Intent grantIntent = new Intent("com.android.credentials.UNLOCK");
        startActivityForResult(grantIntent, REQUEST_CODE);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        TpKeyChainStore.unlockApi(mSessionId);
        finish();
    }
}
