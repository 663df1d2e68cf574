/*
 * Wraps the Elasticsearch high-level REST client in static calls for index administration, bulk
 * writes, updates and deletes by query, counting, paged search and completion suggestions. The
 * public methods take the client from the caller and share only the default request options.
 * Client and server errors are mostly turned by esError into a KDException naming the operation
 * and index. query builds on search. batchSave, batchUpdate, bulkDelete and updateByQuery all send
 * through bulk, which collects failed items instead of throwing on them.
 */
package kd.scm.common.es.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.scm.common.es.constant.EsConstants;
import kd.scm.common.es.storage.BizEsErrorCode;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSortField;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.PutMappingRequest;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;

/**
 * ES高级客户端的REST操作.
 * ES 7 keeps one mapping type per index, so the type names the callers pass are not sent.
 * Failures of the client or the server are thrown as KDException(esException).
 */
@SuppressWarnings("unchecked")
public class EsAccess {

    /**
     * Every request goes out with the library's default options, with no extra headers or per-call
     * tuning.
     */
    private static final RequestOptions OPTIONS = RequestOptions.DEFAULT;
    /**
     * Key under which the completion suggestion is registered and later read back in suggest; both
     * sides must use this same name.
     */
    private static final String SUGGEST_NAME = "suggest";

    private EsAccess() {
    }

