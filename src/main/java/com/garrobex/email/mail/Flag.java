package com.garrobex.email.mail;

/**
 * The IMAP system flags a message can carry.
 */
public enum Flag {
    DELETED, SEEN, FLAGGED, ANSWERED
}
