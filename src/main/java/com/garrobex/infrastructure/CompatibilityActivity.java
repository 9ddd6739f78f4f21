/*
 * Activity that finishes itself in onCreate, so launching it shows nothing and does nothing.
 */
package com.garrobex.infrastructure;

import android.app.Activity;
import android.os.Bundle;

public class CompatibilityActivity extends Activity {
    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        finish();
    }
}
