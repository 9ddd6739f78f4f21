/*
 * Holds one int flag constant with only bit 26 set.
 */
package app.ipc;

public final class BinderFlags {
  public static final int FLAG_BIT_26 = 0x04000000;
}
