/*
 * Two hard-coded integer string ids, for title and message.
 */
package app.resources;

public final class StringIds {
  public static final int stringTitle = 0x7f0d00d8;

  public static final int stringMessage = 0x7f0d00d9;
}
