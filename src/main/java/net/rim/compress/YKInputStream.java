package net.rim.compress;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class used for decoding a YK encoded stream.
 */
public class YKInputStream extends InputStream
{

    /** Constructs a YKInputStream with an InputStream to read from.
    * @param is The input stream to read from.  It will be closed
    * when the YKInputStream is closed.
    * @exception IllegalArgumentException if is is null.
    */
    public YKInputStream(InputStream is)
      {
      super();

      // Rejected here so that a null stream cannot later be mistaken for a closed one, since a
      // null _inputStream means closed.
      if (is == null)
	    throw new IllegalArgumentException();

      _inputStream = is;

      // Each stream owns its own decoder. close() releases it through uninit().
      _decoder = new YKDecode();
      }


    /** Reads a byte from the stream.
    * @return An int containing the byte from the stream as a value from
    * 0 to 255, or -1 if the end of stream is reached.
    * @exception java.io.IOException If an I/O error occurs during read
    * or if the stream is closed when read is called.
    * @exception YKInvalidSideDataException If the YK stream references a
    * side data symbol, but no side data was loaded into the decoder.
    * @exception YKInternalError If there is corrupted data that causes an
    * internal error in the YK decoder.
    */
    @Override
    public synchronized int read() throws IOException
      {
      // _done is set when the decoder returned -1 after the underlying stream ran out. This call
      // reports -1 and clears the flag, so the call after it consults the stream and decoder
      // again.
      if (_done)
	    {
	    _done = false;
	    return -1;
	    }

      // _inputStream is null only after close() or with the protected constructor. Either way, the
      // throw below follows.
      if (_inputStream != null)
	    {

	    // Read only one byte
	    byte[] bufOneByte = new byte[1];
	    // How many bytes the decoder gave from new input; 0 when the input so far decodes to none.
	    int nDecoded = 1;

	    // The output buffer may be empty. If so, then we need to
	    // read more data.
	    if(_decoder.getCacheSize() > 0)
	        {

	            // Get one decoded byte
	            _decoder.decode(bufOneByte, 0, 1, null, 0);
	        }
	    else
	        {

	            // Allocate an input buffer decoding
	            byte[] bufInput = new byte[128];

		    // Reads up to 128 compressed bytes to get one decoded byte, and reads on while they
		    // decode to none. Decoded output beyond that byte is served from the decoder cache by
		    // the branch above on later calls.
		    int nByteCount = _inputStream.read(bufInput);
	        try
		    {
		    // A -1 from the underlying stream means it is exhausted. The decoder is then drained
		    // with no new input, and its -1 marks the real end.
		    if (nByteCount != -1)
		        {
                // Decode and check for errors
                nDecoded = _decoder.decode(bufOneByte, 0, 1, bufInput, nByteCount);

		        }

		    else
		        {

			    // Did the Decoder get buffered up data?
			    if (_decoder.decode(bufOneByte, 0, 1, null, 0) == -1)
			        {
			        _done = true;
			        }
		        }
		    }
              catch (Exception e)
                {

                System.out.println("Error.");
                e.printStackTrace();
                throw e;
                }
	        }

            return _done ? -1 : nDecoded == 0 ? read() : bufOneByte[0] & 0xff;
            }

      // Reached only when the stream is closed.
      throw new IOException("Read error (invalid input)");
      }
    

