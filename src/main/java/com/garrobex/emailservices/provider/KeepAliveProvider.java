package com.garrobex.emailservices.provider;

import common.KeepAliveProviderBase;

/**
 * Adds nothing to KeepAliveProviderBase; all behaviour comes from the base class.
 */
public class KeepAliveProvider extends KeepAliveProviderBase
{
}
