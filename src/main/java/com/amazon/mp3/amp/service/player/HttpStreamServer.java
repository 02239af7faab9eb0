package com.amazon.mp3.amp.service.player;

import android.net.Uri;

import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashSet;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;

/**
 * The server class which processes requests for playback.  For the moment
 * this is an HTTP server listening on a random port on the localhost.  Uses
 * the apache HTTP library to construct and parse requests and responses.
 *
 * The server consists of a main server thread.  Each time a connection is made
 * a client thread is spawned to deal with the connection.
 *
 * Just about anything could be going on in any of these threads at any time,
 * so care is advised when changing the thread management here.
 */
class HttpStreamServer implements ClientThread.ClientThreadInterface, Runnable {
    private static final String LOGTAG = "HttpStreamServer";

    // Port to listen on for incoming requests.  0 means no preference.
    private static final int HTTP_SERVER_PORT = 0;

    // Allows us to reset the data that will be provided up for streaming.
    private static final Object sDataLock = new Object();
    
    // Whatever media we're currently streaming.  This is the only piece of state
    // that must be synchronized upon; the client threads are the responsibility
    // of the main server thread.
    private String mInputPath;
    /**
     * mInputSize and mCirrusUri go together with mInputPath. reset() writes all three under
     * sDataLock and run() reads them under it, so a client never gets one item's path with another
     * item's size or Uri.
     */
    private long mInputSize;
    private android.net.Uri mCirrusUri;

    // A simple set of all of our threads.  Requires locking access.
    private final HashSet<ClientThread> mClientThreads = new HashSet<ClientThread>();

    /**
     * The HTTP server communicates using a TCP/IP socket.
     */
    private ServerSocket mSocket;
    private InetAddress mInetAddress;

    // Our main server threads.
    private Thread mServerThread;

    // The HttpParams that the service is going to use; data that defines the
    // protocol implementation used by the engine.
    private HttpParams mParams;

    /**
     * Builds a new server with the socket assigned and parameters configured.
     * The server's listening does not begin until the start() method is called.
     *
     * @param path the path to stream
     * @throws IOException if the socket is unable to be opened
     */
    public HttpStreamServer(String path, long size, android.net.Uri cirrusUri) throws IOException {
        // Setup
        mInetAddress = InetAddress.getLocalHost();
        mCirrusUri = cirrusUri;

        // Set some handshake and tcp protocol settings here.
        mParams = new BasicHttpParams();
        // These parameters reach each accepted connection through bind() and the HttpService. The
        // listening ServerSocket gets no timeout from them, so accept() waits until a connection
        // arrives or the socket is closed.
        mParams
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);

        // Establish the socket more or less immediately so we can respond to
        // port requests and inform the user if we failed once rather than
        // fail later (or expose concurrency to the outside world).
        mInputPath = path;
        mInputSize = size;

        // Port 0 lets the system pick a free ephemeral port. Binding in the constructor means
        // getPort() and getUri() are valid before start() is called.
        mSocket = new ServerSocket();
        mSocket.bind(new InetSocketAddress(mInetAddress, HTTP_SERVER_PORT));
        Log.verbose(LOGTAG, "Socket bound to %s:%d", mSocket.getInetAddress().toString(), mSocket.getLocalPort());

