/*
 * Uses Redis, MongoDB, OpenSearch and PostgreSQL through the framework's services against live
 * servers. Each test runs inside a demo-tenant request, so the data source contexts resolve for
 * that tenant. Every key, document id, index and row carries the run suffix, which differs per
 * test instance, so repeated runs against the same servers do not collide. The last test writes in
 * one request and reads in a second, which works only if the tenant's shared contexts outlive the
 * end of a request.
 */
package com.branodor.framework.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.DemoTenant;
import com.branodor.framework.common.config.TenantFilter;
import com.branodor.framework.common.pojo.PageResponse;
import com.branodor.framework.common.pojo.TenantConfig;
import com.branodor.framework.data.mongodb.MongoDbContext;
import com.branodor.framework.data.mongodb.MongoService;
import com.branodor.framework.data.opensearch.config.RestHighLevelClientDataSourceContext;
import com.branodor.framework.data.opensearch.wrapper.OpenSearchClientWrapper;
import com.branodor.framework.data.postgres.config.PostgresDataSourceContext;
import com.branodor.framework.data.redis.config.RedisTemplateDataSourceContext;
import com.branodor.framework.data.redis.service.RedisService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.opensearch.action.admin.indices.refresh.RefreshRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.RedisKeyValueAdapter;

/**
 * Redis, MongoDB, OpenSearch and PostgreSQL as other code of the framework uses them, inside
 * requests of the demo tenant, against the servers that stubs/start.sh runs.
 */
@SpringBootTest
class TenantDataSourcesTest {

