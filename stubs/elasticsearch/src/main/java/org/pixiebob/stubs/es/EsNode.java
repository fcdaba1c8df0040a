// Stand-in for an outside program: a real single-node Elasticsearch 5.6 (transport port only),
// for local runs and tests. Not part of the application.
//
// Usage: EsNode [data-folder] [cluster-name] [transport-port]
// or the system properties standin.es.data, standin.es.cluster, standin.es.port.
// Defaults: /tmp/pixiebob/es, elasticsearch, 9300.
package org.pixiebob.stubs.es;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode extends Node {

    /**
     * A node built this way loads no plugins of its own, so the Netty4 plugin is passed in;
     * without it the "netty4" transport type set in main would not resolve.
     */
    public EsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class));
    }

    private static String arg(String[] args, int i, String property, String fallback) {
        if (args.length > i && !args[i].isEmpty()) {
            return args[i];
        }
        return System.getProperty(property, fallback);
    }

    public static void main(String[] args) throws Exception {
        Path home = Paths.get(arg(args, 0, "standin.es.data", "/tmp/pixiebob/es")).toAbsolutePath();
        String cluster = arg(args, 1, "standin.es.cluster", "elasticsearch");
        String port = arg(args, 2, "standin.es.port", "9300");

        // Unlike a default Elasticsearch 5.6 node, this one turns off the system call filter and
        // HTTP, binds to loopback only, and never joins other nodes.
        Settings settings = Settings.builder()
                .put("cluster.name", cluster)
                .put("node.name", "es-standin")
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .put("transport.type", "netty4")
                .put("http.enabled", false)
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", port)
                .put("discovery.type", "single-node")
                .put("node.max_local_storage_nodes", 1)
                .put("bootstrap.system_call_filter", false)
                .build();

        final EsNode node = new EsNode(settings);
        final CountDownLatch forever = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                System.err.println("ES stand-in: error while closing: " + e);
            }
        }, "es-standin-shutdown"));
        node.start();

        // A single node never allocates replicas, so every index gets none; a high order wins
        // over templates that the application may install.
        node.client().admin().indices().preparePutTemplate("standin-no-replicas")
                .setTemplate("*")
                .setOrder(1000)
                .setSettings(Settings.builder().put("index.number_of_replicas", 0))
                .get();

        ClusterHealthStatus status = node.client().admin().cluster().prepareHealth()
                .setWaitForGreenStatus().get().getStatus();
        System.out.println("ES stand-in started on 127.0.0.1:" + port + " (cluster " + cluster
                + ", data " + home + ", health " + status + ")");
        System.out.flush();
        forever.await();
    }
}
