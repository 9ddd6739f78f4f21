package com.garrobex.security.trustmgr.internal;

/**
 * Checked exception for internal use.
 *
 */
public class InternalException2 extends Exception {
  /**
   * This exception is checked, so callers must catch or declare it.
   */
  public InternalException2(String msg) {
    super(msg);
  }
  public InternalException2(String msg, Throwable t) {
    super(msg, t);
  }
}
