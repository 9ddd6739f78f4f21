/*
 * Callbacks a picker fragment uses to build a result intent and close.
 */
package com.garrobex.common.reminderpicker;

import android.content.Intent;

interface ReminderResultHandler {
    void close();

    Intent createResultIntent();
}
