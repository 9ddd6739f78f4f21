package com.garrobex.security.crypto.provider.cipher;

import com.garrobex.security.crypto.provider.BlackBerryJCA;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

abstract class BlockCipherSpi extends CipherSpi
{

    static final int NO_PADDING = 0, DECRYPT_MODE = 2, ENCRYPT_MODE = 1, STREAM_PADDING_MODE = 3;

    static final String ISO10126_PADDING_NAME = "ISO10126Padding", NO_PADDING_NAME = "NoPadding", PKCS5_PADDING_NAME = "PKCS5Padding",
            PKCS7_PADDING_NAME = "PKCS7Padding";

    protected boolean wrapMode, encryptMode;

    byte[] iv;

    byte[] keyBytes;

    boolean ivNeeded;

    boolean initialized = false;

    String defaultIvBlock8 = "562a0f908c004b1b", defaultIvBlock16 = "94892143cfeb262258e919d2e63ec9c3";

    int cipherMode;

    int[] keySizes;

    int blockSize, blockMask;

    byte[] buffer;

    int bufferedBytes;

    int paddingMode;

    byte[] paddingBuffer;

    abstract int processBlock(byte[] in, int inOffset, int inSize, byte[] out, int outOffset);

    public BlockCipherSpi(int blockSize, int[] keySizes)
    {
        this.keySizes = keySizes;
        this.blockSize = blockSize;

        switch (blockSize)
        {
        case 8:
            blockMask = (int)0xfffffff8;
            break;
        case 16:
            blockMask = (int)0xfffffff0;
            break;
        default:
            throw new IllegalStateException("Bad blocksize");
        }

        buffer = new byte[blockSize];
        bufferedBytes = 0;

        paddingMode = NO_PADDING;
        paddingBuffer = null;
    }

    protected void checkInit()
    {
        if (!initialized)
            throw new IllegalStateException("Not initialised");
    }

    private void clear()
    {
        initialized = false;
        bufferedBytes = 0;

        resetCipher();
    }

    final byte[] getValidKeyBytes(Key key) throws InvalidKeyException
    {
        if (key == null)
            throw new InvalidKeyException("key==null");
        byte[] keyGot = key.getEncoded();
        if (keyGot == null)
            throw new InvalidKeyException("key.getEncoded()==null");
        for (int i : keySizes)
            if (i == keyGot.length)
                return keyGot.clone();
            else
                if (i == 128 && keyGot.length <= 128)
                    return keyGot.clone();
        throw new InvalidKeyException("key length is not supported");
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Make sure key information is cleared from memory
        // when the garbage collector comes along.
        resetCipher();

        super.finalize();
    }

