package com.garrobex.dav.account.service;

import dav.auth.DavAuthService;

/**
 * Main authentication service for CalDAV accounts.
 */
public class CalDAVAuthenticationService extends DavAuthService {

}
