/*
 * Accumulates text in a growable char array, with length counting the used leading chars. Appends
 * grow the array on demand, and equals, hashCode and toString read only that used prefix, so spare
 * capacity never affects them. A null value, or appendInitial, appends initialText when it is set
 * and nothing otherwise; clone gives the copy its own array.
 */
package app.text;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TextBuffer implements Cloneable
{
  public TextBuffer()
  {
    this(32);
  }

  public TextBuffer(
      final int initialLength
  )
  {
    // Zero or negative sizes fall back to 32, so the array is never empty, e.g. new TextBuffer(0)
    // holds 32 chars.
    this.buffer = new char[initialLength <= 0 ? 32 : initialLength];
  }

  public TextBuffer appendObject(
      @Nullable final Object object
  )
  {
    return object == null
      ? this.appendInitial()
      : this.append(object.toString())
      ;
  }

  public TextBuffer append(
      @Nullable final String str
  )
  {
    if (str == null)
    {
      return this.appendInitial();
    }

    final int strLength = str.length();

    if (strLength > 0)
    {
      final int end = this.capacityLength();

      // Example: with 30 chars used in a 32-char array, appending 5 asks for 35, which exceeds 32,
      // so the array grows to 70.
      this.ensureCapacity(end + strLength);

      str.getChars(0, strLength, this.buffer, end);

      this.length += strLength;
    }

    return this;
  }

  /** Добавить 'initialText', если не null */
  @NonNull
  public TextBuffer appendInitial()
  {
    @Nullable final String s = this.initialText;

    if (s == null)
    {
      return this;
    }

    return this.append(s);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    final TextBuffer that = (TextBuffer)super.clone();

    // super.clone copies the array reference, so without a fresh array both buffers would write
    // into the same chars.
    that.buffer = new char[this.buffer.length];

    System.arraycopy(this.buffer, 0, that.buffer, 0, this.buffer.length);

    return that;
  }

  /**
   * Ensure that the buffer contain at least specified characters number.
   *
   * @param newLength new capacity length
   *
   * @return this TextBuffer
   */
  @NonNull
  public TextBuffer ensureCapacity(
      final int newLength
  )
  {
    if (newLength > this.buffer.length)
    {
      @NonNull final char[] tmp = new char[newLength * 2];

      // Only the used chars are copied; the rest of the new array stays zero.
      System.arraycopy(this.buffer, 0, tmp, 0, this.length);

      this.buffer = tmp;
    }

    return this;
  }

  @Override
  public boolean equals(
      @Nullable final Object obj
  )
  {
    if (obj instanceof TextBuffer)
    {
      @NonNull final TextBuffer that = (TextBuffer)obj;

      return this.contentEquals(that);
    }

    return false;
  }

  public boolean contentEquals(
      @NonNull final TextBuffer that
  )
  {
    if (this == that)
    {
      return true;
    }
    final int this_length = this.length;

    if (this_length != that.length)
    {
      return false;
    }

    final char[] this_buffer = this.buffer;
    final char[] that_buffer = that.buffer;

    for (int i = this_length - 1; i >= 0; i -= 1)
    {
      if (this_buffer[i] != that_buffer[i])
      {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    final char[] chars = this.buffer;
    int hc = 0;

    for (int i = this.length - 1; i >= 0; i--)
    {
      hc = hc * 31 + chars[i];
    }

    return hc;
  }

  public int capacityLength()
  {
    return this.length;
  }

  @Override
  public String toString()
  {
    return new String(this.buffer, 0, this.length);
  }

  /** Строка, добавляемая при append(null) и appendInitial */
  private String initialText;

  /** Буфер */
  protected char[] buffer;

  /** Сколько символов в буфере занято */
  protected int length;
}
