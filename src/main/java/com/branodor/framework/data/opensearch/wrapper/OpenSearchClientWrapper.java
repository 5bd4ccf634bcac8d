/*
 * Stores and reads typed documents in OpenSearch, with Jackson doing the mapping both ways: writes
 * turn the object into a Map used as the request source, and reads turn each source map back into
 * the given class. Every call goes through the client of the injected data source context with
 * default request options. The three search methods share one shape: build a query, set the hit
 * offset and page size, run it, convert the hits, then wrap them with page counts in a
 * PageResponse. Bulk indexing takes each document's id from a public getId method found by
 * reflection.
 */
package com.branodor.framework.data.opensearch.wrapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branodor.framework.common.pojo.PageResponse;
import com.branodor.framework.data.opensearch.config.RestHighLevelClientDataSourceContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.delete.DeleteResponse;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.update.UpdateRequest;
import org.opensearch.action.update.UpdateResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class OpenSearchClientWrapper<T> {
    /**
     * Every request uses this context's client, so all calls reach the cluster that context was
     * built for.
     */
    private final RestHighLevelClientDataSourceContext restHighLevelClientDataSource;
    private final ObjectMapper objectMapper;

    /**
     * The returned id is read from the index response rather than echoed from the argument.
     */
    public String indexDocument(String id, final T document, String indexName) throws IOException {
        IndexRequest request = new IndexRequest(indexName)
                .id(id)
                .source(objectMapper.convertValue(document, Map.class));
        return restHighLevelClientDataSource.getClient().index(request, RequestOptions.DEFAULT).getId();
    }

    /**
     * Returns false if any item fails, without saying which; an empty list sends nothing and
     * returns true.
     */
    public boolean bulkIndex(List<T> documents, String indexName, Class<T> documentClass) throws IOException {
        if (documents.isEmpty()) {
            return true;
        }
        BulkRequest bulkRequest = new BulkRequest();

        for (T document : documents) {
            // Ids are all read before anything is sent, so one document whose getId is missing or
            // not a String aborts the whole batch with a RuntimeException.
            String id = getIdFromDocument(document, indexName, documentClass); // Extract ID from the document
            IndexRequest indexRequest = new IndexRequest(indexName)
                    .id(id)
                    .source(objectMapper.convertValue(document, Map.class));

            bulkRequest.add(indexRequest);
        }

        BulkResponse bulkResponse = restHighLevelClientDataSource.getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
        // hasFailures reports item-level failures; the bulk call itself already succeeded if it
        // got here.
        return !bulkResponse.hasFailures();
    }

    /**
     * Looks up a public no-argument getId on documentClass and casts its result to String; any
     * reflective or cast failure is rethrown as a RuntimeException with the cause attached.
     */
    private String getIdFromDocument(T document, String indexName, Class<T> documentClass) {
        try {
            return (String) documentClass.getMethod("getId").invoke(document);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get ID from document", e);
        }
    }


    public T getDocument(final String id, String indexName, Class<T> documentClass) throws IOException {
        GetRequest getRequest = new GetRequest(indexName, id);
        GetResponse response = restHighLevelClientDataSource.getClient().get(getRequest, RequestOptions.DEFAULT);
        Map<String, Object> source = response.getSourceAsMap();

        // A response with no source, as for an id that is not stored, gives a null result instead
        // of an exception.
        if (Objects.isNull(source))
            return null;

        return mapToDocument(source, documentClass);
    }

    /**
     * Only the fields present in the converted map are merged into the stored document, so the
     * mapper's null-inclusion setting decides whether null fields overwrite stored values.
     */
    public boolean updateDocument(final String id, final T partialDocument, String indexName) throws IOException {
        UpdateRequest request = new UpdateRequest(indexName, id)
                .doc(objectMapper.convertValue(partialDocument, Map.class));

        UpdateResponse response = restHighLevelClientDataSource.getClient().update(request, RequestOptions.DEFAULT);
        // True only for status 200; any other status gives false.
        return response.status().getStatus() == RestStatus.OK.getStatus();
    }

    public boolean deleteDocument(final String id, String indexName) throws IOException {
        DeleteRequest request = new DeleteRequest(indexName, id);
        DeleteResponse response = restHighLevelClientDataSource.getClient().delete(request, RequestOptions.DEFAULT);
        return response.status().getStatus() == RestStatus.OK.getStatus();
    }

    // Recherche avec MatchQuery et pagination
    public PageResponse<T> searchByMatch(final String field, final String value, final int size, final int from, String indexName, Class<T> documentClass) throws IOException {
        // from is a hit offset, not a page number, and size must be above zero because the page
        // index below is from / size.
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        searchSourceBuilder
                .query(QueryBuilders.matchQuery(field, value))
                .from(from)
                .size(size);

        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClientDataSource.getClient().search(searchRequest, RequestOptions.DEFAULT);

        List<T> results = extractResults(searchResponse, documentClass);
        long totalElements = searchResponse.getHits().getTotalHits().value;
        // Example: 45 hits with size 10 gives ceil(4.5) = 5 pages.
        int totalPages = (int) Math.ceil((double) totalElements / size);

        // The page index is integer division: from 20 with size 10 is page 2, and from 25 also
        // gives 2, so offsets not aligned to size round down.
        return new PageResponse<>(results, totalPages, totalElements, size, from / size);
    }

    // Recherche avec TermQuery et pagination
    public PageResponse<T> searchByTerm(final String field, final String value, final int size, final int from, String indexName, Class<T> documentClass) throws IOException {
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        searchSourceBuilder
                .query(QueryBuilders.termQuery(field, value))
                .from(from)
                .size(size);

        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClientDataSource.getClient().search(searchRequest, RequestOptions.DEFAULT);

        List<T> results = extractResults(searchResponse, documentClass);
        long totalElements = searchResponse.getHits().getTotalHits().value;
        int totalPages = (int) Math.ceil((double) totalElements / size);

        return new PageResponse<>(results, totalPages, totalElements, size, from / size);
    }

    // Recherche avec une requête fournie et pagination
    public PageResponse<T> searchWithPagination(final QueryBuilder query, final int size, final int from, String indexName, Class<T> documentClass) throws IOException {
        // The caller supplies any query; offsets, page counts and page index work exactly as in
        // searchByMatch.
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

        searchSourceBuilder
                .query(query)
                .from(from)
                .size(size);

        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClientDataSource.getClient().search(searchRequest, RequestOptions.DEFAULT);

        List<T> results = extractResults(searchResponse, documentClass);
        long totalElements = searchResponse.getHits().getTotalHits().value;
        int totalPages = (int) Math.ceil((double) totalElements / size);

        return new PageResponse<>(results, totalPages, totalElements, size, from / size);
    }

    private List<T> extractResults(SearchResponse searchResponse, Class<T> documentClass) {
        List<T> results = new ArrayList<>();
        // Keeps hits in the order the search returned them, and holds only the current page's
        // hits.
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            results.add(mapToDocument(hit.getSourceAsMap(), documentClass));
        }
        return results;
    }

    private T mapToDocument(Map<String, Object> source, Class<T> documentClass) {
        // convertValue throws an IllegalArgumentException when a source field cannot be mapped
        // onto documentClass, for example an unknown property if the mapper rejects those.
        return objectMapper.convertValue(source, documentClass);
    }
}
