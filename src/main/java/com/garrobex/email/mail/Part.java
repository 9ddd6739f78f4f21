package com.garrobex.email.mail;

/**
 * One part of a message: its headers and its body.
 */
public interface Part {
    Body getBody();

    /** All values of the header, or null when the part has none. */
    String[] getHeader(String name);

    String getContentDisposition();

    String getContentId();

    /** The content type without its parameters, in lower case. */
    String getMimeType();

    void setBody(Body body);

    void setHeader(String name, String value);

    int getSize();
}
