package com.cloudbees.syslog.sender;

import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.SyslogMessage;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends syslog messages over TCP, or over TLS when ssl is set. The connection is opened on demand
 * and, after a failed send, opened again for the next message. A message in RFC 5425 format
 * carries its own octet count; a message in any other format ends with a newline.
 *
 * This class takes the place of the library's class of the same name, which cannot verify the
 * server's host name, set a read timeout or connect ahead of the first message.
 */
public class TcpSyslogMessageSender extends AbstractSyslogMessageSender implements Closeable {

    private String syslogServerHostname = DEFAULT_SYSLOG_HOST;
    private int syslogServerPort = DEFAULT_SYSLOG_PORT;
    private boolean ssl;
    private boolean verifyHost;
    private int socketConnectTimeoutInMillis = 500;
    /**
     * Zero means no timeout. The default bounds the TLS handshake with a server that accepts the
     * connection but never answers, for example a plain TCP syslog server.
     */
    private int soTimeoutInMillis = 10000;

    private Socket socket;
    private Writer writer;

    /**
     * A failure closes the connection and is thrown on; the message is not sent again here.
     */
    @Override
    public synchronized void sendMessage(SyslogMessage message) throws IOException {
        sendCounter.incrementAndGet();
        long start = System.nanoTime();
        try {
            ensureSyslogServerConnection();
            message.toSyslogMessage(messageFormat, writer);
            if (messageFormat != MessageFormat.RFC_5425) {
                writer.write('\n');
            }
            writer.flush();
        } catch (IOException | RuntimeException e) {
            sendErrorCounter.incrementAndGet();
            closeConnection();
            throw e;
        } finally {
            sendDurationInNanosCounter.addAndGet(System.nanoTime() - start);
        }
    }

    /**
     * Connects unless a connection is open. With ssl the TLS handshake is done here too, and with
     * verifyHost the server certificate must match the host name. A failure is thrown as an
     * IOException whose cause is the original error (for example UnknownHostException,
     * ConnectException or SSLHandshakeException).
     */
    public synchronized void ensureSyslogServerConnection() throws IOException {
        if (socket != null && socket.isConnected() && !socket.isClosed()) {
            return;
        }
        closeConnection();

        Socket newSocket = new Socket();
        try {
            InetAddress address = InetAddress.getByName(syslogServerHostname);
            newSocket.setKeepAlive(true);
            newSocket.connect(new InetSocketAddress(address, syslogServerPort), socketConnectTimeoutInMillis);
            newSocket.setSoTimeout(soTimeoutInMillis);

            if (ssl) {
                // The host name given here is the one the certificate is checked against.
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(newSocket, syslogServerHostname, syslogServerPort, true);
                if (verifyHost) {
                    SSLParameters parameters = sslSocket.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(parameters);
                }
                newSocket = sslSocket;
                sslSocket.startHandshake();
            }

            writer = new BufferedWriter(new OutputStreamWriter(newSocket.getOutputStream(), UTF_8));
            socket = newSocket;
        } catch (IOException e) {
            try {
                newSocket.close();
            } catch (IOException ignored) {
                // the connect error is the one that matters
            }
            throw new IOException("Exception connecting to " + syslogServerHostname + ":" + syslogServerPort, e);
        }
    }

    @Override
    public void setSyslogServerHostname(String syslogServerHostname) {
        this.syslogServerHostname = syslogServerHostname;
    }

    @Override
    public void setSyslogServerPort(int syslogServerPort) {
        this.syslogServerPort = syslogServerPort;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * Only used with ssl: checks that the server certificate was issued for the host name.
     */
    public void setVerifyHost(boolean verifyHost) {
        this.verifyHost = verifyHost;
    }

    public void setSocketConnectTimeoutInMillis(int socketConnectTimeoutInMillis) {
        this.socketConnectTimeoutInMillis = socketConnectTimeoutInMillis;
    }

    /**
     * Read timeout of the socket, which also bounds the TLS handshake.
     */
    public void setSoTimeoutInMillis(int soTimeoutInMillis) {
        this.soTimeoutInMillis = soTimeoutInMillis;
    }

    @Override
    public synchronized void close() throws IOException {
        closeConnection();
    }

    private void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.warn("Exception closing the connection to " + syslogServerHostname + ":" + syslogServerPort, e);
            }
        }
        socket = null;
        writer = null;
    }
}
