// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.fulltext.storage.highlevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Gives the REST client of a search server. The host reads the address from its full-text
 * configuration of the region; here the setting {@code es.test.address} (host:port[,host:port])
 * gives it for every region. One client is kept per address.
 */
public class HighLevelAccess {
    public static final String ADDRESS_PROPERTY = "es.test.address";

    private static final Map<String, RestHighLevelClient> CLIENTS = new ConcurrentHashMap<>();

    private HighLevelAccess() {
    }

    public static RestHighLevelClient createRestHighLevelClient(String region) {
        String address = System.getProperty(ADDRESS_PROPERTY, "127.0.0.1:9200");
        return CLIENTS.computeIfAbsent(address, a -> {
            String[] parts = a.split(",");
            HttpHost[] hosts = new HttpHost[parts.length];
            for (int i = 0; i < parts.length; i++) {
                hosts[i] = HttpHost.create(parts[i].trim());
            }
            // daemon I/O threads, so that a run ends when its main thread does
            return new RestHighLevelClient(RestClient.builder(hosts).setHttpClientConfigCallback(b -> b.setThreadFactory(r -> {
                Thread thread = new Thread(r, "es-client");
                thread.setDaemon(true);
                return thread;
            })));
        });
    }
}
