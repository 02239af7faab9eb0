/*
 * Supplies TLS sockets to Apache HttpClient from one lazily created SSLContext, and checks each
 * socket's host name with the browser-compatible verifier set in the constructor. connectSocket
 * takes a passed socket or makes an unconnected one, binds it locally if asked, connects with the
 * connection timeout from params, sets the read timeout, then verifies the host. The layered
 * createSocket wraps an existing socket and verifies it the same way. Instances of the same class
 * compare equal and share one hash code.
 */
package com.amazon.mp3.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class NaiveSslSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
    private SSLContext mSslContext = null; 

    /**
     * Null key managers, trust managers and random source make the context use the platform
     * defaults; any failure is rethrown as an IOException carrying only the message.
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Built on the first socket request and reused for every later one.
     */
    private SSLContext getSSLContext() throws IOException {
        if (mSslContext == null) {
            mSslContext = NaiveSslSocketFactory.createSslContext();
        }
        return mSslContext;
    }
    
    public NaiveSslSocketFactory() throws GeneralSecurityException {
        // The cast picks the superclass constructor that takes a KeyStore.
        super((java.security.KeyStore) null);
        this.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }
    
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {

        final SSLSocket sslSocket;
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

        if (socket != null) {
            sslSocket = (SSLSocket) socket;
        } else {
            // Only create a socket using our SSL context
            sslSocket = (SSLSocket) createSocket();
        }
 
        // Bind to local port/address if provided
        if (localAddress != null || localPort > 0) {
            // A negative port with a non-null address becomes 0, so the system picks a free port;
            // for example, an address with port -1 binds to port 0.
            if (localPort < 0) {
                localPort = 0; 
            }
            sslSocket.bind(new InetSocketAddress(localAddress, localPort));
        }

        // A connection timeout of 0 from params means waiting with no limit.
        sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));

        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));

        try {
            // On a failed check the socket is closed before the original exception is rethrown, so
            // a rejected host leaves no open socket.
            getHostnameVerifier().verify(host, sslSocket);
        } catch (IOException e) {
            try {
                sslSocket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }

        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSSLContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public boolean equals(Object object) {
        // Only the exact runtime class is compared, so a subclass instance is never equal;
        // hashCode uses the class hash to stay consistent with this.
        if ((object != null) && object.getClass().equals(this.getClass())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return NaiveSslSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        // Every socket is reported as secure, whatever is passed.
        return true;
    }

}
