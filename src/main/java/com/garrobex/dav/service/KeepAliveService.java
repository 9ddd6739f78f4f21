package com.garrobex.dav.service;

/**
 * Adds nothing; all behavior comes from common.KeepAliveService.
 */
public class KeepAliveService extends common.KeepAliveService {
}