    final int processStandard(byte[] in, int inOffset, int inSize, byte[] out, int outOffset, boolean doFinal) throws BadPaddingException,
            IllegalBlockSizeException, ShortBufferException
    {
        checkInit();
        ArrayChecks.checkBounds(in, inOffset, inSize);
        ArrayChecks.checkOffset(out, outOffset);

        if (doFinal && paddingMode != STREAM_PADDING_MODE)
        {
            if ((bufferedBytes + inSize) % blockSize != 0)
                throw new IllegalBlockSizeException("Invalid final block");
            else
                // Reject a final, empty input block if decrypting and padding is requested
            if (bufferedBytes + inSize == 0 && paddingMode != NO_PADDING)
                throw new BadPaddingException("Bad padding");
        }

        int outputAvailable = 0, leftOver = inSize;
        int outCt = 0;

        if (out != null)
            outputAvailable = out.length - outOffset;

        int toDecryptSize = leftOver + bufferedBytes;
        // If we're doing padding then can't guarantee we won't have to process an entire block
        // of data.
        if (paddingMode != STREAM_PADDING_MODE || (paddingMode == STREAM_PADDING_MODE && !doFinal))
            toDecryptSize &= blockMask;
        if (paddingMode != NO_PADDING && paddingMode != STREAM_PADDING_MODE && toDecryptSize > blockSize)
            toDecryptSize -= blockSize;
        if (toDecryptSize > outputAvailable)
            throw new ShortBufferException("Larger buffer required: toDecryptSize: " + toDecryptSize + " outputAvailable: " + outputAvailable
                    + " partialBufferOffset: " + bufferedBytes);

        // A padded final block is kept back until doFinal so its padding can be removed
        boolean holdLast = !doFinal && paddingMode != NO_PADDING && paddingMode != STREAM_PADDING_MODE;
        while (leftOver > 0 || (doFinal && bufferedBytes == blockSize))
        {
            byte[] wBA = null;
            int wBO = 0, wLen = 0;
            if (bufferedBytes == 0
                    && ((leftOver >= blockSize && !(holdLast && leftOver == blockSize)) || (paddingMode == STREAM_PADDING_MODE && (doFinal || paddingMode != STREAM_PADDING_MODE))))
            {
                wBA = in;
                wBO = inOffset;
                wLen = (paddingMode == STREAM_PADDING_MODE && doFinal) ? leftOver : (blockMask & (holdLast ? leftOver - 1 : leftOver));
                if (wLen > 0)
                {
                    leftOver -= wLen;
                    inOffset += wLen;
                }
                else
                    wBA = null;
            }
            else
            {
                int toCopy = blockSize - bufferedBytes;
                if (toCopy >= leftOver)
                    toCopy = leftOver;
                if (toCopy > 0)
                    System.arraycopy(in, inOffset, buffer, bufferedBytes, toCopy);

                leftOver -= toCopy;
                inOffset += toCopy;

                bufferedBytes += toCopy;

                if (bufferedBytes == blockSize && !(holdLast && leftOver == 0))
                {
                    wBA = buffer;
                    wLen = blockSize;
                    bufferedBytes = 0;
                }
            }
            if (wBA != null)
            {
                if (out == null)
                    throw new ShortBufferException("output==null");

                if (doFinal && paddingMode != NO_PADDING && leftOver == 0 && (!doFinal || paddingMode != STREAM_PADDING_MODE || leftOver != 0))
                {
                    if (paddingMode != NO_PADDING)
                    {
                        // Have any blocks we want to pass on?
                        if (wLen > blockSize)
                        {
                            int norm = wLen - blockSize;
                            outCt += processBlock(wBA, wBO, norm, out, outOffset);
                            outOffset += norm;
                            wBO += norm;
                        }

                        processBlock(wBA, wBO, blockSize, paddingBuffer, 0);

                        byte lastByte = paddingBuffer[blockSize - 1];
                        if (lastByte < 1 || lastByte > blockSize)
                            throw new BadPaddingException("Bad padding length decrypted: " + lastByte);

                        if (paddingMode == 1)
                        {
                            for (int i = 1; i < lastByte; i++)
                            {
                                if (paddingBuffer[blockSize - 1 - i] != lastByte)
                                    throw new BadPaddingException("Incorrect PKCS5 Padding");
                            }
                        }
                        int wrLen = blockSize - lastByte;
                        if (wrLen > (out != null ? out.length - outOffset : 0))
                            throw new ShortBufferException("No space in output for final block");
                        if (wrLen > 0)
                        {
                            System.arraycopy(paddingBuffer, 0, out, outOffset, wrLen);
                            outCt += wrLen;
                        }
                    }
                }
                else
                {
                    int dfSize = 0;
                    dfSize = processBlock(wBA, wBO, wLen, out, outOffset);
                    outOffset += wLen;
                    outCt += dfSize;
                }
            }
        }

        if (doFinal)
        {
            resetCipher();
        }
        return outCt;
    }

