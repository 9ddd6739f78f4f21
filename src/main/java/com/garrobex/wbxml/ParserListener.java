package com.garrobex.wbxml;

/**
 * Receives parse events as they happen; tag is the page bits combined with the 6-bit tag id.
 */
public abstract interface ParserListener {
  public abstract void onText2(String text);

  public abstract void onTagEnd2();

  public abstract void onTagStart2(int tag, boolean empty);

  public abstract void onOpaque(byte[] data);

  public abstract void onEnd();
}
