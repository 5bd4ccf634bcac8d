/*
 * Builds one OpenSearch RestHighLevelClient from a tenant's OpenSearch settings and holds it as a
 * data source context of type OPENSEARCH. The constructor does all the setup: username and
 * password credentials, one host from host, port and scheme, and request settings for timeouts,
 * redirects, compression and URI normalising. Both close and disconnect close that one client,
 * while connect does nothing because the client is usable once built. create makes a new, separate
 * context from a full tenant config.
 */
package com.branodor.framework.data.opensearch.config;

import com.branodor.framework.common.config.datasources.DataSourceContext;
import com.branodor.framework.common.enums.DataSourceType;
import com.branodor.framework.common.pojo.TenantConfig;

import java.io.IOException;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;

@Getter
public class RestHighLevelClientDataSourceContext extends DataSourceContext {
    /**
     * Built once in the constructor and shared by every caller of this context until it is closed.
     */
    private final RestHighLevelClient restHighLevelClient;

    public RestHighLevelClientDataSourceContext(TenantConfig.OpenSearch openSearchConfig) {
        // Configuration de l'accès OpenSearch
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that challenges, here only
        // the one configured host.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(openSearchConfig.getUsername(), openSearchConfig.getPassword()));

        // Construction du RestClient avec des paramètres avancés
        RestClientBuilder builder = RestClient.builder(
                new HttpHost(openSearchConfig.getHost(), openSearchConfig.getPort(), openSearchConfig.getScheme())
                )
                .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    // Runs when the builder creates its async HTTP client, so the credentials
                    // apply to every request that client sends.
                    @Override
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                        return httpClientBuilder
                                .setDefaultCredentialsProvider(credentialsProvider);
                    }
                })
                .setRequestConfigCallback(requestConfigBuilder ->
                        requestConfigBuilder.setConnectTimeout(openSearchConfig.getConnectTimeout())
                                .setSocketTimeout(openSearchConfig.getSocketTimeout())
                                .setConnectionRequestTimeout(openSearchConfig.getConnectionRequestTimeout())
                                .setExpectContinueEnabled(openSearchConfig.isExpectContinueEnabled())
                                .setRedirectsEnabled(openSearchConfig.isRedirectsEnabled())
                                .setRelativeRedirectsAllowed(openSearchConfig.isRelativeRedirectsAllowed())
                                .setCircularRedirectsAllowed(openSearchConfig.isCircularRedirectsAllowed())
                                .setMaxRedirects(openSearchConfig.getMaxRedirects())
                                .setContentCompressionEnabled(openSearchConfig.isContentCompressionEnabled())
                                .setNormalizeUri(openSearchConfig.isNormalizeUri())
                );

        // The high-level client wraps the low-level RestClient the builder produces, so closing it
        // also closes those connections.
        this.restHighLevelClient = new RestHighLevelClient(builder);
    }

    /**
     * Returns the same instance as the Lombok getter getRestHighLevelClient; the wrapper calls
     * this name.
     */
    public RestHighLevelClient getClient() {
        return this.restHighLevelClient;
    }

    /**
     * Closes the client, as disconnect does; nothing calls it at the end of a request, since the
     * client is shared by all requests of the tenant.
     */
    public void close() throws IOException {
        restHighLevelClient.close();
    }

    public void connect() {
    }

    /**
     * SneakyThrows lets an IOException from close reach the caller without being declared.
     */
    @SneakyThrows
    public void disconnect() {
        this.restHighLevelClient.close();
    }

    public DataSourceType getType() {
        return DataSourceType.OPENSEARCH;
    }

    /**
     * Reads only the OpenSearch section of the given config; this instance and its client are left
     * untouched.
     */
    @Override
    public RestHighLevelClientDataSourceContext create(TenantConfig tenantConfig) {
        return new RestHighLevelClientDataSourceContext(tenantConfig.getOpenSearch());
    }
}
