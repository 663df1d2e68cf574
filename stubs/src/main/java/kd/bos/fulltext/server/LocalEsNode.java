// Replaces the host's search cluster: a real Elasticsearch 7.6.2 node started in this JVM.
package kd.bos.fulltext.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import kd.bos.fulltext.storage.highlevel.HighLevelAccess;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * One single-node cluster on loopback, on a free port, with its data in a temp folder (removed at
 * exit). {@link #start()} starts it once per JVM and points {@code es.test.address} at it.
 * Plug-ins: HTTP (Netty4), delete by query (reindex) and the stand-in analysis parts.
 */
public final class LocalEsNode {
    private static String address;

    private LocalEsNode() {
    }

    private static class EmbeddedNode extends Node {
        EmbeddedNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "local"),
                    Arrays.asList(Netty4Plugin.class, ReindexPlugin.class, StandInAnalysisPlugin.class), true);
        }
    }

    public static synchronized String start() {
        if (address != null) {
            return address;
        }
        try {
            System.setProperty("es.set.netty.runtime.available.processors", "false");
            // run the node as a production node does: its internal assertions (e.g. on cgroup v1 files) stay off under -ea
            LocalEsNode.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
            Path home = Files.createTempDirectory("es-node");
            Settings settings = Settings.builder()
                    .put("path.home", home.toString())
                    .put("cluster.name", "kd-local")
                    .put("node.name", "local")
                    .put("discovery.type", "single-node")
                    .put("network.host", "127.0.0.1")
                    .put("http.port", "0")
                    .put("transport.port", "0")
                    .put("cluster.routing.allocation.disk.threshold_enabled", false)
                    .build();
            Node node = new EmbeddedNode(settings).start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(node, home)));
            address = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().toString();
            System.setProperty(HighLevelAccess.ADDRESS_PROPERTY, address);
            return address;
        } catch (Exception e) {
            throw new IllegalStateException("search node did not start", e);
        }
    }

    private static void stop(Node node, Path home) {
        try {
            node.close();
            node.awaitClose(10, TimeUnit.SECONDS);
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        } catch (Exception e) {
            System.err.println("search node stop: " + e);
        }
    }
}