    final int processDirect(byte[] in, int inOffset, int inSize, byte[] out, int outOffset, boolean doFinal) throws IllegalBlockSizeException,
            ShortBufferException
    {
        checkInit();
        ArrayChecks.checkBounds(in, inOffset, inSize);
        ArrayChecks.checkOffset(out, outOffset);

        int outputAvailable = 0, outCt = 0, leftOver = inSize;

        if (out != null)
            outputAvailable = out.length - outOffset;

        int expectedOutputSize = computeOutputLength(inSize, doFinal);
        if (outputAvailable < expectedOutputSize)
        {
            throw new ShortBufferException(outputAvailable + " < " + expectedOutputSize);
        }

        while (leftOver > 0)
        {
            if (bufferedBytes == 0
                    && (leftOver >= blockSize || (paddingMode == STREAM_PADDING_MODE && doFinal)))
            {
                int wLen = (paddingMode == STREAM_PADDING_MODE && doFinal) ? leftOver : (blockMask & leftOver);
                if (wLen > 0)
                {
                    outCt += processBlock(in, inOffset, wLen, out, outOffset);

                    outOffset += wLen;

                    inOffset += wLen;

                    leftOver -= wLen;
                }
            }
            else
            {
                int toCopy = blockSize - bufferedBytes;
                if (toCopy >= leftOver)
                    toCopy = leftOver;
                System.arraycopy(in, inOffset, buffer, bufferedBytes, toCopy);

                leftOver -= toCopy;
                inOffset += toCopy;

                bufferedBytes += toCopy;

                if (bufferedBytes == blockSize || (leftOver == 0 && doFinal && paddingMode == STREAM_PADDING_MODE))
                {
                    outCt = processBlock(buffer, 0, bufferedBytes, out, outOffset) + outCt;
                    outOffset += outCt;
                    bufferedBytes = 0;
                }
            }
        }
        byte[] paddedBlock = null;
        if (doFinal)
        {
            if (paddingMode == STREAM_PADDING_MODE)
            {
                // block is NOT padded
            }
            else
            if (paddingMode == NO_PADDING)
            {
                // Block needs to be full
                if (bufferedBytes != 0)
                    throw new IllegalBlockSizeException(bufferedBytes + " bytes remaining");
            }
            else
            {
                applyPadding();
                paddedBlock = buffer;
                bufferedBytes = 0;
                outCt = processBlock(paddedBlock, 0, paddedBlock.length, out, outOffset) + outCt;
            }

            resetCipher();
        }

        return outCt;
    }

    private final int computeOutputLength(int inputLength, boolean doFinal)
    {
        int requiredByteCount = bufferedBytes + inputLength;

        // And work out how much data we need to return based on what has been passed in so far
        // and the padding mode.
        if (paddingMode != STREAM_PADDING_MODE || !doFinal)
        {
            // Can only fill whole blocks if we're encrypting and doing full padding
            if (encryptMode && paddingMode != NO_PADDING && doFinal)
                requiredByteCount = (requiredByteCount + blockSize) & blockMask;
            else
                requiredByteCount = requiredByteCount & blockMask;
        }

        return requiredByteCount;
    }

    protected abstract void resetCipher();

    protected abstract void applyMode(String modeName);

    /**
     * Reads encoding byte data and decrypts it (or encrypts depending on mode)
     *
     * @param in
     *            input array
     * @param inOffset
     *            offset of encoded input in the array
     * @param inSize
     *            length of encoded input
     * @return output byte array
     * @throws IllegalBlockSizeException
     *             if the input is left over from block size issues
     * @throws BadPaddingException
     *             if the padding is not as expected
     */
    @Override
    protected synchronized byte[] engineDoFinal(byte[] in, int inOffset, int inSize) throws BadPaddingException, IllegalBlockSizeException
    {
        int howMuch = computeOutputLength(inSize, true);
        byte[] out = new byte[howMuch];
        try
        {
            int got = engineDoFinal(in, inOffset, inSize, out, 0);
            if (got != out.length)
            {
                byte[] got2 = new byte[got];
                System.arraycopy(out, 0, got2, 0, got);
                out = got2;
            }
        }
        catch (ShortBufferException sbe)
        {
            throw new IllegalStateException(sbe);
        }
        return out;
    }

    /**
     * Reads encoding byte data and decrypts it (or encrypts depending on mode)
     *
     * @param in
     *            input array
     * @param inOffset
     *            offset of encoded input in the array
     * @param inSize
     *            length of encoded input
     * @param out
     *            output byte array, see engineGetOutputSize() for the size it needs
     * @param outOffset
     *            offset in the output byte array
     * @return length of the actual output byte array
     * @throws ShortBufferException
     *             if the out array is too small regarding to the mode and padding
     * @throws IllegalBlockSizeException
     *             if the input is left over from block size issues
     * @throws BadPaddingException
     *             if the padding is not as expected
     */
    @Override
    protected synchronized int engineDoFinal(byte[] in, int inOffset, int inSize, byte[] out, int outOffset) throws BadPaddingException,
            IllegalBlockSizeException, ShortBufferException
    {
        return encryptMode ? processDirect(in, inOffset, inSize, out, outOffset, true) : processStandard(in, inOffset, inSize, out, outOffset, true);
    }

