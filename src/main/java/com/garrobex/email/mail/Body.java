package com.garrobex.email.mail;

import java.io.InputStream;

/**
 * The content of a message part.
 */
public interface Body {
    InputStream getInputStream() throws MessagingException;
}