    public static boolean isIndexExist(RestHighLevelClient client, String index) {
        try {
            // Asks the server whether the index exists; a missing index yields false rather than
            // an exception.
            return client.indices().exists(new GetIndexRequest(index), OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("index exists", index, e);
        }
    }

    /**
     * 创建索引：默认设置（EsConstants）加上调用方给的 mapping（可为空）.
     */
    public static void createIndex(RestHighLevelClient client, String index, Map<String, Object> mapping) {
        // The settings are always the EsConstants defaults; callers can only add a mapping here,
        // and later setting changes go through updateIndexSettings.
        CreateIndexRequest request = new CreateIndexRequest(index).settings(defaultSettings());
        // A null or empty mapping is left out, so the index is created without an explicit
        // mapping.
        if (mapping != null && !mapping.isEmpty()) {
            request.mapping(mapping);
        }
        try {
            client.indices().create(request, OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("create index", index, e);
        }
    }

    private static Settings defaultSettings() {
        // Combines the EsConstants defaults for field limit, refresh interval, shards, replicas,
        // result limit, stop words and the reverse and company analyzers. The refresh interval
        // gets an s suffix because the server reads it as a time value, so a value of 5 is sent as
        // 5s.
        return Settings.builder()
                .put(EsConstants.SERVER_TOTAL_FIELDS, EsConstants.DEFAULT_TOTAL_FIELDS)
                .put(EsConstants.SERVER_REFRESH_INTERVAL, EsConstants.DEFAULT_REFRESH_INTERVAL + "s")
                .put(EsConstants.SERVER_SHARDS_NUMBER, EsConstants.DEFAULT_SHARDS_NUMBER)
                .put(EsConstants.SERVER_REPLICAS_NUMBER, EsConstants.DEFAULT_REPLICAS_NUMBER)
                .put(EsConstants.SERVER_MAX_RESULT, EsConstants.DEFAULT_MAX_RESULT)
                .put(EsConstants.SERVER_STOPWORDS_TYPE, EsConstants.DEFAULT_STOPWORDS_TYPE)
                .put(EsConstants.SERVER_STOPWORDS_STOPWORDS, EsConstants.DEFAULT_STOPWORDS_STOPWORDS)
                .put(EsConstants.SERVER_REVERSE_ANALYZER_TYPE, EsConstants.DEFAULT_REVERSE_ANALYZER_TYPE)
                .put(EsConstants.SERVER_REVERSE_ANALYZER_TOKENIZER, EsConstants.DEFAULT_REVERSE_ANALYZER_TOKENIZER)
                .put(EsConstants.SERVER_REVERSE_ANALYZER_FILTER, EsConstants.DEFAULT_REVERSE_ANALYZER_FILTER)
                .put(EsConstants.SERVER_COMPANY_ANALYZER_TYPE, EsConstants.DEFAULT_COMPANY_ANALYZER_TYPE)
                .put(EsConstants.SERVER_COMPANY_ANALYZER_TOKENIZER, EsConstants.DEFAULT_COMPANY_ANALYZER_TOKENIZER)
                .put(EsConstants.SERVER_COMPANY_ANALYZER_FILTER, EsConstants.DEFAULT_COMPANY_ANALYZER_FILTER)
                .build();
    }

    /**
     * 返回 索引名 -> {设置名: 值}.
     */
    public static Map<String, Object> getIndexSettings(RestHighLevelClient client, String[] indices) {
        try {
            // Flattens each index's Settings into a map of setting key to string value, e.g.
            // index.number_of_shards to 1, and keys that map by index name; indices absent from
            // the response get no entry.
            GetSettingsResponse response = client.indices().getSettings(new GetSettingsRequest().indices(indices), OPTIONS);
            Map<String, Object> result = new HashMap<>();
            Iterator<String> it = response.getIndexToSettings().keysIt();
            while (it.hasNext()) {
                String index = it.next();
                Settings settings = response.getIndexToSettings().get(index);
                Map<String, Object> map = new HashMap<>();
                for (String key : settings.keySet()) {
                    map.put(key, settings.get(key));
                }
                result.put(index, map);
            }
            return result;
        } catch (IOException | ElasticsearchException e) {
            // The requested names are joined with commas only to name them in the error message.
            throw esError("get settings", StringUtils.join(indices, ','), e);
        }
    }

    public static void updateIndexSettings(RestHighLevelClient client, String[] indices, Map<String, Object> settingsMap) {
        try {
            // The map is sent as given; only dynamic settings can change on an open index, so a
            // static one such as shard count makes the server reject it, which surfaces as
            // KDException.
            client.indices().putSettings(new UpdateSettingsRequest(indices).settings(settingsMap), OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("update settings", StringUtils.join(indices, ','), e);
        }
    }

    public static Map<String, MappingMetaData> getIndexMapping(RestHighLevelClient client, String[] indices) {
        try {
            // Returns the mapping metadata by index name straight from the client response,
            // without copying it.
            return client.indices().getMapping(new GetMappingsRequest().indices(indices), OPTIONS).mappings();
        } catch (IOException | ElasticsearchException e) {
            throw esError("get mapping", StringUtils.join(indices, ','), e);
        }
    }

    public static void createIndexMapping(RestHighLevelClient client, String index, String type, XContentBuilder builder) {
        try {
            // Adds to the mapping of an existing index with the builder's content; an existing
            // field's type cannot be changed this way, so a conflicting definition is rejected by
            // the server.
            client.indices().putMapping(new PutMappingRequest(index).source(builder), OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("put mapping", index, e);
        }
    }

    public static void refreshIndex(RestHighLevelClient client, String index) {
        try {
            // Makes documents written since the last refresh searchable now instead of after the
            // refresh interval, which matters when a bulk write is read back at once.
            client.indices().refresh(new RefreshRequest(index), OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("refresh", index, e);
        }
    }

    /**
     * @return false when the index does not exist
     */
    public static boolean deleteIndex(RestHighLevelClient client, String index) {
        try {
            // Otherwise the result is whether the server acknowledged the deletion.
            return client.indices().delete(new DeleteIndexRequest(index), OPTIONS).isAcknowledged();
        } catch (ElasticsearchStatusException e) {
            // A 404 from the server means the index was absent and maps to false. This catch must
            // precede the general one because ElasticsearchStatusException extends
            // ElasticsearchException.
            if (e.status() == RestStatus.NOT_FOUND) {
                return false;
            }
            throw esError("delete index", index, e);
        } catch (IOException | ElasticsearchException e) {
            throw esError("delete index", index, e);
        }
    }

    /**
     * 批量写入，每个 map 的 "_id" 为文档主键（没有则由ES生成）.
     *
     * @return 失败的条目
     */
    public static List<BulkItemResponse> batchSave(RestHighLevelClient client, String index, String type, List<Map<String, Object>> docs) {
        BulkRequest request = new BulkRequest();
        for (Map<String, Object> doc : docs) {
            // Each doc is copied before _id is removed, so the caller's map keeps its id and the
            // id is not stored inside the document source.
            Map<String, Object> source = new HashMap<>(doc);
            Object id = source.remove(EsConstants.ESID_FIELD);
            // With no id the server generates one; a doc whose id already exists replaces the
            // stored document completely rather than merging fields.
            request.add(new IndexRequest(index).id(id == null ? null : String.valueOf(id)).source(source));
        }
        return bulk(client, index, request);
    }

    /**
     * 批量按主键更新（只改给出的字段），文档不存在时该条失败.
     */
    public static List<BulkItemResponse> batchUpdate(RestHighLevelClient client, String index, String type, List<Map<String, Object>> docs) {
        BulkRequest request = new BulkRequest();
        for (Map<String, Object> doc : docs) {
            // Partial update: only the given fields change and the rest of the stored document
            // stays; the copy leaves the caller's map with its _id.
            Map<String, Object> source = new HashMap<>(doc);
            Object id = source.remove(EsConstants.ESID_FIELD);
            request.add(new UpdateRequest(index, String.valueOf(id)).doc(source));
        }
        return bulk(client, index, request);
    }

    public static void bulkDelete(RestHighLevelClient client, String index, String type, List<String> ids) {
        // Unlike batchSave and batchUpdate, any failed item is thrown here, and only the first
        // failure message is reported; an empty id list sends nothing.
        BulkRequest request = new BulkRequest();
        for (String id : ids) {
            request.add(new DeleteRequest(index, id));
        }
        List<BulkItemResponse> failures = bulk(client, index, request);
        if (!failures.isEmpty()) {
            throw new KDException(BizEsErrorCode.esException, "bulk delete failure, index:" + index + ", " + failures.get(0).getFailureMessage());
        }
    }

    private static List<BulkItemResponse> bulk(RestHighLevelClient client, String index, BulkRequest request) {
        // Shared sender for all bulk writes. It returns the items the server marked failed, e.g. 2
        // rejected out of 100 give a list of 2. A transport or request-level error is thrown
        // through esError instead.
        List<BulkItemResponse> failures = new ArrayList<>();
        // ES refuses an empty bulk request
        if (request.numberOfActions() == 0) {
            return failures;
        }
        try {
            BulkResponse response = client.bulk(request, OPTIONS);
            for (BulkItemResponse item : response.getItems()) {
                if (item.isFailed()) {
                    failures.add(item);
                }
            }
            return failures;
        } catch (IOException | ElasticsearchException e) {
            throw esError("bulk", index, e);
        }
    }

    /**
     * 把满足条件（null 为全部）的文档的字段改为给定值.
     * Done as a scroll over the matching ids plus bulk partial updates, so the server needs no
     * script language.
     */
    public static void updateByQuery(RestHighLevelClient client, String index, String type, QueryBuilder query, Map<String, Object> values) {
        // The one-minute keep-alive is renewed by each scroll call, so it only has to cover one
        // page plus its bulk update.
        TimeValue keepAlive = TimeValue.timeValueMinutes(1);
        // No source is fetched because only each hit's index and id are needed; a null query
        // matches every document, and pages hold EsConstants.BATCH_SIZE hits.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query == null ? QueryBuilders.matchAllQuery() : query)
                .fetchSource(false).size(EsConstants.BATCH_SIZE);
        String scrollId = null;
        try {
            SearchResponse response = client.search(new SearchRequest(index).source(source).scroll(keepAlive), OPTIONS);
            scrollId = response.getScrollId();
            // An empty page ends the loop; e.g. 2,500 matches with a batch size of 1,000 give
            // bulks of 1,000, 1,000 and 500, then an empty page.
            while (response.getHits().getHits().length > 0) {
                BulkRequest request = new BulkRequest();
                for (SearchHit hit : response.getHits().getHits()) {
                    // Uses the hit's own index, so an alias or pattern passed as index still
                    // updates the concrete index that holds each hit.
                    request.add(new UpdateRequest(hit.getIndex(), hit.getId()).doc(values));
                }
                List<BulkItemResponse> failures = bulk(client, index, request);
                // The first batch with a failed item stops the run with a KDException; batches
                // already sent stay updated.
                if (!failures.isEmpty()) {
                    throw new KDException(BizEsErrorCode.esException, "update by query failure, index:" + index + ", " + failures.get(0).getFailureMessage());
                }
                // Each scroll call may return a new scroll id, so the latest one is kept for the
                // next page and for the final clear.
                response = client.scroll(new SearchScrollRequest(scrollId).scroll(keepAlive), OPTIONS);
                scrollId = response.getScrollId();
            }
            // Frees the server-side search context as soon as all pages are done rather than
            // waiting for the keep-alive to run out.
            ClearScrollRequest clear = new ClearScrollRequest();
            clear.addScrollId(scrollId);
            client.clearScroll(clear, OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("update by query", index, e);
        }
    }

    public static void deleteByQuery(RestHighLevelClient client, String index, String type, QueryBuilder query) {
        // A null query deletes every document in the index but keeps the index itself and its
        // mapping.
        DeleteByQueryRequest request = new DeleteByQueryRequest(index).setQuery(query == null ? QueryBuilders.matchAllQuery() : query);
        try {
            BulkByScrollResponse response = client.deleteByQuery(request, OPTIONS);
            // Item failures arrive inside the response rather than as an exception, so they are
            // checked here and the first message is thrown.
            if (!response.getBulkFailures().isEmpty()) {
                throw new KDException(BizEsErrorCode.esException, "delete by query failure, index:" + index + ", " + response.getBulkFailures().get(0).getMessage());
            }
        } catch (IOException | ElasticsearchException e) {
            throw esError("delete by query", index, e);
        }
    }

    public static long getCount(RestHighLevelClient client, String index, String type, QueryBuilder query) {
        // Counts matching documents without fetching any; a null query counts the whole index.
        CountRequest request = new CountRequest(index).query(query == null ? QueryBuilders.matchAllQuery() : query);
        try {
            return client.count(request, OPTIONS).getCount();
        } catch (IOException | ElasticsearchException e) {
            throw esError("count", index, e);
        }
    }

    /**
     * 查询一页：pageNum 从0起（第 pageNum 页的第一条是 pageNum * size）；sortValues 不为空时按 search_after 取其后一页.
     */
    public static SearchResponse search(RestHighLevelClient client, String index, String type, String[] fields, QueryBuilder query,
                                        EsSortField[] sortFields, List<AggregationBuilder> aggs, int pageNum, int size, Object[] sortValues) {
        // from is pageNum * size, e.g. page 2 with size 20 starts at hit 40; trackTotalHits makes
        // the total exact even beyond the server's default cap of 10,000.
        SearchSourceBuilder source = new SearchSourceBuilder().query(query == null ? QueryBuilders.matchAllQuery() : query)
                .from(pageNum * size).size(size).trackTotalHits(true);
        // With no fields the whole source comes back; otherwise only the listed fields are
        // fetched.
        if (fields != null && fields.length > 0) {
            source.fetchSource(fields, null);
        }
        if (sortFields != null) {
            for (EsSortField sortField : sortFields) {
                // Sorts are added in array order, so the first field decides the ordering and
                // later ones only break ties.
                FieldSortBuilder sort = new FieldSortBuilder(sortField.getName()).order(sortField.isAsc() ? SortOrder.ASC : SortOrder.DESC);
                // A path marks a field inside a nested object, which can only be sorted on through
                // a nested sort.
                if (StringUtils.isNotBlank(sortField.getPath())) {
                    sort.setNestedSort(new NestedSortBuilder(sortField.getPath()));
                }
                source.sort(sort);
            }
        }
        if (aggs != null) {
            aggs.forEach(source::aggregation);
        }
        // search_after needs from 0, so the page offset is dropped and the page starts right after
        // the given values; they must come from the same sort fields, as query returns them in
        // objSortValues.
        if (sortValues != null && sortValues.length > 0) {
            source.from(0).searchAfter(sortValues);
        }
        try {
            return client.search(new SearchRequest(index).source(source), OPTIONS);
        } catch (IOException | ElasticsearchException e) {
            throw esError("search", index, e);
        }
    }

    /**
     * 同 search，结果为：每条文档的字段（加 "_id"）、总数、聚合结果（名称 -> 聚合的JSON内容）、最后一条的排序值.
     */
    public static EsResultVo query(RestHighLevelClient client, String index, String type, String[] fields, QueryBuilder query,
                                   EsSortField[] sortFields, List<AggregationBuilder> aggs, int pageNum, int size, Object[] sortValues) {
        SearchResponse response = search(client, index, type, fields, query, sortFields, aggs, pageNum, size, sortValues);
        List<Map<String, Object>> rows = new ArrayList<>();
        Object[] lastSortValues = null;
        for (SearchHit hit : response.getHits().getHits()) {
            // A hit without source gives a map holding only _id, and copying the source keeps _id
            // out of the hit's own map.
            Map<String, Object> row = hit.getSourceAsMap() == null ? new HashMap<>() : new HashMap<>(hit.getSourceAsMap());
            row.put(EsConstants.ESID_FIELD, hit.getId());
            rows.add(row);
            // Overwritten on each hit, so it ends as the last hit's sort values, ready to pass as
            // sortValues for the next page; it stays null when there are no hits.
            lastSortValues = hit.getSortValues();
        }
        EsResultVo result = new EsResultVo();
        result.setResultData(rows);
        // This total is exact because search always turns on total hit tracking.
        result.setTotalHits(response.getHits().getTotalHits().value);
        result.setObjSortValues(lastSortValues);
        if (response.getAggregations() != null) {
            // Aggregations are read by rendering the whole response to JSON and parsing it back,
            // which yields plain maps keyed by aggregation name without typed aggregation classes.
            Map<String, Object> json = XContentHelper.convertToMap(XContentType.JSON.xContent(), response.toString(), false);
            result.setAggsData((Map<String, Map<String, Object>>) json.get("aggregations"));
        }
        return result;
    }

    /**
     * @return 补全出的文本（按ES给出的顺序）
     */
    public static List<String> suggest(RestHighLevelClient client, String index, String type, CompletionSuggestionBuilder builder) {
        // No documents are fetched; only the one suggestion registered under SUGGEST_NAME is
        // requested and then read back by that name.
        SearchSourceBuilder source = new SearchSourceBuilder().fetchSource(false).suggest(new SuggestBuilder().addSuggestion(SUGGEST_NAME, builder));
        try {
            SearchResponse response = client.search(new SearchRequest(index).source(source), OPTIONS);
            List<String> texts = new ArrayList<>();
            CompletionSuggestion suggestion = response.getSuggest().getSuggestion(SUGGEST_NAME);
            // Options are appended entry by entry in the server's ranking order, and duplicates
            // stay unless the builder skips them.
            for (CompletionSuggestion.Entry entry : suggestion.getEntries()) {
                for (CompletionSuggestion.Entry.Option option : entry.getOptions()) {
                    texts.add(option.getText().string());
                }
            }
            return texts;
        } catch (IOException | ElasticsearchException e) {
            throw esError("suggest", index, e);
        }
    }

    private static KDException esError(String operation, String index, Exception e) {
        // Returns rather than throws the KDException, keeping the cause and naming operation and
        // index, e.g. ES count failure, index:products, followed by the cause's message.
        return new KDException(e, BizEsErrorCode.esException, "ES " + operation + " failure, index:" + index + ", " + e.getMessage());
    }
}
