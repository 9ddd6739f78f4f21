package net.rim.compress;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class used for encoding data using the YK algorithm.
 */
public class YKOutputStream extends OutputStream
    {

    /** Constructs a YKOutputStream with an OutputStream to write to.  To help
    * make side data encoding easier, this stream will be in interactive mode
    * during construction.
    * @param os The output stream to write to.  It will be closed
    * when the YKOutputStream is closed.
    * @exception IllegalArgumentException If os is null.
    */
    public YKOutputStream(OutputStream os)
        {
        super();

        // Rejected here because a null _outputStream is how every method detects a closed stream.
        if (os == null)
            throw new IllegalArgumentException();

        _outputStream = os;

        // Each stream owns its own encoder. close() releases it through uninit().
        _encoder = new YKEncode();

        }


    /** Sets an encoder option.
     * @param option Information about the option.
     * @exception java.io.IOException If an I/O error occurs during setting of
    * of the option, or if the stream is closed when the option is set.
     */
    public void setEncodeOption(YKEncodeOption option) throws IOException
        {
            if(_outputStream == null){
                throw new IOException("setEncodeOption error (closed)");
            }

        // Passed on as a raw option and value pair. A null option throws NullPointerException
        // here.
        _encoder.setEncodeOption(option.getOption(), option.getValue());
        }


    /** Gets the current encoder's codec version.  Note that this is a property
    * of the library, static in nature, and if multiple YKOutputStreams are
    * active, no one stream is asked for its codec version - even a closed
    * stream will return correct results.
    * @return Int representing the codec version of the current encoder.
    */
    public int getCodecVersion()
    {
	    // Static, so it works on a closed stream without touching _encoder.
	    return YKEncode.getCodecVersion();
    }


    /** Change the codec version to the one specified.  Be extremely careful
    * about using this, in general this should be done before encoding starts.
    * If the codec version is different from the codec version that the
    * input is encoded with, bogus output will be generated.
    * @param nVersion The new codec version to use.
    * @return True if the codec version was changed.
    */
    public boolean setCodecVersion(int nVersion) 
    {
    // The encoder reports success as a nonzero int.
    return (_encoder.setCodecVersion(nVersion) != 0);
    }


    /** Writes a byte to the stream.
    * <p>
    * This method may write and encode data to an intermediate stream,
    * and grammar interrupts may occur.
    * @param b An int having the format used to represent a byte in Java,
    * but containing the value to be encoded in its low-order
    * byte position.
    * @exception java.io.IOException If an I/O error occurs, or the stream is
    * closed when write is called.
     */
    @Override
    public synchronized void write(int b) throws IOException
        {

        if (_outputStream == null)
            throw new IOException("Write error (closed)");

        try
            {
            // The cast keeps only the low 8 bits. For example, 0x1FF is encoded as 0xFF.
            final byte[] b2 = { (byte)b };
            // The encoder may return null when it buffers input without emitting output. Nothing
            // is written then.
            final byte[] compressed = _encoder.encode(b2, 0, 1);
            if (compressed != null){
                _outputStream.write(compressed);
            }
            }
        catch (YKSideDataUnderflowException ykui)
            {
            // The unchecked side data underflow becomes an IOException with the original as its
            // cause, so callers deal with IOException only.
            throw (IOException)(new IOException().initCause(ykui));
            }

        }


    /** Writes a number of bytes from a buffer to the stream.
    * <p>
    * This method may write and encode data to an intermediate stream,
    * and grammar interrupts may occur.
    * @param buf The input buffer to encode and write to the stream.
    * @param off The start offset of the input buffer to start writing into
    * the stream.
    * @param len The number of bytes to write into the stream.
    * @exception NullPointerException If buf is null.
    * @exception IllegalArgumentException If either off or len are negative or
    * if  off + len is greater than the length of buf.
    * @exception java.io.IOException If an I/O error occurs, or the stream is
    * closed when write is called.
     */
    @Override
    public synchronized void write(byte[] buf, int off, int len)
        throws IOException
        {
        if (buf == null)
            throw new NullPointerException();

        // The arguments are validated before the closed check, so bad arguments throw even on a
        // closed stream.
        if ((off < 0) || (len < 0) || (off + len > buf.length))
            throw new IllegalArgumentException();

        if (_outputStream != null)
            {

            // A zero-length write is a no-op and never reaches the encoder.
            if (len != 0)
                {
                try
                    {

                    // Compress the data.
                    final byte[] compressed = _encoder.encode(buf, off, len);
                    if (compressed != null)
                        _outputStream.write(compressed);

                    }
                catch (YKSideDataUnderflowException ykui)
                    {
                    // Same wrapping as in write(int).
                    throw (IOException)(new IOException().initCause(ykui));
                    }

                }

            }
        else
            throw new IOException("Write error (closed)");
        }


    /** Indicates whether the current grammar is at maximum capacity and should
    * be reset.
    * <p>
    For this call to be valid, the stream must not be in use by another thread.
    * @return True if the grammar should be reset.
    * @exception java.io.IOException If the stream is closed when
    * isGrammarInterrupt() is called.
    */
    public boolean isGrammarInterrupt() throws IOException
        {

        // Not synchronized, unlike write. The caller must keep other threads from writing while
        // this is checked.
        if (_outputStream != null)
            return _encoder.getGrammarInterrupt();


        throw new IOException("isGrammarInterrupt error (closed)");
        }


    /** Clears the current grammar and resets it to start from a blank state.
    * <p>
    It is un-safe to call this method at any time other than in response to a
    grammar interrupt (i.e. isGrammarInterrupt() returning true).
    * @exception java.io.IOException If the stream is closed when
    * resetGrammar is called.
     */
    public synchronized void resetGrammar() throws IOException
        {
        // Follows the same closed-stream rule as the other operations. Use it only in response to
        // a grammar interrupt.
        if (_outputStream != null)
            _encoder.resetGrammar();
        else
            throw new IOException("resetGrammar error (closed)");
        }


    /** Switches the codec to static mode, such that the codec uses a static
    * grammar from this point onward, and never resets it.  Only usable in
    * version 2 (or later) of the YK codec.
    * <p>
    It is un-safe to call this method at any time other than in response to a
    grammar interrupt (i.e. isGrammarInterrupt() returning true).  If this
    method is called on the wrong type of codec version, nothing will happen.
    * @see net.rim.compress.YKOutputStream#getCodecVersion()
    * @exception java.io.IOException If the stream is closed when
    * useStaticGrammar() is called.
     */
    public synchronized void useStaticGrammar() throws IOException
        {
        // Has no effect on codec versions without static grammar support.
        if (_outputStream != null)
            _encoder.useStaticGrammar();
        else
            throw new IOException("useStaticGrammar error (closed)");
        }


    /** Gets the current passthrough mode of the stream.
    * @return True if the stream is currently in passthrough mode.
    * @exception java.io.IOException If an I/O error has occurred, or the
    * stream is closed.
     */
    public boolean getPassthroughMode() throws IOException
        {
        if (_outputStream == null)
            throw new IOException("getPassthroughMode error (closed)");

        return _encoder.getPassthroughMode();
        }


    /** Sets the passthrough mode of the stream and flushes if switching in or
    * out of passthrough mode.
    * @param bMode The new passthrough mode for the stream.
    * @exception java.io.IOException If an I/O error has occurred, or the
    * stream is closed.
     */
    public void setPassthroughMode(boolean bMode) throws IOException
        {
        if (_outputStream == null)
            throw new IOException("setPassthroughMode error (closed)");

        // Only a real change flushes. Setting the current mode again writes nothing. Pending data
        // is flushed before the switch, so it is emitted in the mode it was written under.
        if (_encoder.getPassthroughMode() != bMode)
            {
            final byte[] data = _encoder.flush();
            if (data != null)
                _outputStream.write(data);

            // Set mode
            _encoder.setPassthroughMode(bMode);
            }
        }


    /** Loads a previously-encoded context map so that future encodes can
    * exploit it.
    * @param map The previously-encoded context map.
    * @param direction Indicates the direction data was (should be) encoded
    * in.
    */
    public synchronized void loadContextMap(byte[] map, boolean direction)
        throws IOException
        {
        if (_outputStream == null)
            throw new IOException("loadContextMap error (closed)");

        try
            {
            // This never throws. It lets the compiler accept the catch of the checked
            // YKContextException below even if loadContextMap does not declare it.
            if (false)
                throw (YKContextException) null;
            _encoder.loadContextMap(map, direction);
            }
        catch (YKContextException yke)
            {
            // The context map problem reaches the caller as the cause of an IOException.
            throw (IOException)(new IOException().initCause(yke));
            }
    }


    /** Loads side data into the encoder.  After loading all of the side data,
    * the InputStream will be closed, but must be done in normal Java
    * style (using close()).  If the codec is not in interactive mode, it
    * will switch into it, but will switch back to non-interactive mode upon
    * receiving the first call to write().
    * <p>
    The first two bytes in the side data file tell how many symbols there are
    (but for historical reasons the bytes are reversed so they're in Intel
    byte order - example follows).  To get the int, first reverse the two
    bytes it appears in to get the hex value of the number of symbols, and then
    construct the number by reading it directly.  For example, if you
    see "4E 06", to get 0x064E you need to read it as "06 4E".
    @param inputStream The side data file to load, starting at the first byte not
    taken up by the symbol count bytes.
    @exception java.io.IOException If reading the side data fails or the
    encoder rejects it.
    @exception YKInteractiveNotAllowedException If a call to flush()
    was already made on the YKEncode.
     */
    public synchronized void loadSideData(InputStream inputStream)
        throws IOException
        {
        try
            {
            // This never throws. It lets the compiler accept the catch of the checked
            // YKInvalidSideDataException below.
            if (false)
                throw (YKInvalidSideDataException) null;
            // Load the side data from the input stream into the codec.
            final byte[] buffer = new byte[4096];
            // Reads until -1 and feeds chunks of up to 4096 bytes in order. Zero-length reads are
            // skipped. inputStream is left open for the caller to close.
            int nCount = inputStream.read(buffer);
            while (nCount >= 0)
                {
                if (nCount > 0)
                _encoder.loadSideData(buffer, 0, nCount);
                nCount = inputStream.read(buffer);
                }
            }
        catch (YKInteractiveNotAllowedException yki)
            {
                // This and the two handlers below turn each encoder rejection into an IOException
                // with the original as its cause.
                throw (IOException)(new IOException().initCause(yki));
            }
        catch (YKSideDataOverflowException ykoe)
            {
                throw (IOException)(new IOException().initCause(ykoe));
            }
        catch (YKInvalidSideDataException ykise)
            {
                throw (IOException)(new IOException().initCause(ykise));
            }
    }


    /** Flushes pending encoded data from the encoder and then flushes the
     * underlying output stream.
     * @exception java.io.IOException If an I/O error has occurred, or the
     * stream is closed.
     */
    @Override
    public void flush() throws IOException
        {
        // Encoder bytes are written before the underlying flush so that they reach the sink.
        if (_outputStream == null)
	        throw new IOException("Flush error (closed)");

        // Tell the encoder to flush()
        final byte[] flushBytes = _encoder.flush();
        if (flushBytes != null)
	        _outputStream.write(flushBytes);

        // Flush the underlying output stream
        _outputStream.flush();
        }


    /** Closes this output stream and releases any system resources
     * associated with the stream.  This will automatically flush the
     * stream before closing it.  If this stream was opened in interactive
     * mode, but flush() was never called on it, an Exception will be
     * thrown.
     * @param bCloseUnderlyingStream True if the underlying stream is to be
     * flushed and closed.
     * @exception java.io.IOException If an I/O error has occurred.
     */
    public void close(boolean bCloseUnderlyingStream) throws IOException
      {
      // A second close throws, as in YKInputStream.
      if (_outputStream == null)
	    throw new IOException("close error (closed)");


      // Kill the work array for the encoder.
      final byte[] flushBytes = _encoder.finish();
      _encoder = null;

      try
        {
        if (flushBytes != null)
	      _outputStream.write(flushBytes);
        }
      finally
        {
        final OutputStream os = _outputStream;
        // Marks the stream closed for every other method.
        _outputStream = null;
        // With false, the trailing bytes are written, but the underlying stream is neither flushed
        // nor closed.
        if (bCloseUnderlyingStream)
	      os.close();
        }
      }


    /** Closes this output stream
    * <p>
    * This is just a short cut for the call close(true).
    * @exception java.io.IOException If an I/O error has occurred, or the
    * stream is already closed.
    */
    @Override
    public void close() throws IOException
        {
        // The default also closes the wrapped stream.
        close(true);
        }


    /** Gets the statistics from the underlying encoder.
     * @return A YKStatistics object containing statistics from
     * the encoder.  This object should be disposed when no longer
     * needed.
     * @exception java.io.IOException If the stream is closed when
     * getStatistics is called.
     * @see net.rim.compress.YKStatistics#release()
     */
    public YKStatistics getStatistics() throws IOException
        {
        // Statistics come from the encoder, which close() has released.
        if (_outputStream == null)
            throw new IOException("getStatistics error (closed)");
        return _encoder.getStatistics();
        }


    ////////////////////////////////////////////////////////////////////////
    // Protected methods
    ////////////////////////////////////////////////////////////////////////


    /** Constructs a YKOutputStream. */
    protected YKOutputStream()
        {
        super();
        // This constructor leaves _outputStream null. A subclass must assign it, or every method
        // throws the closed IOException.
        _encoder = new YKEncode();
        }





    ////////////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////////////

    // This class's "has a" use of YKEncode
    protected OutputStream _outputStream;
    /**
     * Null after close(). Always set while _outputStream is non-null.
     */
    protected YKEncode _encoder;



    ////////////////////////////////////////////////////////////////////////
    // Testing code
    ////////////////////////////////////////////////////////////////////////


    static private void usage()
        {
        System.out.println(
        "YKOutputStream -o outfilename [-t sidedatafilename] [-c|-p infilename]+ [-s]"
        );
        System.out.println("  -c - compress infilename");
        System.out.println("  -p - pass infilename through unchanged");
        }


    /**
     * Test driver. Options are handled in argument order: -o once and first, then optional -t,
     * then any number of -c and -p, whose files are appended to one output.
     */
    public static void main(String[] args) throws IOException
        {

        // Load the native work library.
        System.loadLibrary("yk");

        YKOutputStream yos = null;
        boolean bStats = false;

        try
            {

            int i;
            for (i = 0; i < args.length; i++)
                {
                if (args[i].equals("-c"))
                    {
                    i++;
                    if (i < args.length)
                        {
                        if (yos != null)
                            {
                            // Put the stream into compression mode.
                            yos.setPassthroughMode(false);

                            final FileInputStream fis = new FileInputStream(args[i]);
                            try {
                            // Each chunk of up to 12000 bytes is written as one encoder call.
                            final byte[] buf = new byte[12000];
                            int nCount;

                            for (;;)
                                {
                                nCount = fis.read(buf);
                                if (nCount < 0)
                                    break;
                                yos.write(buf, 0, nCount);

                                // Grammar interrupt handling.
                                while (yos.isGrammarInterrupt())
                                    {
                                    yos.resetGrammar();

                                    // Add the current data.
                                    yos.write(buf, 0, nCount);
                                    }
                                }
                            } finally {
                            fis.close();
                            }
                            }
                        else
                            {
                            System.out.println("-o must be specified before -c or -p.");
                            usage();
                            return;
                            }
                        }
                    else
                        {
                        System.out.println("-c file name missing.");
                        usage();
                        return;
                        }
                    }
                else
                if (args[i].equals("-p"))
                    {
                    i++;
                    if (i < args.length)
                        {
                        if (yos != null)
                            {
                            // Put the stream into pass-through mode.
                            yos.setPassthroughMode(true);

                            final FileInputStream fis = new FileInputStream(args[i]);
                            try {
                            final byte[] buf = new byte[12000];
                            int nCount;

                            for (;;)
                                {
                                nCount = fis.read(buf);
                                if (nCount < 0)
                                    break;
                                // No interrupt check here, because this input only passes through.
                                yos.write(buf, 0, nCount);
                                }
                            } finally {
                            fis.close();
                            }
                            }
                        else
                            {
                            System.out.println("-o must be specified before -c or -p.");
                            usage();
                            return;
                            }
                        }
                    else
                        {
                        System.out.println("-p file name missing.");
                        usage();
                        return;
                        }
                    }
                else
                if (args[i].equals("-o"))
                    {
                    i++;
                    if (i < args.length)
                        {
                        if (yos == null)
                            {
                            // The encode options are set right after construction, before any data
                            // or side data reaches the encoder.
                            yos = new YKOutputStream(new FileOutputStream(args[i]));

                            // Report grammar interrupts through isGrammarInterrupt().
                            yos.setEncodeOption(new YKEncodeOption(YKEncodeOption.YK_OPT_GMODE, YKEncodeOption.YK_GMODE_PROMPT));

                            // Set the maximum memory the encoder may allocate at once.
                            yos.setEncodeOption(new YKEncodeOption(YKEncodeOption.YK_OPT_MAXMEM, 0x100));
                            }
                        else
                            {
                            System.out.println("-o may only be specified once.");
                            usage();
                            return;
                            }
                        }
                    else
                        {
                        System.out.println("-o file name missing.");
                        usage();
                        return;
                        }
                    }
                else
                if (args[i].equals("-t"))
                    {
                    i++;
                    if (i < args.length)
                        {
                        if (yos != null)
                            {
                            FileInputStream fis = new FileInputStream(args[i]);
                            // The encoder leaves interactive mode on the first write, so -t is
                            // meant to come before -c or -p, as the usage line shows.
                            try {
                            yos.loadSideData(fis);
                            } finally {
                            fis.close();
                            }
                            }
                        else
                            {
                            System.out.println("-o must be specified before -t.");
                            usage();
                            return;
                            }
                        }
                    else
                        {
                        System.out.println("-t file name missing.");
                        usage();
                        return;
                        }
                    }
                else
                if (args[i].equals("-s"))
                    bStats = true;

                else
                    {
                    System.out.println(
                      "Unknown option " + args[i] + "."
                    );
                    usage();
                    return;
                    }
                }

            // Statistics are read before the finally block closes yos, because getStatistics
            // throws on a closed stream.
            if (yos != null && bStats)
                {

                // Toggle passthrough mode so pending encoded data is flushed
                // before the statistics are read.
                yos.setPassthroughMode(!yos.getPassthroughMode());

                YKStatistics yks = yos.getStatistics();

                if (yks != null)
                    {
                    try
                        {
                        System.out.println("S0 (start symbol) length: " +
                          yks.getStartSymbolLength());

                        System.out.println("S0 (start symbol) null count: " +
                          yks.getStartSymbolNullCount());

                        System.out.println("Symbol count: " +
                          yks.getSymbolCount());

                        System.out.println("Shortest symbol length: " +
                          yks.getShortestSymbolLength());

                        System.out.println("Longest symbol length: " +
                          yks.getLongestSymbolLength());

                        System.out.println("Mean symbol length: " +
                          yks.getMeanSymbolLength());

                        System.out.println("Input byte count: " +
                          yks.getInputCount());

                        System.out.println("Output byte count: " +
                          yks.getOutputCount());

                        // Derived value. For example, 10000 input bytes with 2500 passed through
                        // gives 7500.
                        System.out.println("YK encoded input byte count: " +
                          (yks.getInputCount() - yks.getPassthroughByteCount()));

                        System.out.println("YK encoded output byte count: " +
                          yks.getYKEncodedByteCount());

                        System.out.println("Passthrough byte count: " +
                          yks.getPassthroughByteCount());
                        }
                    finally
                        {
                        yks.release();
                        }
                    }
                else
                    System.out.println("No statistics available");
                }
            }

        finally
            {

            // close(true) writes the encoder's trailing bytes and then closes the output file.
            if (yos != null)
                yos.close();
            }

        } // End testing code

}
