package com.garrobex.emailservices.provider;


/**
 * Adds nothing to app.common.KeepAliveProvider; all behaviour comes from the base class.
 */
public class KeepAliveProvider extends app.common.KeepAliveProvider
{
}
