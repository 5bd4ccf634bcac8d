package stubs;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

/**
 * Stands in for an OpenSearch server: a real single-node OpenSearch 2.19.7, embedded from its Maven
 * packages, with its HTTP and transport layer from the Netty 4 plugin and its data in a temp folder.
 * Usage: OpenSearchStub host httpPort transportPort
 */
public class OpenSearchStub extends Node {

    private OpenSearchStub(Environment environment) {
        // Loads only the Netty 4 plugin, unlike a packaged server, which also loads its bundled
        // modules.
        super(environment, List.of(Netty4Plugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("opensearch-stub").toString())
                .put("network.host", args[0])
                .put("http.port", args[1])
                .put("transport.port", args[2])
                .put("discovery.type", "single-node")
                .build();
        new OpenSearchStub(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "stub")).start();
        Thread.currentThread().join();
    }
}
