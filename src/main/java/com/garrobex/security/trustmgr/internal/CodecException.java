/*
 * Signals a failure while encoding or decoding a validation result, optionally keeping the
 * underlying cause.
 */
package com.garrobex.security.trustmgr.internal;

public class CodecException extends InternalException {

    public CodecException(String msg) {
        super(msg);
    }

    public CodecException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
