package app.galsarel.provider;

/**
 * Packs bit fields in a long.
 *
 */
public final class PackedBits
{
  /**
   * Layout: bits 0-3 nibble, 4-19 slot, 20-27 field, 28-31 flags. flag must be 0 or 1 because it
   * is ORed in unmasked.
   */
  public static long setFlag28( long pack, long flag )
  {
    pack &= 0xffffffffEFFFFFFFL;
    pack |= flag << 28L;

    return pack;
  }

  /**
   * Updates the 8 bit field starting at bit 20L
   * 
   * @param  pack     - long pack variable 
   * @param  value    - field value that can be represented as a byte: 0 - 255 thats 8 bits so the size parameter is 0x ff00000L
   * @return updated packed bit
   */
  public static long setField20( long pack, long value )
  {
    // Clears bits 20-27 and then ORs the value in; e.g. value 0x5A on 0 gives 0x05A00000. Values
    // above 255 carry into bit 28 and up.
    pack &= 0xfffffffff00fffffL;
    pack |= value << 20L;

    return pack;
  }

  /**
   * Updates bit 29  
   * @param  pack     - long pack variable 
   * @param  flag     - flag - has to be 0 or 1
   * @return updated packed bit
   */
  public static long setFlag29( long pack, long flag )
  {
    pack &= 0xffffffffDFFFFFFFL;
    pack |= flag << 29L;

    return pack;
  }

  public static long setFlag30( long pack, long flag )
  {
    pack &= 0xffffffffBfffffffL;
    pack |= flag << 30L;

    return pack;
  }

  public static long setFlag31( long pack, long flag )
  {
    pack &= 0x000000007fffffffL;
    pack |= flag << 31L;

    return pack;
  }

  /**
   * Updates the 4 bits starting at bit zero
   * @param  pack     - long pack variable 
   * @param  value    - 0 - 15 (4 bits)
   * @return updated packed value with the revised 4 bits starting at bit zero.
   */
  public static long setNibble0( long pack, long value )
  {
    pack &= 0xfffffffffffffff0L;
    pack |= value << 0L;

    return pack;
  }

  // Updates the 16 bit field starting at bit 4
  public static long setSlot16( long pack, long value )
  {
    // Clears bits 4-19 and then ORs the value in; e.g. value 0x1234 on 0 gives 0x12340.
    pack &= 0xfffffffffff0000fL;
    pack |= value << 4L;

    return pack;
  }
}
