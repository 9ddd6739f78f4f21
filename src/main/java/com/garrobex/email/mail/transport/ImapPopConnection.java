package com.garrobex.email.mail.transport;

import android.content.Context;

import app.common.Logger2;

import app.ssl.BaseSslSocketFactory;

import com.garrobex.email.mail.CertificateValidationException;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.HostAuth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLException;

/**
 * A common connection class used by both Imap & Pop3 stores.
 *
 * @implNote Connection "owns" the streams and socket that it creates and care should
 * be taken that those sockets are properly cleaned up via the {@link #closeStreams()} method.
 */
public class ImapPopConnection {
    /**
     * The account associated with the connection.
     */
    private final String accountName;
    /**
     * The application's context.
     */
    private final Context context;
    /**
     * The HostAuth containing the information necessary to create the connection.
     */
    private final HostAuth hostAuth;
    /**
     * The input and output streams to/from the server.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * The socket to and from the server.
     */
    private Socket socket;

    /**
     * Nothing is opened here; open() must succeed before any read, write or timeout call has a
     * stream or socket to use.
     */
    public ImapPopConnection(final Context context, final String accountName, final HostAuth hostAuth) {
        this.context = context;
        this.accountName = accountName;
        this.hostAuth = hostAuth;
    }

    /**
     * Method to find the exception that is at the bottom of a nested stack of InvocationTargetExceptions and
     * other kinds of  exceptions.
     *
     * @param e The exception whose root cause we are looking for.
     * @return The exception at the bottom of the stack.
     */
    private Throwable rootCause(Throwable e) {
        for (; ; ) {
            final Throwable cause = e.getCause();
            // The self-reference check stops at an exception that names itself as its cause.
            if (cause == null || e == cause) {
                return e;
            }
            e = cause;
        }
    }

    /**
     * @return true if this connection is configured to use SSL
     */
    public boolean isSslEnabled() {
        // Flag value 1 selects SSL from the first byte; open() picks the SSL socket factory on
        // this bit alone.
        return hostAuth.useSsl();
    }

    /**
     * @return true if this connection is configured to use TLS
     */
    public boolean isTlsEnabled() {
        // Flag value 2 only reports TLS; open() never checks it, so the switch to TLS happens only
        // through startTls().
        return (hostAuth.flags & HostAuth.FLAG_TLS) != 0;
    }

    @Override
    public ImapPopConnection clone() {
        // The copy shares context, account and HostAuth but no socket or streams, so it starts
        // unconnected and needs its own open().
        return new ImapPopConnection(context, accountName, hostAuth);
    }

    /**
     * Close all input streams, socket, and output streams
     */
    public void closeStreams() {
        // Each close sits in its own try so that a failure on one stream still lets the others and
        // the socket be closed.
        try {
            final InputStream input = inputStream;
            if (input != null) {
                inputStream.close();
            }
        } catch (final Exception e) {
            Logger2.debug("BBImapPop", e, "Connection is already closed?");
        }
        try {
            final OutputStream output = outputStream;
            if (output != null) {
                outputStream.close();
            }
        } catch (final Exception e) {
            Logger2.debug("BBImapPop", e, "Stream is already closed?");
        }
        try {
            final Socket socket = this.socket;
            if (socket != null) {
                this.socket.close();
            }
        } catch (final Exception e) {
            Logger2.debug("BBImapPop", e, "Socket is already closed?");
        }
        // The fields are cleared even when a close threw, so isConnected() reports false
        // afterwards.
        this.inputStream = null;
        this.outputStream = null;
        this.socket = null;
    }

