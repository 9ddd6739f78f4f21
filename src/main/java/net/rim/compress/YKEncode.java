/*
 * Wraps a native encoder whose public methods each forward to one private native method, covering
 * settings, grammar control, encoding a byte range, flushing, finishing, side-data loading and
 * statistics. encode, flush and finish return byte arrays produced by the native side.
 * getCodecVersion is static and needs no instance, while the others act on this object. finalize
 * calls finish as well.
 */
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

   @Override
   protected void finalize() {
      // The array returned by finish is discarded here; callers who need it must call finish
      // themselves.
      this.finish();
   }

   public byte[] finish() {
      return this.h();
   }

   /**
    * Static, so the version can be read before any encoder exists.
    */
   public static int getCodecVersion() {
      return a();
   }

   public int setCodecVersion(int version) {
      return this.b(version);
   }

   public void setEncodeOption(int option, int value) {
      this.c(option, value);
   }

   public void resetGrammar() {
      this.d();
   }

   public void useStaticGrammar() {
      this.e();
   }

   public byte[] encode(byte[] data, int offset, int length) {
      return this.f(data, offset, length);
   }

   public byte[] flush() {
      return this.g();
   }

   public void loadContextMap(byte[] map, boolean direction) {
      this.i(map, direction);
   }

   public void loadSideData(byte[] data, int offset, int length) {
      this.j(data, offset, length);
   }

   public YKStatistics getStatistics() {
      return this.k();
   }

   // No native above answers these; they are the library's own entry points, as YKOutputStream calls them.
   public native boolean getGrammarInterrupt();

   public native boolean getPassthroughMode();

   public native void setPassthroughMode(boolean mode);
}
