/*
 * Wraps GSS-API channel bindings for the native jgss layer. The constructors fill a native
 * gss_channel_bindings_struct from optional initiator and acceptor addresses and application data.
 * Java-side copies of those same inputs back equals and hashCode. The three-argument constructor
 * first runs the one-argument one and then builds its own struct, so the bindings field ends up
 * holding only the struct from the three-argument path. When every input is null, bindings holds
 * the shared GSS_C_NO_CHANNEL_BINDINGS constant instead of a fresh struct.
 */
package app.gss;

import edu.mit.jgss.swig.gss_buffer_desc;
import edu.mit.jgss.swig.gss_channel_bindings_struct;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Objects;

public class ChannelBindings {

    // Stores the channel binding as a native structure
    protected gss_channel_bindings_struct bindings;

    /**
     * The address fields stay null unless passed in. equals and hashCode treat null as a distinct
     * value, so two bindings differ if only one of them carries an initiator address.
     */
    private InetAddress initiatorAddress = null;
    private InetAddress acceptorAddress = null;
    private byte[] applicationData = null;

    /**
     * Keeps a private copy, so a caller who later edits its array changes neither equality nor the
     * hash. A null argument leaves the field as it was.
     */
    private void setApplicationData(byte[] appData) {
        if (appData != null) {
            this.applicationData = new byte[appData.length];
            System.arraycopy(appData, 0, this.applicationData, 0, appData.length);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false when the argument is null.
        if (!(o instanceof ChannelBindings)) {
            return false;
        }
        ChannelBindings c = (ChannelBindings) o;
        if (!Objects.equals(this.initiatorAddress, c.initiatorAddress) || !Objects.equals(this.acceptorAddress, c.acceptorAddress)){
                return false;
        }
        if (!Arrays.equals(this.applicationData, c.applicationData)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the hash of the two addresses with the hash of the data. With all three fields
        // null, Objects.hash gives 961 and Arrays.hashCode gives 0, so the result is 31 * 961 =
        // 29791.
        return 31 * Objects.hash(this.initiatorAddress, this.acceptorAddress)
                + Arrays.hashCode(this.applicationData);
    }

    /*
     * Constructs a new GSS channel binding without initiator
     * or acceptor address.
     */
    public ChannelBindings(byte[] applicationData) {
        // With null data, bindings points at the shared GSS_C_NO_CHANNEL_BINDINGS value instead of a new struct.
        if (applicationData != null) {
            this.bindings = new gss_channel_bindings_struct();

            setApplicationData(applicationData);

            // The native buffer is filled from the caller's array, not from the private copy made
            // just above.
            gss_buffer_desc buf = new gss_buffer_desc();
            edu.mit.jgss.swig.gsswrapper.setDescArray(buf, applicationData);
            buf.e(applicationData.length);

            this.bindings.e(buf);
        } else {
            this.bindings = edu.mit.jgss.swig.gsswrapperConstants.GSS_C_NO_CHANNEL_BINDINGS;
        }

    }

    /*
     * Constructs a new GSS channel binding with optional initiator
     * and acceptor addresses and application data.
     */
    public ChannelBindings(InetAddress initAddr, InetAddress acceptAddr,
                               byte[] appData) {
        this(appData);
        // All three null gives the same shared GSS_C_NO_CHANNEL_BINDINGS value as the one-argument constructor with
        // null.
        if ((initAddr == null) && (acceptAddr == null) && (appData == null)) {
            this.bindings = edu.mit.jgss.swig.gsswrapperConstants.GSS_C_NO_CHANNEL_BINDINGS;
        } else {
            // Replaces whatever struct this(appData) produced, which is why the application data
            // is set again further down.
            this.bindings = new gss_channel_bindings_struct();
            gss_buffer_desc buf;

            if (initAddr != null) {
                this.initiatorAddress = initAddr;
                gss_channel_bindings_struct b = this.bindings;
                b.g( edu.mit.jgss.swig.gsswrapperConstants.GSS_C_AF_INET );
                buf = new gss_buffer_desc();
                edu.mit.jgss.swig.gsswrapper.setDescArray( buf, initAddr.getAddress() );
                buf.e( initAddr.getAddress().length );
                b.f( buf );
            }
            if (acceptAddr != null) {
                this.acceptorAddress = acceptAddr;
                gss_channel_bindings_struct b = this.bindings;
                b.d( edu.mit.jgss.swig.gsswrapperConstants.GSS_C_AF_INET );
                buf = new gss_buffer_desc();
                edu.mit.jgss.swig.gsswrapper.setDescArray( buf, acceptAddr.getAddress() );
                buf.e( acceptAddr.getAddress().length );
                b.c( buf );
            }
            // Repeats the data handling of the one-argument constructor on the new struct.
            // setApplicationData copies the array again, giving an equal array.
            if (appData != null) {
                setApplicationData(appData);
                buf = new gss_buffer_desc();
                edu.mit.jgss.swig.gsswrapper.setDescArray( buf, appData );
                buf.e( appData.length );

                this.bindings.e( buf );
            }
        }
    }

}
