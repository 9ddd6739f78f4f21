/*
 * Abstract holder pairing an output byte array with the count of valid bytes in it.
 */
package codec;

abstract class Base64Buffer {
  public byte[] bytes;
  public int length;


}
