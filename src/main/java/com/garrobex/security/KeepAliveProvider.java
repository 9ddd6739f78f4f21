package com.garrobex.security;

/**
 * Boilerplate provider
 */
public class KeepAliveProvider extends app.common.KeepAliveProvider {
}
