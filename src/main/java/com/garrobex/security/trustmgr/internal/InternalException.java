/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package com.garrobex.security.trustmgr.internal;

/**
 * Checked exception for internal use.
 *
 */
public class InternalException extends Exception {
  public InternalException(String msg) {
    super(msg);
  }
  public InternalException(String msg, Throwable t) {
    super(msg, t);
  }
}
