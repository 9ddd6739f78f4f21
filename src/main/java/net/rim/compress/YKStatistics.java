/*
 * Holds a context value passed in at construction and exposes counters through public getters,
 * each backed by one private native method. The getter order does not follow the letters: for
 * example getOutputCount uses h and getInputCount uses i. release invokes native a, and finalize
 * calls release when the object is collected.
 */
package net.rim.compress;

public final class YKStatistics {
   private long m_lContext;

   public YKStatistics(long ctx) {
      this.m_lContext = ctx;
   }

   @Override
   protected void finalize() {
      this.release();
   }

   public void release() {
      this.a();
   }

   private native void a();

   private native int b();

   private native int c();

   private native int d();

   private native int e();

   private native int f();

   private native float g();

   private native int h();

   private native int i();

   private native int j();

   private native int k();

   private native int l();

   private native int m();

   public int getOutputCount() {
      return this.h();
   }

   public int getInputCount() {
      return this.i();
   }

   public int getStartSymbolLength() {
      return this.b();
   }

   public int getStartSymbolNullCount() {
      return this.c();
   }

   public int getSymbolCount() {
      return this.d();
   }

   public int getShortestSymbolLength() {
      return this.e();
   }

   public int getLongestSymbolLength() {
      return this.f();
   }

   /**
    * The only getter returning a float; the others return ints.
    */
   public float getMeanSymbolLength() {
      return this.g();
   }

   public int getPassthroughByteCount() {
      return this.j();
   }

   public int getYKEncodedByteCount() {
      return this.k();
   }
}
