package com.garrobex.pim.providers;

import android.content.Context;
import android.os.Handler;

class ContentObserverFactory {
  /**
   * createForType handles only TEXT_MESSAGES; CALL_LOG falls to the IllegalArgumentException.
   */
  static enum ObserverType { CALL_LOG, TEXT_MESSAGES };

  /**
   * Creates a CallLogContentObserver and registers.
   * @return the content observer object
   */
  static com.garrobex.pim.providers.PimContentObserverBase create(Handler handler, Context context, int resourceForName) {
    // This path always builds a CallLogContentObserver, whatever the caller wants.
    com.garrobex.pim.providers.PimContentObserverBase observer = new CallLogContentObserver(handler, context, resourceForName);

    // The observer is returned even if registration failed; it then ignores changes until an
    // account id is set.
    observer.ensureRegistered();
    return observer;
  }

  /**
   * Creates and registers {@link com.garrobex.pim.providers.PimContentObserverBase} based on type (see {@link ObserverType})
   *
   * @param observerType the type of content observer to create
   */
  static com.garrobex.pim.providers.PimContentObserverBase createForType(ObserverType observerType, Handler handler, Context context) {

    switch (observerType) {
      case TEXT_MESSAGES:
        PimContentObserverBase observer = new TextMessageProvider(handler, context);
        // Registration also queues the first sync through dispatchChange.
        observer.ensureRegistered();
        return observer;
      default:
        throw new IllegalArgumentException("PIMContentObserver type");
    }
  }
}
