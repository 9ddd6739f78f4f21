/*
 * Callbacks the parser fires as it decodes each start tag, end tag, text string, opaque block and
 * document end.
 */
package com.garrobex.wbxml;

public abstract interface ParserListener {
  public abstract void onParsedText(String text);

  public abstract void onParsedTagEnd();

  public abstract void onParsedTagStart(int tag, boolean empty);

  public abstract void onOpaque(byte[] data);

  public abstract void onEnd();
}
