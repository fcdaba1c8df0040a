/*
 * Shares one running receiver across all test classes of a JVM and acts as a device towards it.
 * start boots the Spring application once, on a free port, after writing the API key to
 * PostgreSQL; registerDevice, document, post and get call start first, so they can be used in any
 * order. update and registerDevice write straight to the database over JDBC with the datasource
 * settings from receiver.properties. document reads Elasticsearch through the context's
 * TransportClient, and post and get send HTTP requests to the embedded server. A challenge is the
 * SHA-512 hex of GUID, timestamp and API_KEY.
 */
package com.pelsavio.pixiebob.source;

import com.google.gson.Gson;
import com.pelsavio.pixiebob.source.endpoint.ServerController;
import com.pelsavio.pixiebob.source.service.DeviceRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.NoShardAvailableActionException;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.IndexNotFoundException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Test helper: starts the receiver once per test JVM as PixiebobLogReceiver.main does, against the
 * PostgreSQL and Elasticsearch that bin/services.sh starts, and talks to it as a device does.
 */
public final class RunningReceiver {
    /**
     * start writes this key to tb_system_settings and challenge hashes it, so the server and the
     * test client use the same key.
     */
    public static final String API_KEY = "test-api-key";
    /**
     * Directory that holds conf/receiver.properties; when the pixiebob.home system property is
     * unset, it is the parent of the working directory.
     */
    private static final String HOME = System.getProperty("pixiebob.home", "..");
    /**
     * Null until the first start; afterwards, every caller gets this same context back.
     */
    private static ConfigurableApplicationContext context;
    /**
     * The port that the embedded container chose; it is set in start and used by post and get.
     */
    private static int port;

    private RunningReceiver() {
    }

    /**
     * synchronized together with the null check makes the application boot only once, even when
     * several callers arrive at the same time; later calls just return the context.
     */
    public static synchronized ConfigurableApplicationContext start() throws Exception {
        if (context == null) {
            // the importer's folder is made by bin/start.sh for a real start
            new File(System.getProperty("pixiebob.data", "/tmp/pixiebob"), "log/DDI/working").mkdirs();
            // the key is cached when the context starts, so it is set first
            update("UPDATE tb_system_settings SET value = ? WHERE key = 'api_key'", API_KEY);
            // --server.port=0 lets the embedded container pick a free port, which is read back
            // from the container two lines below.
            context = new SpringApplication(PixiebobLogReceiver.class).run(
                    "--logReceiverConfig=file:" + HOME + "/conf/receiver.properties", "--server.port=0");
            context.getBean(ServerController.class).resetScheduler();
            port = ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer().getPort();
        }
        return context;
    }

    public static void registerDevice(String guid, boolean vasoSource) throws Exception {
        // Upsert: for a GUID that already exists, only components_info changes. For example,
        // vasoSource false stores {"capability":{"vaso":{"as_source":false}}}, and ?::json casts
        // that string parameter to PostgreSQL json.
        update("INSERT INTO tb_device_info (guid, host_name, device_ips, product_type, product_version, components_info) "
                + "VALUES (?, 'test-device', '{127.0.0.1}', 'DDI', '5.1', ?::json) "
                + "ON CONFLICT (guid) DO UPDATE SET components_info = EXCLUDED.components_info",
                guid, "{\"capability\":{\"vaso\":{\"as_source\":" + vasoSource + "}}}");
        // The row was written outside the application, so the context's DeviceRepository is
        // reloaded before the device is used in requests.
        start().getBean(DeviceRepository.class).reload();
    }

    /**
     * Opens a new JDBC connection on each call and runs one statement. It does not need the
     * context, which is why start can use it before the application exists.
     */
    public static void update(String sql, Object... values) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(HOME + "/conf/receiver.properties")) {
            config.load(in);
        }
        try (Connection connection = DriverManager.getConnection(config.getProperty("spring.datasource.url"),
                config.getProperty("spring.datasource.username"), config.getProperty("spring.datasource.password"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so values[0] fills the first "?".
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * The source of a document in Elasticsearch; null while it, or its index or shard, is not there yet.
     */
    public static Map<String, Object> document(String index, String type, String id) throws Exception {
        try {
            GetResponse response = start().getBean(TransportClient.class).prepareGet(index, type, id).get();
            // A missing document gives null, just like a missing index or shard, so callers can
            // poll until the result is not null.
            return response.isExists() ? response.getSource() : null;
        } catch (IndexNotFoundException | NoShardAvailableActionException notYet) {
            return null;
        }
    }

    public static String challenge(String guid, String timestamp) {
        // For example, guid "G" and timestamp "100" hash the string "G100test-api-key".
        return DigestUtils.sha512Hex(guid + timestamp + API_KEY);
    }

    /**
     * POSTs body with the device headers; a null challenge is replaced by the right one.
     */
    public static Response post(String path, String guid, String challenge, byte[] body, boolean gzip) throws Exception {
        start();
        // Seconds since the epoch. The same string goes into the timestamp header and into the
        // default challenge, so the two agree.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Pixiebob-DeviceGUID", guid);
        connection.setRequestProperty("X-Pixiebob-Timestamp", timestamp);
        connection.setRequestProperty("X-Pixiebob-Challenge", challenge != null ? challenge : challenge(guid, timestamp));
        if (gzip) {
            connection.setRequestProperty("X-Content-Encoding", "gzip");
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on error statuses, so for 4xx and 5xx the
        // error stream is read instead, which keeps the JSON body of a rejection readable.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        IOUtils.copy(in, content);
        // Gson turns a raw Map target into nested maps and reads every JSON number as Double,
        // which is why code and count go through Number.
        return new Response(status, new Gson().fromJson(new String(content.toByteArray(), StandardCharsets.UTF_8), Map.class));
    }

    public static String get(String path) throws Exception {
        start();
        try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Holds the HTTP status and the JSON reply seen as groups of named values. code reads
     * info.code and count reads data.<name>; both throw NullPointerException if the group is
     * missing.
     */
    public static class Response {
        public final int status;
        public final Map<String, Map<String, Object>> body;

        Response(int status, Map body) {
            this.status = status;
            this.body = body;
        }

        public int code() {
            return ((Number) body.get("info").get("code")).intValue();
        }

        public int count(String name) {
            return ((Number) body.get("data").get(name)).intValue();
        }
    }
}
