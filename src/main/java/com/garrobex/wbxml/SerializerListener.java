/*
 * Callbacks the serializer fires as it writes text and start and end tags, and when a document is
 * finished.
 */
package com.garrobex.wbxml;

public abstract interface SerializerListener {
  public abstract void onText(String text);

  public abstract void onTagEnd();

  public abstract void onTagStart(int tag, boolean hasContent);

  public abstract void endDocument();
}
