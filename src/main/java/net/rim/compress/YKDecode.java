/*
 * Wraps a native decoder: decode, flush and getStatistics each forward their arguments to a
 * private native method and return its result unchanged. finalize calls flush, so that native step
 * also runs when the object is garbage-collected.
 */
package net.rim.compress;

public final class YKDecode {
   private long m_lCache;
   private long m_lCacheSize = 0L;
   private long m_lContext = 0L;

   private native int a(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

   private native void b();

   public native YKStatistics c();

   public long getCacheSize() {
      return this.m_lCacheSize;
   }

   public int decode(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
      return this.a(input, inputOffset, inputLength, output, outputOffset);
   }

   public YKStatistics getStatistics() {
      return this.c();
   }

   public void flush() {
      this.b();
   }

   @Override
   protected void finalize() {
      this.flush();
   }
}
