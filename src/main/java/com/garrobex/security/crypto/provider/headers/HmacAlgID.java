/*
 * Collects named integer values for HMAC handling in a single interface with no methods or state,
 * used either by implementing the interface or by qualified name.
 */
package com.garrobex.security.crypto.provider.headers;

public interface HmacAlgID {
    /**
     * Interface fields are implicitly public static final constants, so callers inline these
     * values at compile time and must be recompiled if one changes.
     */
    int hmacMinKeyBytes = 8;
    int hmacBlockBytes = 64;

    int hmacMd5Oid = 260;
    int hmacMd5DigestBytes = 16;
    int hmacMd5KeyBytes = 16;

    int hmacSha1Oid = 516;
    int hmacSha1DigestBytes = 16;
    int hmacSha1KeyBytes = 16;

    int hmacSha224Oid = 521;
    int hmacSha224KeyBytes = 24;
    int hmacSha224DigestBytes = 16;

    int hmacSha256Oid = 522;
    int hmacSha256KeyBytes = 32;
    int hmacSha256DigestBytes = 16;

    int hmacTagLenA = 3;
    int hmacTagLenB = 16;

    int hmacWordBytes = 4;

    int hmacSha1BlockBytes = 20;
    int hmacRoundsA = 5;

    int hmacSha224BlockBytes = 28;
    int hmacRoundsB = 6;

    int hmacSha384KeyBytes = 32;
    int hmacRoundsC = 7;

    int hmacSha512KeyBytes = 48;
}
