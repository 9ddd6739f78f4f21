/*
 * Hands out one shared JSON result codec, created on first access through a nested holder class.
 */
package com.garrobex.security.trustmgr.internal;

public class CodecProvider {
  public static ResultCodec getCodec() {
    return CodecHolder.INSTANCE;
  }

  private static class CodecHolder {
    static final ResultCodec INSTANCE = new ValidationResultJsonCodec();
  }
}