    /** Reads a number of bytes from the stream into a buffer.
    * <p>
    * This method may read and decode intermediate data from the stream.
    * @param buf The input buffer for the data read from the stream.
    * @param off The offset of the input buffer to start storing
    * the decoded data.
    * @param len The maximum number of bytes to put into the buffer.
    * @return An int containing the exact number of bytes read from the stream
    * and returned in buf, or -1 if the end of stream is reached.
    * @exception NullPointerException If buf is null.
    * @exception IllegalArgumentException If either off or len are negative or
    * if  off + len is greater than the length of buf.
    * @exception java.io.IOException If an I/O error occurs during read,
    * or the stream was not opened for reading, or the stream is closed when
    * read is called.
    * @exception YKInvalidSideDataException If the YK stream references a
    * side data symbol, but no side data was loaded into the decoder.
    * @exception YKInternalError If there is corrupted data that causes an
    * internal error in the YK decoder.
    */
    @Override
    public synchronized int read(byte[] buf, int off, int len)
      throws IOException
      {

      // Same one-shot end latch as in read(). It is checked before the arguments, so the latched
      // -1 is returned even for a bad buffer.
      if (_done)
	    {
	    _done = false;
	    return -1;
	    }

      if (buf == null)
	    throw new NullPointerException();

      // The arguments are validated before the closed check, so bad arguments throw
      // IllegalArgumentException even on a closed stream.
      if ((off < 0) || (len < 0) || (off + len > buf.length))
	    throw new IllegalArgumentException();

      // A request that fits entirely in the decoder cache is served without touching the
      // underlying stream. Otherwise up to 1024 more compressed bytes are read first.
      if (_inputStream != null)
	    {

	    if (len == 0)
	        // No room to return anything
	        return -1;

	    // Does data exist in the cache?
	    if (len <= _decoder.getCacheSize())
	        {

	            // Use existing data
	            return _decoder.decode(buf,off,len,null,0);
	        }
	    else
	        {

		    // Allocate an input buffer decoding
	            byte[] bufInput = new byte[1024];

		    // Read from the underlying stream
		    int nByteCount = _inputStream.read(bufInput);
		    // The count returned is whatever the decoder produced and may be less than len.
		    // Callers loop until -1, as main does.
		    if (nByteCount != -1)
		        {
		    // Decode and check for errors
		    return _decoder.decode(buf, off, len, bufInput, nByteCount);

		        }
		    else
		        {
		    // If a request for input has returned a -1, it means we've exhausted
		    // all data from the input stream. The decoder can still produce
		    // some bytes that are being buffered up somewhere. Continue to
		    // make requests of the decoder with no additional input data
		    // until -1 (no more data) is returned.

			    int nResult = _decoder.decode(buf, off, len, bufInput, 0);

			    // This call returns -1 and so does the next one. The flag is cleared by that next
			    // call.
			    if (nResult == -1)
                    _done = true;  // Set flag.
			    return nResult;
		        }
	        }
	    }
      // Reached only when the stream is closed.
      throw new IOException("Read error (closed)");
      }


    /** Closes this input stream and releases any system resources
     * associated with the stream. Optionally closes the underlying stream.
     * @param bCloseUnderlyingStream True if closing the underlying stream is
     * required.
     * @exception java.io.IOException If an I/O error has occurred, or the
     * stream is already closed.
     */
    public void close(boolean bCloseUnderlyingStream) throws IOException
    {
    // A second close throws instead of being ignored, so callers must close exactly once.
    if (_inputStream == null)
        throw new IOException("close error (closed)");

    // The decoder is released before the underlying stream is closed. After this, getStatistics is
    // blocked by the _inputStream check rather than failing on the null decoder.
    if (_decoder != null)
    {
        // Cleanly close the decoder
        _decoder.flush();
        _decoder = null;
    }

    // With false, the caller keeps ownership of the underlying stream, but this object is still
    // closed.
    if (bCloseUnderlyingStream)
    // Close the stream we're reading from
    _inputStream.close();
    
    // Marks the stream closed. Every read, close and getStatistics call checks this field.
    _inputStream = null;
    }

    
    /** Closes this input stream.
    * <p>
    * This is just a short cut for the call close(true).
    * @exception java.io.IOException If an I/O error has occurred.
    */
    @Override
    public void close() throws IOException
    {
    // The default also closes the wrapped stream.
    close(true);
    }
    
    
    /** Gets the statistics from the underlying decoder.
     * @return A YKStatistics object containing statistics from
     * the decoder.  This object should be disposed when
     * no longer needed.
     * @exception java.io.IOException If the stream is closed when
     * getStatistics is called.
     * @see net.rim.compress.YKStatistics#release()
     */
    public YKStatistics getStatistics() throws IOException
    {
        // Statistics come from the decoder, which close() has released.
        if (_inputStream == null)
            throw new IOException("getStatistics error (closed)");
        return _decoder.getStatistics();
    }

    
    ////////////////////////////////////////////////////////////////////////
    // Protected methods
    ////////////////////////////////////////////////////////////////////////


