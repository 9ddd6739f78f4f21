package com.garrobex.security;

/**
 * Concrete subclass of the shared keep-alive service.
 */
public class KeepAliveService extends app.common.KeepAliveService {
}