    /**
     * @return block size in bytes
     */
    @Override
    protected synchronized int engineGetBlockSize()
    {
        return paddingMode == STREAM_PADDING_MODE ? 0 : blockSize;
    }

    /**
     * Returns copy the initialization vector
     *
     * @return byte array with iv if set
     */
    @Override
    protected synchronized byte[] engineGetIV()
    {
        if (iv != null)
        {
            checkInit();
            return iv.clone();
        }
        else
            return null;
    }

    /**
     * Get the size of the specified key in bits
     *
     * @param key
     *            the key
     * @throws java.security.InvalidKeyException
     *             if the key is not a secret key, has no encoding or is an invalid DESX key
     * @return the key size in bits
     */
    @Override
    protected synchronized int engineGetKeySize(Key key) throws InvalidKeyException
    {
        int result;
        if (!(key instanceof SecretKey))
            throw new InvalidKeyException("key ! instanceof SecretKey");

        byte[] keyGot = key.getEncoded();
        if (keyGot == null)
            throw new InvalidKeyException("getEncoded() == null");

        if (key.getAlgorithm().equals("DESX"))
        {
            if (keyGot.length != 3 * 8)
                throw new InvalidKeyException("Invalid DESX key length.");

            result = 8 * 15 - 2;
        }
        else
        {
            result = keyGot.length * 8;
        }
        return result;
    }

    /**
     * Output length based on length of input and what has previously been provided
     *
     * @param inputLength
     *            length of the input data
     * @return output byte array length when provided with inputLength bytes
     */
    @Override
    protected synchronized int engineGetOutputSize(int inputLength)
    {
        if (DECRYPT_MODE == cipherMode && inputLength == 0)
            return 0;

        checkInit();

        int bufferedBytes = this.bufferedBytes + inputLength;

        // Return total length of data to be returned (includes partial blocks)
        return blockSize * (bufferedBytes + blockSize + 1) / blockSize;
    }