    /**
     * One payload type serves every store. Lombok's equals compares id, title and tag, and the
     * isEqualTo checks below rely on that.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Doc {
        private String id;
        private String title;
        private String tag;
    }

    @Autowired
    private TenantFilter tenantFilter;
    @Autowired
    private RedisService redisService;
    @Autowired
    private RedisTemplateDataSourceContext redisContext;
    @Autowired
    private RedisKeyValueAdapter redisKeyValueAdapter;
    @Autowired
    private MongoService mongoService;
    @Autowired
    private OpenSearchClientWrapper<Doc> openSearch;
    @Autowired
    private RestHighLevelClientDataSourceContext openSearchContext;
    @Autowired
    private PostgresDataSourceContext postgresContext;

    /**
     * JUnit creates a new instance for each test method, so each test gets its own eight
     * characters taken from a random UUID.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    private void inDemoRequest(DemoTenant.Body body) throws Exception {
        DemoTenant.request(tenantFilter, body);
    }

    @Test
    void redisKeepsValuesExpiringValuesAndLists() throws Exception {
        inDemoRequest(() -> {
            // update overwrites the value stored by add under the same key, so the title read back
            // is "Updated".
            redisService.add("doc-" + run, new Doc("d1", "Redis", "kv"));
            assertThat(redisService.get("doc-" + run, Doc.class)).isEqualTo(new Doc("d1", "Redis", "kv"));
            redisService.update("doc-" + run, new Doc("d1", "Updated", "kv"));
            assertThat(redisService.get("doc-" + run, Doc.class).getTitle()).isEqualTo("Updated");

            redisService.addWithExpiration("brief-" + run, "soon gone", 60, TimeUnit.SECONDS);
            // getExpire gives the remaining time in seconds. Any value from 1 to 60 shows that the
            // 60-second expiry was set and has not yet run out.
            assertThat(redisContext.getRedisTemplate().getExpire("brief-" + run)).isBetween(1L, 60L);

            // Two addList calls on one key append to each other, so the list reads a, b, c in
            // insertion order, not just c.
            redisService.addList("list-" + run, List.of("a", "b"));
            redisService.addList("list-" + run, List.of("c"));
            assertThat(redisService.<String>getList("list-" + run)).containsExactly("a", "b", "c");

            // Deleting the doc key leaves the list key in place, and get on the deleted key
            // returns null rather than throwing.
            redisService.delete("doc-" + run);
            assertThat(redisService.exists("doc-" + run)).isFalse();
            assertThat(redisService.exists("list-" + run)).isTrue();
            assertThat(redisService.get("doc-" + run, Doc.class)).isNull();
        });
    }

    @Test
    void keyValueAdapterStoresAndReadsAnObjectInAKeyspace() throws Exception {
        inDemoRequest(() -> {
            // The keyspace is the class's full name, and put, get, delete and contains must all
            // use that same keyspace to reach the object.
            String keyspace = Doc.class.getName();
            redisKeyValueAdapter.put("k-" + run, new Doc("k-" + run, "Adapter", "kv"), keyspace);
            assertThat(redisKeyValueAdapter.get("k-" + run, keyspace, Doc.class)).isEqualTo(new Doc("k-" + run, "Adapter", "kv"));
            redisKeyValueAdapter.delete("k-" + run, keyspace);
            assertThat(redisKeyValueAdapter.contains("k-" + run, keyspace)).isFalse();
        });
    }

    @Test
    void mongoSavesDocumentsAndFindsThemByIdAndQuery() throws Exception {
        inDemoRequest(() -> {
            // Both documents carry tag = run, so the query by tag finds exactly these two even if
            // earlier runs left documents behind.
            mongoService.save(new Doc("m1-" + run, "First", run));
            mongoService.save(new Doc("m2-" + run, "Second", run));

            assertThat(mongoService.findOneById("m2-" + run, Doc.class)).contains(new Doc("m2-" + run, "Second", run));
            Query byTag = new Query(Criteria.where("tag").is(run));
            assertThat(mongoService.findAll(byTag, Doc.class)).extracting(Doc::getTitle).containsExactlyInAnyOrder("First", "Second");
            assertThat(mongoService.findOne(new Query(Criteria.where("title").is("Second").and("tag").is(run)), Doc.class))
                    .map(Doc::getId).contains("m2-" + run);
            // A query that matches nothing returns an empty Optional, not an exception.
            assertThat(mongoService.findOne(new Query(Criteria.where("tag").is("none-" + run)), Doc.class)).isEmpty();
        });
        // Builds a MongoDB context outside any request from settings whose user and password
        // contain @, : and /, then disconnects it. This step passes as long as neither the
        // constructor nor disconnect throws.
        new MongoDbContext(new ObjectMapper().convertValue(Map.of("host", "127.0.0.1", "port", 27017, "database", "demo",
                "username", "de@mo", "password", "p@ss:w/rd"), TenantConfig.Mongodb.class)).disconnect();
    }

    @Test
    void openSearchIndexesUpdatesDeletesAndPagesSearches() throws Exception {
        String index = "docs-" + run;
        inDemoRequest(() -> {
            // indexDocument returns the id the document was stored under, here o1.
            assertThat(openSearch.indexDocument("o1", new Doc("o1", "alpha beta", "first"), index)).isEqualTo("o1");
            assertThat(openSearch.bulkIndex(List.of(new Doc("o2", "alpha gamma", "second"),
                    new Doc("o3", "alpha delta", "second")), index, Doc.class)).isTrue();
            assertThat(openSearch.updateDocument("o3", new Doc("o3", "alpha epsilon", "second"), index)).isTrue();
            // A refresh makes the three documents and the update visible to search now. Without
            // it, the search counts below could come back short.
            openSearchContext.getClient().indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);

            assertThat(openSearch.getDocument("o3", index, Doc.class)).isEqualTo(new Doc("o3", "alpha epsilon", "second"));
            assertThat(openSearch.getDocument("missing", index, Doc.class)).isNull();

            // Three titles contain alpha. At two per page, that is ceil(3 / 2) = 2 pages, and the
            // page returned is numbered 1 counting from 0, so it is the last page, holding the
            // single remaining hit.
            PageResponse<Doc> page = openSearch.searchByMatch("title", "alpha", 2, 2, index, Doc.class);
            assertThat(page.getTotalElements()).isEqualTo(3);
            assertThat(page.getTotalPages()).isEqualTo(2);
            assertThat(page.getPage()).isEqualTo(1);
            assertThat(page.getResults()).hasSize(1);
            // A term query is not analysed, so it targets the keyword subfield that dynamic
            // mapping adds. Only o2 and o3 carry the tag "second".
            assertThat(openSearch.searchByTerm("tag.keyword", "second", 10, 0, index, Doc.class).getTotalElements()).isEqualTo(2);
            // Only o2's title still contains gamma. o3's was changed to epsilon, and o1's reads
            // "alpha beta".
            assertThat(openSearch.searchWithPagination(QueryBuilders.matchQuery("title", "gamma"), 10, 0, index, Doc.class)
                    .getResults()).extracting(Doc::getId).containsExactly("o2");

            // The first delete finds o1 and returns true. The second finds nothing and returns
            // false.
            assertThat(openSearch.deleteDocument("o1", index)).isTrue();
            assertThat(openSearch.deleteDocument("o1", index)).isFalse();
        });
    }

    @Test
    void postgresDataSourceRunsParameterisedStatements() throws Exception {
        inDemoRequest(() -> {
            // try-with-resources hands the connection back to the data source when the block ends.
            try (Connection connection = postgresContext.getPostgresDataSource().getConnection()) {
                // IF NOT EXISTS lets every run share the table, and the run id keeps their rows
                // apart.
                connection.createStatement().execute("CREATE TABLE IF NOT EXISTS notes (id text PRIMARY KEY, body text)");
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO notes (id, body) VALUES (?, ?)")) {
                    insert.setString(1, run);
                    // The apostrophe goes in as a bound parameter and must come back unchanged.
                    insert.setString(2, "it's stored");
                    insert.executeUpdate();
                }
                try (PreparedStatement select = connection.prepareStatement("SELECT body FROM notes WHERE id = ?")) {
                    select.setString(1, run);
                    ResultSet resultSet = select.executeQuery();
                    assertThat(resultSet.next()).isTrue();
                    assertThat(resultSet.getString(1)).isEqualTo("it's stored");
                }
            }
        });
    }

    @Test
    void twoRequestsInARowOfOneTenantBothWork() throws Exception {
        String index = "again-" + run;
        // This request ends through requestCompleted, which runs the request scope's destruction
        // callbacks before the next request starts.
        inDemoRequest(() -> {
            redisService.add("again-" + run, "first request");
            openSearch.indexDocument("a1", new Doc("a1", "kept", "again"), index);
        });
        inDemoRequest(() -> {
            // Reading back what the first request wrote shows that the tenant's Redis and
            // OpenSearch connections survived the end of that request.
            assertThat(redisService.get("again-" + run, String.class)).isEqualTo("first request");
            assertThat(openSearch.getDocument("a1", index, Doc.class).getTitle()).isEqualTo("kept");
        });
    }
}
