package com.cloudbees.syslog.sender;

import com.cloudbees.syslog.SyslogMessage;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends each syslog message as one UDP datagram.
 *
 * This class takes the place of the library's class of the same name, which has no way to check
 * the server address ahead of the first message.
 */
public class UdpSyslogMessageSender extends AbstractSyslogMessageSender implements Closeable {

    private String syslogServerHostname = DEFAULT_SYSLOG_HOST;
    private int syslogServerPort = DEFAULT_SYSLOG_PORT;

    private DatagramSocket datagramSocket;
    private InetAddress syslogServerAddress;

    @Override
    public synchronized void sendMessage(SyslogMessage message) throws IOException {
        sendCounter.incrementAndGet();
        long start = System.nanoTime();
        try {
            ensureSyslogServerConnection();
            byte[] bytes = message.toSyslogMessage(messageFormat).getBytes(UTF_8);
            datagramSocket.send(new DatagramPacket(bytes, bytes.length, syslogServerAddress, syslogServerPort));
        } catch (IOException | RuntimeException e) {
            sendErrorCounter.incrementAndGet();
            throw e;
        } finally {
            sendDurationInNanosCounter.addAndGet(System.nanoTime() - start);
        }
    }

    /**
     * Resolves the server host name (again on each call, so a changed address is followed) and
     * opens the local socket if needed. UDP has no connection, so a reachable server is not
     * checked. A failure is thrown as an IOException whose cause is the original error (for
     * example UnknownHostException).
     */
    public synchronized void ensureSyslogServerConnection() throws IOException {
        try {
            syslogServerAddress = InetAddress.getByName(syslogServerHostname);
            if (datagramSocket == null || datagramSocket.isClosed()) {
                datagramSocket = new DatagramSocket();
            }
        } catch (IOException e) {
            throw new IOException("Exception preparing to send to " + syslogServerHostname + ":" + syslogServerPort, e);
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

    @Override
    public synchronized void close() throws IOException {
        if (datagramSocket != null) {
            datagramSocket.close();
            datagramSocket = null;
        }
    }
}