    /*
     * Connect to a specified host. The first resolved address is tried first; if that
     * fails, the first resolved address of the other IP version, if any, is tried.
     *
     * @param factory The factory creating the socket
     * @param hostname The host to connect to
     * @param port The port to connect to
     * @param timeout The connect timeout in milliseconds
     */
    /* package */ Socket connect(final SocketFactory factory, final String hostname, final int port, final int timeout) {
        try {
            // Remember the first address of the other IP version as a fallback
            final InetAddress[] allAddresses = InetAddress.getAllByName(hostname);
            // An unresolvable name makes getAllByName throw before this indexing.
            final InetAddress firstAddress = allAddresses[0];
            // This is the class of the other IP version: if the first address is IPv4, the
            // fallback is the first IPv6 address, and the reverse.
            final Class<? extends InetAddress> inetAddressClass = firstAddress instanceof Inet4Address
                  ? Inet6Address.class
                  : Inet4Address.class;
            InetAddress secondAddress = null;
            // The loop starts at 1 because index 0 is already firstAddress.
            for (int i = 1; i < allAddresses.length; i++) {
                InetAddress address = allAddresses[i];
                if (inetAddressClass.isInstance(address)) {
                    secondAddress = address;
                    break;
                }
            }
            Logger2.info("BBImapPop", "Connecting to %s", firstAddress);
            // Try to return a socket with the first address.  If that fails, try with the second one.
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(firstAddress, port);
                // The SSL factory returns an already connected socket; a plain factory gives an
                // unconnected socket that must be connected with the timeout.
                if (factory instanceof BaseSslSocketFactory) {
                    return ((BaseSslSocketFactory) factory).createConnectedSocket(socketAddress, timeout);
                }
                Socket socket = factory.createSocket();
                socket.connect(socketAddress, timeout);
                return socket;
            } catch (final IOException ioe) {
                // If there is a secondAddress, we will try it, otherwise we throw the error
                if (secondAddress == null) {
                    // Only an IOException leads to the fallback; any other throwable reaches the
                    // outer catch directly.
                    throw ioe;
                }
                Logger2.warn("BBImapPop", "Unable to connect to preferred host. Reason: %s", ioe.toString());
            }
            Logger2.info("BBImapPop", "Falling back to to %s", secondAddress);
            InetSocketAddress socketAddress = new InetSocketAddress(secondAddress, port);
            if (factory instanceof BaseSslSocketFactory) {
                return ((BaseSslSocketFactory) factory).createConnectedSocket(socketAddress, timeout);
            }
            Socket socket = factory.createSocket();
            socket.connect(socketAddress, timeout);
            return socket;
        } catch (final Throwable t) {
            // rethrow never returns; the throw keyword only tells the compiler that this path ends
            // here.
            throw rethrow(t);
        }
    }

    /**
     * @return - The hostname of the account connection
     */
    public String getHostname() {
        return hostAuth.address;
    }

    /**
     * @return - the input stream of the account connection
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @return The Local IPAddress connected to this stream, or null when not connected
     */
    public InetAddress getLocalAddress() {
        if (isConnected()) {
            return socket.getLocalAddress();
        }
        return null;
    }

    /**
     * @return - the output stream of the account connection
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * @return - the port of the account connection
     */
    public int getPort() {
        return hostAuth.port;
    }

    /**
     * Is this connection currently connected and active?
     *
     * @return true if connected and ready for I/O
     */
    public boolean isConnected() {
        // All three must be set; closeStreams() clears them together.
        if (inputStream == null || outputStream == null || socket == null) {
            return false;
        }
        // When we pass the socket to the SSL layer for TLS, it is "closed"
        if (!socket.isConnected() || socket.isClosed()) {
            return false;
        }
        return true;
    }

    /**
     * Closes the instance socket
     */
    public void closeSocket() {
        try {
            // This does not close or clear the streams; isConnected() still turns false because
            // the socket reports itself closed.
            socket.close();
        } catch (final Exception e) {
            Logger2.error("BBImapPop", e, "Couldn't close socket.");
        }
    }

    /**
     * Open a connection to the server and create an
     * input and output stream
     *
     * @throws MessagingException
     */
    public void open() {
        try {
            try {
                SocketFactory factory;
                if (isSslEnabled()) {
                    factory = BaseSslSocketFactory.create(context, hostAuth);
                } else {
                    factory = SocketFactory.getDefault();
                }
                // The timeout is 10000 ms per attempt, so with a fallback address the connect can
                // take up to about 20 s.
                socket = connect(factory, getHostname(), getPort(), 10000);

                // After connection, buffer incoming & outgoing streams
                int maxBufferSize = 1024;

                inputStream = new BufferedInputStream(socket.getInputStream(), maxBufferSize);
                // The input buffer is 1024 bytes and the output buffer 1024 / 2 = 512 bytes.
                outputStream = new BufferedOutputStream(socket.getOutputStream(), maxBufferSize / 2);
                // Limits how long a socket will block if the other side suddenly disappears
                socket.setSoTimeout(60 * 1000); /* 60 seconds */
            } catch (final SSLException e) {
                Logger2.error("BBImapPop", e, "SSL Exception on open");
                // Certificate failures usually arrive wrapped in the SSLException, so the
                // innermost cause decides the type.
                final Throwable rootCause = rootCause(e);
                // 1 for a failed certificate path validation, 0 for a certificate not yet valid, -1 otherwise
                final int exceptionType;
                if (rootCause instanceof CertPathValidatorException) {
                    exceptionType = 1;
                } else if (rootCause instanceof CertificateNotYetValidException) {
                    exceptionType = 0;
                } else {
                    exceptionType = -1;
                }
                throw new CertificateValidationException(exceptionType, e.getMessage(), e);
            } catch (final IOException ioe) {
                Logger2.error("BBImapPop", ioe, "IO Exception on open");
                // Every I/O failure here, in startTls() and in setTimeout() is reported with code
                // 1; an illegal argument on open uses code 0.
                throw new MessagingException(1, ioe.toString());
            } catch (final IllegalArgumentException e) {
                Logger2.error("BBImapPop", e, "Illegal Argument Exception on open");
                throw new MessagingException(0, e.toString());
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Read a (printable) line from the server, filter out Carriage Returns & Line Feeds
     * and return the result
     *
     * @return The line or null at End-of-File
     * @throws IOException
     */
    public String readLine() {
        try {
            final StringBuffer sb = new StringBuffer();
            final InputStream input = getInputStream();
            // The first read separates end of stream before any byte (null) from an empty line
            // ("").
            int b = input.read();
            if (b == -1) {
                return null;
            }
            do {
                // Each byte becomes one char, so multi-byte UTF-8 is not decoded.
                char c = (char) b;
                // A CR is dropped wherever it appears, not only in front of an LF.
                if (c == '\r') {
                    // Ignore CRs
                    b = input.read();
                    continue;
                }
                // LF ends the string
                if (c == '\n') {
                    break;
                }
                sb.append(c);
                b = input.read();
            } while (b != -1);

            // If the stream ends mid-line, the partial text is returned with no error.
            return sb.toString();
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Read a (printable) line from the server, filter out Carriage Returns & Line Feeds
     * and return the result.  If a line isn't available, throw an EOFException
     *
     * @return The line (never null)
     * @throws IOException
     */
    public String readLineStrict() {
        try {
            // readLine() returns null only at end of stream, so a blank line still passes.
            final String line = readLine();
            if (line == null) {
                throw new EOFException("Unexpected EOF");
            }
            return line;
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Begin TLS on the existing socket, creating an overlaid secure connection
     * after negotiating the protocol transition via the STARTTLS command.
     */
    public void startTls() {
        try {
            try {
                // Now begin the SSL handshake
                BaseSslSocketFactory factory = BaseSslSocketFactory.create(context, hostAuth);
                // The new SSL socket wraps the existing plain one; the last argument asks that
                // closing the SSL socket also close the plain socket.
                socket = factory.createSocket(socket, getHostname(), getPort(), true);
                socket.setSoTimeout(60 * 1000); /* 60 seconds */
                // After connection and TLS handshake, buffer incoming & outgoing streams
                int maxBufferSize = 1024;
                // The old buffered streams are replaced, so any bytes still buffered from the
                // plain connection are lost. The server's reply to STARTTLS must be read fully
                // before this call.
                inputStream = new BufferedInputStream(socket.getInputStream(), maxBufferSize);
                outputStream = new BufferedOutputStream(socket.getOutputStream(), maxBufferSize / 2);
            } catch (SSLException e) {
                Logger2.error("BBImapPop", e, "SSL Exception reopening Tls");
                // Unlike open(), no certificate error type is worked out here.
                throw new CertificateValidationException(e.getMessage(), e);
            } catch (IOException ioe) {
                Logger2.error("BBImapPop", ioe, "IO Exception reopening Tls");
                throw new MessagingException(1, ioe.toString());
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Set the socket timeout to the default
     */
    public void setDefaultTimeout() {
        setTimeout(60 * 1000);  /* 60 seconds */
    }

    /**
     * Set the socket timeout to the specified value
     *
     * @param timeout the timeout in milliseconds
     */
    public void setTimeout(final int timeout) {
        try {
            try {
                // With no socket (before open or after closeStreams) the call does nothing.
                if (socket != null) {
                    socket.setSoTimeout(timeout);
                }
            } catch (IOException ioe) {
                Logger2.debug("BBImapPop", ioe, "IO Exception on setTimeout");
                throw new MessagingException(1, ioe.toString());
            }
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Send a single-line command to the server.  A carriage return / line feed (CRLF) sequence will
     * will be appended to <code>command</code> before it is sent to the IMAP server.
     *
     * @param command the command line to send
     * @throws MessagingException
     */
    public void writeLine(String command) {
        try {
            final OutputStream output = getOutputStream();
            // getBytes() encodes with the platform default charset.
            output.write(command.getBytes());
            output.write('\r');
            output.write('\n');
            // The output is buffered (512 bytes), so without the flush a short command could stay
            // unsent.
            output.flush();
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so checked exceptions pass through; callers write
        // "throw rethrow(t)" so the compiler sees that the path ends.
        throw (T) thrown;
    }
}
