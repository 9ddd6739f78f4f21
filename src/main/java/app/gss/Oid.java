/*
 * Represents an object identifier held as a native gss_OID_desc, built either from a dotted string
 * or from a DER encoding that OidUtils validates. Only the DER constructor keeps the raw bytes.
 * For string-built values, getBytes re-encodes the text that toString rebuilds from the native
 * descriptor, and equals compares those byte forms. A validation failure raises GssException
 * before any native object exists.
 */
package app.gss;

import edu.mit.jgss.swig.gss_OID_desc;

import java.util.Arrays;

import app.gssimpl.GssNativeException;
import gss.ipc.OidUtils;

public class Oid {

    protected byte[] encodedBytes;
    protected gss_OID_desc nativeOid = null;

    public Oid(String oid) throws GssException {
        // Check if it is a valid string oid
        if(!OidUtils.isValidOid(oid)){
            System.out.println("failed to verify OID string"); //$NON-NLS-1$
            // nativeOid is still null at this point, so the release does nothing and the caller
            // sees the GssException thrown below.
            releaseNative( );
            throw new GssException( 11 );
        }
        this.nativeOid = new gss_OID_desc( oid );
    }

    private void releaseNative() throws GssException {
        if (this.nativeOid != null) {
            long[] minorStatus = {0};
            // A major status other than GSS_S_COMPLETE raises an exception carrying the major code
            // and the minor code written into the one-element array.
            long majorStatus = edu.mit.jgss.swig.gsswrapper.gss_release_oid(minorStatus, this.nativeOid);
            if (majorStatus != edu.mit.jgss.swig.gsswrapperConstants.GSS_S_COMPLETE) {
                throw new GssNativeException((int) majorStatus, (int) minorStatus[0]);
            }
        }
    }

    /**
     * Prints the stack trace of a validation failure and returns null instead of throwing. This
     * suits static constants, but callers must handle a null result.
     */
    static Oid fromString ( String nameTypeOid )
    {
        try
        {
            return ( new Oid ( nameTypeOid ) );
        }
        catch ( GssException e )
        {
            e.printStackTrace ( );
        }
        return null;
    }

    public byte[] getBytes() {
        return this.encodedBytes != null ? this.encodedBytes : OidUtils.encodeOid ( toString ( ) ); // Encode from the string form when no DER bytes were given
    }

    public gss_OID_desc getNativeOid ( ) {
        return nativeOid;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Oid)) {
            return false;
        }
        Oid oid = (Oid) obj;
        if (oid == null) {
            throw new NullPointerException("Input Obj is null");
        }
        // An Oid built from a string and one built from DER compare equal when their encoded bytes
        // match.
        if (Arrays.equals(this.getBytes(), oid.getBytes())) {
            return true;
        }

        return false;
    }

    @Override
    public String toString ( ) {
        String oidStr = null;
        if ( this.nativeOid != null )
        {
            String str = ( this.nativeOid.toString ( ) );
            String ids[] = str.split ( " " );
            StringBuilder oidString = new StringBuilder ( );
            // Keeps only the all-digit tokens and joins them with dots. A dot follows a token only
            // when more than two tokens remain from its index. For example, tokens "1","2","3","x"
            // give "1.2.3": dots follow indexes 0 and 1, and none follows index 2 because 4 - 2 is
            // not above 2.
            for ( int i = 0; i < ids.length; i++ )
            {
                if ( ids[i].matches ( "\\d*" ) )
                {
                    oidString.append ( ids[i] );
                    if ( ( ids.length - i ) > 2 )
                    {
                        oidString.append ( "." );
                    }
                }
            }
            oidStr = oidString.toString ( );
        }
        return oidStr;
    }

    public Oid(byte[] encodedOid) throws GssException {
        if (encodedOid == null) {
            releaseNative();
            throw new NullPointerException();
        }

        // Check if it is a valid encoded (DER) Oid
        if (!OidUtils.isValidDerOid(encodedOid)) {
            releaseNative();
            throw new GssException( 11 );
        }


        // Strip the first 2 header bytes
        byte[] derOid = new byte[encodedOid.length - 2];
        // These are the DER identifier and short-form length bytes. For example, an 8-byte input
        // passes 6 content bytes to the native descriptor.
        for (int i = 0; i < encodedOid.length - 2; i++) {
            derOid[i] = encodedOid[i + 2];
        }

        this.nativeOid = new gss_OID_desc( derOid );

        // Store the DER encoding as received
        this.encodedBytes = new byte[encodedOid.length];
        System.arraycopy(encodedOid, 0, this.encodedBytes, 0,
                encodedOid.length);
    }


}
