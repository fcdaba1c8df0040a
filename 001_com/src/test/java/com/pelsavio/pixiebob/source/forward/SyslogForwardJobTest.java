/*
 * Runs the forwarder end to end against the started receiver. Each test stores servers and tasks
 * in the database, reloads the forwarder over HTTP, posts a DDI log and reads what arrives on
 * listeners bound to the loopback address. Rows carry the RUN prefix, so the cleanup after each
 * test deletes only this run's servers, and reloading afterwards drops them from the handler
 * before the next test. verifySyslogServer is checked separately on an open port, a closed port
 * and a name that cannot resolve.
 */
package com.pelsavio.pixiebob.source.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.source.RunningReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Logs forwarded to the syslog servers set in tb_syslog_forward_server, on listeners of the test.
 */
public class SyslogForwardJobTest {
    private static final String GUID = "GUID-FORWARD-TEST";
    /**
     * Random per run, so rows left by another run never match the LIKE pattern of the cleanup.
     */
    private static final String RUN = UUID.randomUUID().toString();
    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = RunningReceiver.start();
        RunningReceiver.registerDevice(GUID, false);
    }

    @After
    public void removeServers() throws Exception {
        RunningReceiver.update("DELETE FROM tb_syslog_forward_server WHERE name LIKE ?", RUN + "%");
        RunningReceiver.get("/server/forwarder/reload");
    }

    private static long addServer(String name, int port, int protocol, int format, int facility, int severity) throws Exception {
        RunningReceiver.update("INSERT INTO tb_syslog_forward_server (name, ip, port, protocol, format, is_enabled) "
                + "VALUES (?, '127.0.0.1', ?, ?, ?, 1)", RUN + name, port, protocol, format);
        RunningReceiver.update("INSERT INTO tb_syslog_forward_task (server_id, type, facility, severity) "
                + "SELECT id, 0, ?, ? FROM tb_syslog_forward_server WHERE name = ?", facility, severity, RUN + name);
        return context.getBean(JdbcTemplate.class).queryForObject(
                "SELECT id FROM tb_syslog_forward_server WHERE name = ?", Long.class, RUN + name);
    }

    @Test
    public void aStoredLogReachesAUdpServerAsCefAndATcpServerAsLeef() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket udp = new DatagramSocket(0, loopback); ServerSocket tcp = new ServerSocket(0, 5, loopback)) {
            // Receive and accept give up after 30 s instead of hanging when nothing is forwarded.
            udp.setSoTimeout(30000);
            tcp.setSoTimeout(30000);
            // Facility 3 and severity 4 give the syslog priority 3 × 8 + 4 = 28, the <28> checked
            // on the datagram.
            long udpServer = addServer("-udp", udp.getLocalPort(), 2, 0, 3, 4);
            // Facility 16 and severity 6 give 16 × 8 + 6 = 134, the <134> checked on the TCP line.
            long tcpServer = addServer("-tcp", tcp.getLocalPort(), 1, 1, 16, 6);
            // The reload answer lists the servers it loaded, so the TCP server's name must appear
            // in it.
            assertTrue(RunningReceiver.get("/server/forwarder/reload").contains(RUN + "-tcp"));
            ForwardQueueHandler handler = context.getBean(ForwardQueueHandler.class);
            long deadline = System.currentTimeMillis() + 20000;
            // The log is posted only once the handler reports a queue for both server ids, or
            // after 20 s.
            while (!(handler.getQueueCount().containsKey(udpServer) && handler.getQueueCount().containsKey(tcpServer))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }

            String line = "{\"device_info\":{\"device_guid\":\"" + GUID + "\",\"ProductName\":\"DDI\",\"ProductVersion\":\"5.1\"},"
                    + "\"log\":{\"id\":\"" + RUN + "\",\"logType\":\"CAV\",\"rt\":\"2026-12-17T09:30:00+0000\",\"src\":\"10.1.1.5\","
                    + "\"dst\":\"10.2.2.2\",\"interestedIp\":\"10.1.1.5\",\"interestedHost\":\"pc1\",\"severity\":\"8\","
                    + "\"cccaDestination\":\"" + RUN + ".example.com\"}}\n";
            // Exactly one line of the body must be accepted before anything is read from the
            // listeners.
            assertEquals(1, RunningReceiver.post("/v1/log/ddi", GUID, null, line.getBytes(StandardCharsets.UTF_8), false)
                    .count("succeededCount"));

            // A 65535 byte buffer holds any UDP datagram whole, so getLength gives the full CEF
            // line.
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            udp.receive(packet);
            String cef = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(cef, cef.startsWith("<28>"));
            // The ISO rt with its +0000 offset is rewritten in month, day, year and time form with
            // a GMT offset, and severity 8 is kept.
            assertTrue(cef, cef.contains("CEF:0|Pelsavio|DDI|5.1|100119|C&C Callback|8|rt=Dec 17 2026 09:30:00 GMT+00:00"));
            assertTrue(cef, cef.contains("cs2=" + RUN + ".example.com cs3Label=DestinationCountry cs3=private network"));

            try (Socket socket = tcp.accept()) {
                // The LEEF record ends with a line break, so one readLine takes it whole.
                String leef = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertTrue(leef, leef.startsWith("<134>"));
                assertTrue(leef, leef.contains("LEEF:1.0|Pelsavio|DDI|5.1|C&C Callback|devTime=Dec 17 2026 09:30:00 GMT+00:00"));
                assertTrue(leef, leef.contains("cccaDestination=" + RUN + ".example.com\tdstCountry=private network"));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void verifyTellsAListeningServerFromAClosedPort() throws Exception {
        ForwardQueueHandler handler = context.getBean(ForwardQueueHandler.class);
        try (ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Result 1 means a listener accepted the connection.
            assertEquals(1, handler.verifySyslogServer("127.0.0.1", tcp.getLocalPort(), 1).get("result"));
        }
        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on, which the check
        // reports as -2; the .invalid host cannot be resolved and gives -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        Map<String, Object> refused = handler.verifySyslogServer("127.0.0.1", closedPort, 1);
        assertEquals(-2, refused.get("result"));
        assertEquals(-1, handler.verifySyslogServer("no-such-host.invalid", 514, 2).get("result"));
    }
}
