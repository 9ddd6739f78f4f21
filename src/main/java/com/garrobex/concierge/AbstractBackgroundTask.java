/*
 * AsyncTask base whose doInBackground throws AbstractMethodError, so subclasses must override it.
 */
package com.garrobex.concierge;

import android.os.AsyncTask;
import android.os.Bundle;

class AbstractBackgroundTask extends AsyncTask<Void, Void, Bundle> {
   @Override
   protected Bundle doInBackground(Void... params) {
      throw new AbstractMethodError();
   }
}