    /**
     * Get the parameters - the actual initialization vector and its class
     *
     * @return the alghorithm parameters
     */
    @Override
    protected synchronized AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters result = null;
        if (iv != null)
        {
            checkInit();
            final AlgorithmParameterSpec algSpec = new IvParameterSpec(iv);
            result = new AlgorithmParameters(new IVParamsSpi(iv), BlackBerryJCA.getInstance(), "AES?")
            {
            };
            try
            {
                result.init(algSpec);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Initialize the applied block cipher
     *
     * @param opmode
     *            the initialization mode given in Cipher.DECRYPT_MODE or etc
     * @param key
     *            the key used in the cipher
     * @param parameters
     *            the optional parameters and the initalization vector
     * @param random
     *            the source of randomness for a generated initialization vector
     * @throws InvalidAlgorithmParameterException
     *             if wrong alghorithm paramerters are passed
     * @throws InvalidKeyException
     *             if invalid value is passed as a key or it is not supported
     */
    @Override
    protected synchronized void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        AlgorithmParameterSpec paramSpec = null;
        if (parameters != null)
        {
            try
            {
                paramSpec = parameters.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        engineInit(opmode, key, paramSpec, random);
    }

    /**
     * Initialize the applied block cipher
     *
     * @param opmode
     *            the initialization mode given in Cipher.DECRYPT_MODE or etc
     * @param key
     *            the key used in the cipher
     * @param paramSpec
     *            the optional Params and the initalization vector
     * @param random
     *            the source of randomness for a generated initialization vector
     * @throws InvalidAlgorithmParameterException
     *             if wrong alghorithm paramerters are passed
     * @throws InvalidKeyException
     *             if invalid value is passed as a key or it is not supported
     */
    @Override
    protected synchronized void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        byte[] buf = null;

        clear();

        encryptMode = Cipher.ENCRYPT_MODE == opmode;
        wrapMode = Cipher.WRAP_MODE == opmode;

        try
        {
            if (key == null)
                throw new InvalidKeyException("key==null");
            byte[] keyGot = key.getEncoded();
            if (keyGot == null)
                throw new InvalidKeyException("key.getEncoded()==null");
            byte[] validKey = null;
            for (int i : keySizes)
                if (i == keyGot.length)
                {
                    validKey = keyGot.clone();
                    break;
                }
                else
                    if (i == 128 && keyGot.length <= 128)
                    {
                        validKey = keyGot.clone();
                        break;
                    }
            if (validKey == null)
                throw new InvalidKeyException("key length is not supported");
            keyBytes = validKey;

            cipherMode = opmode;

            if (paramSpec instanceof IvParameterSpec)
                buf = ((IvParameterSpec)paramSpec).getIV();
            else
                if (paramSpec instanceof RC2ParameterSpec)
                    buf = ((RC2ParameterSpec)paramSpec).getIV();
                else
                    if (paramSpec instanceof RC5ParameterSpec)
                        buf = ((RC5ParameterSpec)paramSpec).getIV();
                    else
                        if (paramSpec != null)
                            throw new InvalidAlgorithmParameterException(paramSpec.getClass() + " is not supported");

            if (ivNeeded)
            {
                if (buf == null && DECRYPT_MODE == cipherMode)
                    throw new InvalidAlgorithmParameterException("IV needed to decrypt");

                if (buf == null)
                {
                    iv = new byte[blockSize];
                    if (encryptMode)
                    {
                        // Generate a fresh IV; callers obtain it via getIV() or getParameters()
                        (random != null ? random : new SecureRandom()).nextBytes(iv);
                    }
                    else
                    {
                        // Fall back to the fixed default IV for this block size
                        if (blockSize == 8)
                            iv = BigIntegerBytes.hexToBytes(defaultIvBlock8);
                        else
                            if (blockSize == 16)
                                iv = BigIntegerBytes.hexToBytes(defaultIvBlock16);
                    }
                }
                else
                    iv = buf.clone();
                if (iv.length != blockSize)
                    throw new InvalidAlgorithmParameterException("IV length: " + iv.length);
            }
            else
            {
                if (!ivNeeded && paramSpec != null && buf != null)
                    throw new InvalidAlgorithmParameterException("Not needed");
            }

            initialized = true;
        }
        finally
        {
            if (!initialized)
                clear();
        }
    }

    /**
     * Initialize the applied block cipher
     *
     * @param opmode
     *            the initialization mode given in Cipher.DECRYPT_MODE or etc
     * @param key
     *            the key used in the cipher
     * @param random
     *            the source of randomness for a generated initialization vector
     * @throws InvalidKeyException
     *             if invalid value is passed as a key or it is not supported
     */
    @Override
    protected synchronized void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            throw new IllegalStateException(iape);
        }
    }

    /**
     * Setting the Mode of the block cipher.
     *
     * @param modeName
     *            the mode name
     * @throws NoSuchAlgorithmException
     *             if not supported mode is passed
     */
    @Override
    protected synchronized void engineSetMode(String modeName) throws NoSuchAlgorithmException
    {
        if (modeName != null)
        {
            String upperName = modeName.toUpperCase();
            if (!upperName.equals("ECB") && !upperName.equals("CBC") && !upperName.equals("OFB") && !upperName.equals("OFB64")
                    && !upperName.equals("OFB128") && !upperName.equals("CTR") && !upperName.equals("CFB8") && !upperName.equals("CFB64")
                    && !upperName.equals("CFB128") && !upperName.equals("CFB"))
                throw new NoSuchAlgorithmException("this mode is not supported: " + modeName);
            applyMode(upperName);
        }
    }

    /**
     * Setting the Padding in the block cipher. NOTE that if engineDoFinal or DoFinal is NEVER invoked and is only
     * processed by engineUpdate or Update, the padding will be ignored in encryption.
     *
     * @param paddingName
     *            the padding mode name
     * @throws NoSuchPaddingException
     *             if not supported padding mode is passed
     */
    @Override
    protected synchronized void engineSetPadding(String paddingName) throws NoSuchPaddingException
    {
        int mode = NO_PADDING;
        if (paddingName != null && !paddingName.equalsIgnoreCase(ISO10126_PADDING_NAME) && !paddingName.equalsIgnoreCase(NO_PADDING_NAME)
                && !paddingName.equalsIgnoreCase(PKCS5_PADDING_NAME) && !paddingName.equalsIgnoreCase(PKCS7_PADDING_NAME))
            throw new NoSuchPaddingException("padding not supported: " + paddingName);

        if (paddingName.equalsIgnoreCase(ISO10126_PADDING_NAME))
            mode = 2;
        else
            if (paddingName.equalsIgnoreCase(NO_PADDING_NAME))
                mode = NO_PADDING;
            else
                if (paddingName.equalsIgnoreCase(PKCS5_PADDING_NAME) || paddingName.equalsIgnoreCase(PKCS7_PADDING_NAME))
                    mode = 1;

        paddingMode = mode;

        allocatePaddingBuffer();
    }

