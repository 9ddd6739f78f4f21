package com.garrobex.analytics;

/**
 * Declares the app.common provider under this package without adding behaviour.
 */
public class KeepAliveProvider extends app.common.KeepAliveProvider {

}