        // Configure the main server thread.
        mServerThread = new Thread(this, LOGTAG);
        // A daemon thread does not keep the process alive if shutdown() is never called.
        mServerThread.setDaemon(true);
    }

    /**
     * Cancels our main thread.
     */
    private void cancelServerThread() {
        Thread serverThread = mServerThread;

        mServerThread = null;
        // An interrupt does not wake a thread blocked in ServerSocket.accept(). shutdown() closes
        // mSocket after this call, and the resulting SocketException is what ends run().
        serverThread.interrupt();
    }

    /**
     * Interrupts all client threads.  The threads are removed from the set
     * before any interrupting is done, so that the resulting clientClosing
     * calls find nothing left to remove.
     */
    private void killClientThreads() {
        ClientThread[] threadsToKill;

        // The interrupts are sent outside the lock, so exiting threads that call clientClosing()
        // do not block on it.
        synchronized (mClientThreads) {
            threadsToKill = mClientThreads.toArray(
                new ClientThread[mClientThreads.size()]
            );

            mClientThreads.clear();
        }

        Log.verbose(LOGTAG, "Killing all client threads");
        for (ClientThread thread : threadsToKill) {
            thread.interrupt();
        }
    }

    @Override
    public void clientClosing(ClientThread toClose) {
        Log.verbose(LOGTAG, "Client thread closed");
        // Called from client threads as they exit. Removing a thread that killClientThreads()
        // already cleared does nothing.
        synchronized (mClientThreads) {
            mClientThreads.remove(toClose);
        }
    }

    /**
     * Returns the current bound port selected for the server.
     *
     * @return the port the socket was bound to
     * @throws IllegalStateException if the socket is null
     */
    public int getPort() {
        // mSocket is null after shutdown(), so getPort() and getUri() throw from then on.
        if (mSocket != null) {
            return mSocket.getLocalPort();
        }
        throw new IllegalStateException("Socket is null");
    }

    /**
     * Returns the uri representing this server as it now exists after having
     * started.
     *
     * @return a Uri for connecting to the server
     */
    public Uri getUri() {
        StringBuilder build = new StringBuilder();
        Uri ret;

        build.append("http://");
        build.append(mInetAddress.getHostAddress());
        build.append(":");
        build.append(this.getPort());
        build.append("/");

        ret = Uri.parse(build.toString());
        Log.verbose(LOGTAG, "Server Uri is: %s", ret.toString());

        return ret;
    }

    /**
     * If this server is not currently streaming, shut it down.
     * Checks if there are any client threads before shutting down.
     *
     * @return true if we were free to kill this server off
     */
    public boolean killServerIfNotBusy() {
        // A client thread counts as busy from when it is added until it reports clientClosing().
        if (mClientThreads.size() == 0) {
            shutdown();
            return true;
        }
        return false;
    }

    /**
     * Resets the data being streamed by this server.
     */
    public void reset(String path, long size, android.net.Uri cirrusUri) {
        // Only connections accepted after this call see the new values. Threads already created
        // were given the old values when they were constructed.
        synchronized (sDataLock) {
            mInputPath = path;
            mInputSize = size;
            mCirrusUri = cirrusUri;
        }
    }

    /**
     * The HttpServerThread itself.  While not interrupted, listens on the
     * socket for new client connections and starts a client thread for each
     * of them.
     */
    @Override
    public void run() {
        Socket incomingSocket;
        DefaultHttpServerConnection incomingConnection;
        HttpService httpService;

        if (mSocket == null) {
            throw new IllegalStateException("Socket is null");
        }

        Log.verbose(LOGTAG, "Running http server thread");
        android.os.Process.setThreadPriority(
            android.os.Process.THREAD_PRIORITY_BACKGROUND
        );

        while (!Thread.interrupted()) {
            // Catch the passed socket if available.
            try {
                // Blocks here. shutdown() closing the socket is what breaks out of this call.
                incomingSocket = mSocket.accept();
                Log.verbose(LOGTAG, "Incoming connection from %s",
                    incomingSocket.getInetAddress().toString());

                // Parse into a connection.
                incomingConnection = new DefaultHttpServerConnection();
                incomingConnection.bind(incomingSocket, mParams);
            } catch (SocketException e) {
                // This can typically be caused by a timeout on the socket, or
                // by the socket being closed; either way the server thread ends.
                Log.warning(LOGTAG, "Socket error - probably a timeout");
                return;
            } catch (IOException e) {
                Log.error(LOGTAG, "IO exception", e);
                // The loop also ends on any other IO failure; nothing is retried.
                return;
            }

            // Give the client thread its essential parts.
            BasicHttpProcessor httpProc = new BasicHttpProcessor();
            // ResponseContent adds the length or transfer-encoding headers, and
            // ResponseConnControl adds the Connection header.
            httpProc.addInterceptor(new ResponseContent());
            httpProc.addInterceptor(new ResponseConnControl());
            ClientThread clientThread;

            // Takes a consistent snapshot of the current media for this connection only.
            synchronized (sDataLock) {
                clientThread = new ClientThread(
                    this, // reporter
                    incomingConnection,
                    mInputPath,
                    mInputSize,
                    mCirrusUri
                );
            }

            HttpRequestHandlerRegistry reg = new HttpRequestHandlerRegistry();
            // The "*" pattern sends every request path to this client's handler.
            reg.register("*", clientThread.getRequestHandler());

            httpService = new HttpService(
                httpProc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory()
            );
            httpService.setParams(mParams);
            httpService.setHandlerResolver(reg);
            clientThread.setHttpService(httpService);

            // Client thread is ready for processing.
            clientThread.start();

            // Save the thread.
            synchronized (mClientThreads) {
                mClientThreads.add(clientThread);
            }
        }
    }

    /**
     * Main server shutdown.
     */
    public void shutdown() {
        Log.verbose(LOGTAG, "Shutting down");

        // The order matters: stop the accept loop, interrupt clients, then close the socket, which
        // is what actually releases accept().
        cancelServerThread();
        killClientThreads();
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.error(LOGTAG, "Could not close socket");
        }
        mSocket = null;

        // Tear out the link between the server and actual request.
        reset(null, -1, null);
    }

    public void start() {
        // Call this at most once. Thread.start() throws IllegalThreadStateException on a second
        // call, and after shutdown() mServerThread is null.
        mServerThread.start();
    }
}
