/*
 * Subclasses AuthenticatorService with an empty body, so all its behavior is inherited unchanged.
 */
package com.garrobex.email.service;

import com.garrobex.email.account.service.AuthenticatorService;

public class EasAuthenticatorServiceAlternate extends AuthenticatorService {
}
