/*
 * Adds nothing to app.common.KeepAliveProvider; all behaviour is inherited.
 */
package com.garrobex.infrastructure.provider;

public class KeepAliveProvider extends app.common.KeepAliveProvider {
}
