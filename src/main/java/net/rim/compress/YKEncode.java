package net.rim.compress;

public final class YKEncode {
   private boolean inputFinished = false;
   private boolean outputFinished = false;
   private long encoderContext = 0L;

   private static native int a();

   private native int b(int param);

   private native void c(int param, int value);

   private native void d();

   private native void e();

   private native byte[] f(byte[] data, int offset, int length);

   private native byte[] g();

   private native byte[] h();

   private native void i(byte[] data, boolean flag);

   private native void j(byte[] data, int offset, int length);

   private native YKStatistics k();

   /**
    * finish runs again from finalize, and the returned bytes are discarded there.
    */
   @Override
   protected void finalize() {
      this.finish();
   }

   /**
    * May be called by the caller and again from finalize.
    */
   public byte[] finish() {
      return this.h();
   }
}
