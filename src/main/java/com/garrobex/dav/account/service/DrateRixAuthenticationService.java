package com.garrobex.dav.account.service;

import dav.auth.DavAuthService;

/**
 * Main service for DrateRix accounts authentication.
 */
public class DrateRixAuthenticationService extends DavAuthService {

}
