package com.garrobex.infrastructure.service;

import common.BaseKeepAliveService;

/**
 * Adds nothing of its own; all behaviour is inherited from BaseKeepAliveService.
 */
public class KeepAliveService extends BaseKeepAliveService {}
