/*
 * Subclasses EmailMessagingService with an empty body, so all its behavior is inherited unchanged.
 */
package com.garrobex.email.service;

public class EmailMessagingServiceInternal extends EmailMessagingService {

}
