/*
 * Common state and behavior of the EC key classes: the named curve, the raw key bytes, a
 * public/private flag and a cached encoding. Equality means a matching curve plus equal key bytes.
 * The hash mixes the bytes, the curve hash and the flag. The Externalizable format shared with
 * subclasses is a format number 1, the curve's first name, the key length and then the key bytes.
 */
package com.garrobex.security.crypto.provider.ec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.Key;
import java.util.Arrays;

abstract class ECJNISuperKey implements Key, Externalizable
{
    protected transient byte encoded[];
    protected boolean isPublic;
    protected NamedECParameterSpec curve;
    protected byte keyBytes[];


    public ECJNISuperKey()
    {
        // The flag comes from the runtime class, and every constructor chain runs it because the
        // others call this().
        isPublic = this instanceof ECJNIPublicKey;
    }

    protected ECJNISuperKey(NamedECParameterSpec spec)
    {
        this();
        curve = spec;
    }

    protected ECJNISuperKey(NamedECParameterSpec spec, byte bytes[])
    {
        this(spec);
        // The bytes are cloned so the key does not share the caller's array.
        keyBytes = (byte[])bytes.clone();
    }
    
    public boolean equals(Object obj)
    {
        // This level ignores isPublic; the subclasses add their own class checks.
        if(obj instanceof ECJNISuperKey)
            return curve.matches(((ECJNISuperKey)obj).curve) && Arrays.equals(keyBytes, ((ECJNISuperKey)obj).keyBytes);
        else
            return false;
    }
    
    public int hashCode()
    {
        // Byte j is shifted by (j % 4) * 8 bits and XORed in: bytes {1, 2} give 0x001 ^ 0x200 =
        // 0x201, then the curve hash is mixed in and private keys also flip the low 8 bits.
        int i = 0;
        for(int j = 0; j < keyBytes.length;)
        {
            i ^= (keyBytes[j] & 0xff) << j++ % 4 * 8;
        }
        return curve.hashCode() ^ i ^ (isPublic ? 0 : 255);
    }
    
    public void readExternal(ObjectInput input)
        throws IOException
    {
        // Reads the same order writeExternal writes: format number, curve name, length, bytes; the
        // curve is looked up by name only after the bytes are read.
        int i = input.readInt();
        if(i != 1)
        {
            throw new IOException("Mode unsupported: " + i);
        } else
        {
            String s = input.readUTF();
            keyBytes = readKeyBytes(input, input.readInt());
            curve = (NamedECParameterSpec)NamedECParameterSpec.getByName(s);
            return;
        }
    }

    private static byte[] readKeyBytes(ObjectInput input, int length)
        throws IOException
    {
        // A negative length is rejected; the buffer starts at no more than 1024 bytes, so a large
        // declared length does not allocate it all up front.
        if(length < 0)
            throw new IOException("Invalid key length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        byte buffer[] = new byte[Math.min(length, 1024)];
        int remaining = length;
        // Reads in chunks of at most 1024 bytes until the declared length is met, so 2500 bytes
        // take at least three reads; an early end of stream throws EOFException.
        while(remaining > 0)
        {
            int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if(n < 0)
                throw new EOFException();
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeInt(1);
        // Only the curve's first name is written, and readExternal resolves the curve from it.
        output.writeUTF(curve.getNames()[0]);
        output.writeInt(keyBytes.length);
        output.write(keyBytes);
    }

}
