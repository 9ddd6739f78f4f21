/*
 * Thrown by the serializer's finish when tags opened with content still lack their end token.
 */
package com.garrobex.wbxml;

public class UnclosedTagsException extends IllegalArgumentException {
  private static final long serialVersionUID = -8642798783801497154L;

  public UnclosedTagsException() {
    super("Done received on serializer with unclosed tags");
  }
}
