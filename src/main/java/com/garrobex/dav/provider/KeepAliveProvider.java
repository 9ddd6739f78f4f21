package com.garrobex.dav.provider;


/**
 * Stub keep alive provider.
 */
public class KeepAliveProvider extends app.common.KeepAliveProvider {

}
