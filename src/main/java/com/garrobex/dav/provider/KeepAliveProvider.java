package com.garrobex.dav.provider;

import app.common.BaseKeepAliveProvider;

/**
 * Stub keep alive provider.
 */
public class KeepAliveProvider extends BaseKeepAliveProvider {

}