    protected synchronized void allocatePaddingBuffer()
    {
        if (paddingMode != NO_PADDING)
            paddingBuffer = new byte[blockSize];
        else
            paddingBuffer = null;
    }

    private static int paddingModeFromName(String paddingName)
    {
        int mode = NO_PADDING;

        if (paddingName.equalsIgnoreCase(ISO10126_PADDING_NAME))
            mode = 2;
        else
            if (paddingName.equalsIgnoreCase(NO_PADDING_NAME))
                mode = NO_PADDING;
            else
                if (paddingName.equalsIgnoreCase(PKCS5_PADDING_NAME) || paddingName.equalsIgnoreCase(PKCS7_PADDING_NAME))
                    mode = 1;
        return mode;
    }

    /**
     * Reads encoding byte data and decrypts it (or encrypts depending on mode).
     *
     * @param in
     *            input array
     * @param inOffset
     *            offset of encoded input in the array
     * @param inSize
     *            length of encoded input
     * @return output byte array - the bytes processed so far
     */
    @Override
    protected synchronized byte[] engineUpdate(byte[] in, int inOffset, int inSize)
    {
        int howMuch = computeOutputLength(inSize, false);
        byte[] out = new byte[howMuch];
        try
        {
            int got = engineUpdate(in, inOffset, inSize, out, 0);
            if (got != out.length)
            {
                byte[] got2 = new byte[got];
                System.arraycopy(out, 0, got2, 0, got);
                out = got2;
            }
        }
        catch (ShortBufferException sbe)
        {
            throw new IllegalStateException(sbe);
        }
        return out;
    }

    /**
     * Reads encoding byte data and decrypts it (or encrypts depending on mode)
     *
     * @param in
     *            input array
     * @param inOffset
     *            offset of encoded input in the array
     * @param inSize
     *            length of encoded input
     * @param out
     *            output byte array
     * @param outOffset
     *            offset in the output byte array
     * @return number of bytes written to the output byte array
     * @throws ShortBufferException
     *             if the out array is too small
     */
    @Override
    protected synchronized int engineUpdate(byte[] in, int inOffset, int inSize, byte[] out, int outOffset) throws ShortBufferException
    {
        try
        {
            return encryptMode ? processDirect(in, inOffset, inSize, out, outOffset, false) : processStandard(in, inOffset, inSize, out, outOffset, false);
        }
        catch (IllegalBlockSizeException ibpe)
        {
            throw new IllegalStateException(ibpe);
        }
        catch (BadPaddingException bpe)
        {
            throw new IllegalStateException(bpe);
        }
    }

    final void applyPadding()
    {
        int bytesLeft = (blockSize - bufferedBytes);
        int align = bytesLeft;
        switch (paddingMode)
        {
        case 1:
        {
            int ptr = blockSize - 1;
            while (align-- > 0)
            {
                buffer[ptr--] = (byte)bytesLeft;
            }
            break;
        }
        case 2:
        {
            int ptr = bytesLeft - 1;
            if (ptr != 0)
            {
                // remember this.buffer has stuff before we worry about the rest
                // of the block
                if (paddingBuffer.length == 8)
                    paddingBuffer = BigIntegerBytes.hexToBytes(defaultIvBlock8);
                else
                    if (paddingBuffer.length == 16)
                        paddingBuffer = BigIntegerBytes.hexToBytes(defaultIvBlock16);
                System.arraycopy(paddingBuffer, 0, buffer, blockSize - bytesLeft, ptr);
            }
            buffer[blockSize - 1] = (byte)bytesLeft;
            break;
        }
        default:
            throw new IllegalStateException("Unhandled padding mode: " + paddingMode);
        }
    }
}
