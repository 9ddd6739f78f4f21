package com.garrobex.dav.service;

/**
 * Adds nothing; all behavior comes from app.common.KeepAliveService.
 */
public class KeepAliveService extends app.common.KeepAliveService {
}