    /** Constructs a YKInputStream. */
    protected YKInputStream()
      {
      super();

      // This constructor leaves _inputStream null. A subclass must assign it before reading, or
      // every read throws the closed IOException.
      _decoder = new YKDecode();
      _done = false;
      }




    ////////////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////////////

    // This class's "has a" use of YKDecode

    protected InputStream _inputStream;
    /**
     * Null after close(). Always set while _inputStream is non-null.
     */
    protected YKDecode _decoder;
    /**
     * One-shot end-of-stream latch shared by both read methods.
     */
    protected boolean _done;



    ////////////////////////////////////////////////////////////////////////
    // Testing code
    ////////////////////////////////////////////////////////////////////////


    static private void usage()
      {
      System.out.println(
        "YKInputStream -i infilename " +
        " [-d|-o outfilename]+ [-s]"
        );
      System.out.println("  -d - decompress infilename");
      }


   /**
    * Test driver. The native library "yk" must load before any decoder is created. Options are
    * handled in argument order, so -o has to precede -d.
    */
   public static void main(String[] args) throws IOException
      {

      // Load the native work library.
      System.loadLibrary("yk");

      YKInputStream yis = null;
      FileOutputStream yos = null;
      byte[] buf = new byte[8192];
      boolean bStats = false;

      int i;

   try
      {
   for (i = 0; i < args.length; i++)
	    {

	    // -d decodes the whole file as soon as it is parsed, which is why the output file must
	    // already be open.
	    if (args[i].equals("-d"))
	        {

		    i++;
		    if (i < args.length)
		        {
		            if (yos != null)
		                {

			            if (yis == null)
			                {
			                yis = new YKInputStream(
                            
                              new FileInputStream(args[i])
			                );			                
                            
			                }
			            else
			                {
			                  System.out.println("-d may only be specified once.");
			                  usage();
			                  return;
			                }

		                while (true)
				            {
				            // The length 8192 matches the size of buf, so the bounds check in read
				            // always passes.
				            final int nCount = yis.read(buf, 0, 8192);
				            // Prints each chunk count, including the final -1.
				            System.out.println(nCount);
				            if (nCount == -1)
				                break;
				            yos.write(buf, 0, nCount);
				            }
		                }
		            else
		                {
		                  System.out.println("-o must be specified before -d.");
		                  usage();
		                  return;
		                }

	            }
		    else
		        {
		          System.out.println("-d file name missing.");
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
		                yos = new FileOutputStream(args[i]);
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

	    else if (args[i].equals("-s"))
	        {
		    bStats = true;
	        }

	    else
	        {
		    System.out.println(
		      "Unknown option " + args[i] + "."
		    );
		    usage();
		    return;
	        }
	    }

      // Statistics are read before the finally block closes yis, because getStatistics throws on a
      // closed stream.
      if (yis != null && bStats)
	    {

	    YKStatistics yks = yis.getStatistics();

	    if (yks != null)
	        {
		try
		    {
		    System.out.println("Input byte count: " + 
		      yks.getInputCount());

		    System.out.println("Output byte count: " + 
		      yks.getOutputCount());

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
        // close() is close(true), so the FileInputStream behind yis is closed too.
        if (yis != null)
	        yis.close();
    }

  }   // End testing code

}
