/*
 * Declares a logger service that inherits everything from PIMLoggerService, adding nothing.
 */
package com.garrobex.email.service;

import com.garrobex.common.utils.PIMLoggerService;

public class UnifiedSyncLoggerService extends PIMLoggerService {}
