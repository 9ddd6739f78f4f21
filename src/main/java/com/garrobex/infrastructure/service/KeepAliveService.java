package com.garrobex.infrastructure.service;

/**
 * Adds nothing of its own; all behaviour is inherited from app.common.KeepAliveService.
 */
public class KeepAliveService extends app.common.KeepAliveService {}
