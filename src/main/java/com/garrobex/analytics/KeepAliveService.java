package com.garrobex.analytics;

/**
 * Declares the app.common service under this package without adding behaviour.
 */
public class KeepAliveService extends app.common.KeepAliveService {
}
