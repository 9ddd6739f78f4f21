/*
 * Subclasses the common KeepAliveService with an empty body, so all its behavior is inherited
 * unchanged.
 */
package com.garrobex.email.service;

public class KeepAliveService extends app.common.KeepAliveService {
}
