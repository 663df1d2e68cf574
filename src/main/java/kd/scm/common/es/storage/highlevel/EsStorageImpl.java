/*
 * Wraps a per-region Elasticsearch high-level REST client and turns this module's field, filter,
 * sort and suggest objects into index, document, query and alias operations. Filters are turned
 * into a query builder by the inherited buidQueryBuilder, and the calls are handed to EsAccess
 * together with the client. Documents pass through buidPropertyValue, which turns EsPropertyValue
 * arrays into plain maps before they are sent in bulk. Alias operations call the client's indices
 * API directly. IOExceptions and bulk item failures are rethrown as KDException with
 * BizEsErrorCode.esException.
 */
package kd.scm.common.es.storage.highlevel;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.es.storage.BaseEsStorage;
import kd.scm.common.es.storage.BizEsErrorCode;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsSuggestParam;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;

/**
 * ES高级客户端存储读写接口实现.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EsStorageImpl extends BaseEsStorage implements EsStorage {

    // Used only for info-level messages written just before a KDException is thrown.
    private final static Log logger = LogFactory.getLog(EsStorageImpl.class);
    // Set once by the constructor and shared by every method, so each call goes to the region
    // chosen at construction.
    private RestHighLevelClient client = null;
    // Pattern used to turn Timestamp values into ISO-like strings with milliseconds, for example
    // 2020-01-02T03:04:05.006. SimpleDateFormat applies the JVM default time zone and adds no
    // offset suffix.
    private final static String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";


    /**
     * 按分组创建ES连接
     *
     * @param region 分组id
     */
    public EsStorageImpl(String region) {
        // 调用平台底层ES接口，获取ES连接客户端
        this.client = HighLevelAccess.createRestHighLevelClient(region);

    }


    /**
     * 创建索引
     *
     * @param index   索引名称
     * @param type    类型名称
     * @param mapping 字段mapping，索引用默认设置创建
     */
    @Override
    public void createIndex(String index, String type, Map<String, Object> mapping) {
        // The type argument is not used, and an existing index is left as it is, so calling this
        // again does not change that index's mapping.
        if (!EsAccess.isIndexExist(this.client, index)) {
            EsAccess.createIndex(this.client, index, mapping);
        }
    }


    /**
     * @Description: 获取索引设置
     * @Param: [indexs]索引集合，可以是多个索引
     * @return: java.util.Map<java.lang.String, java.lang.Object>
     */
    @Override
    public Map<String, Object> getIndexSettings(String[] indexs) {
        // All requested index names are passed through in one call, and the result is returned as
        // EsAccess builds it.
        return EsAccess.getIndexSettings(this.client, indexs);
    }

    /**
     * 更新索引配置.比如动态配置分析器、分词器等等.
     *
     * @param index
     * @param type
     * @param settingsMap
     */
    @Override
    public void updateIndexSetting(String index, String type, Map<String, Object> settingsMap) {
        // Does nothing when the index is missing, so a caller cannot tell a skipped update from an
        // applied one. The type argument is ignored.
        if (EsAccess.isIndexExist(this.client, index)) {
            EsAccess.updateIndexSettings(this.client, new String[]{index}, settingsMap);
        }
    }

    // Returns one entry per index name returned by EsAccess, each holding that index's mapping
    // source converted to a plain map.
    @Override
    public Map<String, Object> getIndexMapping(String... indices) {
        Map<String, MappingMetaData> indexMapping = null;
        indexMapping = EsAccess.getIndexMapping(client, indices);
        Map<String, Object> res = new HashMap<>();
        indexMapping.forEach((key, value) -> res.put(key, value.getSourceAsMap()));
        return res;
    }


    /**
     * 添加索引mapping
     *
     * @param strIndex
     * @param strType
     * @param esMappingIndexs
     */
    @Override
    public void addMappingIndex(String strIndex, String strType, EsMappingProperty... esMappingIndexs) {
        try {
            // The outer object is opened here and closed after getFieldsMapping has written the
            // field definitions, so the JSON passed to createIndexMapping is complete.
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
            getFieldsMapping(jsonBuilder, strType, esMappingIndexs);
            jsonBuilder.endObject();
            EsAccess.createIndexMapping(this.client, strIndex, strType, jsonBuilder);
        } catch (IOException e) {
            // The message says create index even though only a mapping is being added.
            logger.info("ES create index failure! index name:{}", strIndex);
            throw new KDException(e, BizEsErrorCode.esException, new Object[]{"ES create index failure:" + e.getMessage()});
        }
    }

    /**
     * 删除某个mapping字段
     *
     * @param index
     * @param type
     * @param esMappingIndexs
     */
    @Override
    public void delMappingIndex(String index, String type, EsMappingProperty... esMappingIndexs) {
        // Each property name is mapped to null, and a duplicate name just overwrites the same key.
        Map<String, Object> upMap = new HashMap<>(8);
        for (EsMappingProperty property : esMappingIndexs) {
            upMap.put(property.getPropertyName(), null);
        }

        // A null query builder is passed, so which documents are affected is left to
        // EsAccess.updateByQuery.
        EsAccess.updateByQuery(this.client, index, type, null, upMap);

    }

    /**
     * 刷新索引立即生效
     *
     * @param strIndex 索引名称
     */
    @Override
    public void refreshDataBase(String strIndex) {
        EsAccess.refreshIndex(this.client, strIndex);
    }

    /**
     * 保存一条数据到ES
     *
     * @param index
     * @param id    代表主键id
     * @param value
     */
    @Override
    public void saveStorage(String index, Object id, EsPropertyValue[] value) {

        // Uses the fixed type "t_data" and a single-element batch. Because every exception is
        // caught, a KDException raised by batchSave is wrapped a second time with its message
        // added to the new one.
        try {
            batchSave(index, "t_data", new EsBatchValue(id, value));
        } catch (Exception e) {
            logger.info("ES save data failure! index name:{}", index);
            throw new KDException(e, BizEsErrorCode.esException, new Object[]{"ES save data failure:" + e.getMessage()});
        }

    }

    /**
     * 批量保存ES数据
     *
     * @param index
     * @param type
     * @param values
     */
    @Override
    public void batchSave(String index, String type, EsBatchValue... values) {

        // The capacity is four times the input length. The lists grow as needed, so this only
        // affects preallocation.
        List<BulkItemResponse> failureRespList = new ArrayList<>(values.length << 2);
        List<Map<String, Object>> mapList = new ArrayList<>(values.length << 2);
        // batchFlag counts the items in the current chunk and saveSize counts all items, and the
        // failure message is built from saveSize.
        int batchFlag = 0;
        int saveSize = 0;
        for (EsBatchValue bv : values) {
            batchFlag++;
            // 每5000条提交一批
            if (batchFlag > 5000) {
                failureRespList.addAll(EsAccess.batchSave(this.client, index, type, mapList));
                batchFlag = 1;
                mapList.clear();
            }
            Map<String, Object> map = this.buidPropertyValue(bv.getValues());
            // Added after the property map is built, so a property named "_id" is replaced by the
            // batch value's id.
            map.put("_id", bv.getId());
            saveSize++;
            mapList.add(map);
        }
        // Sends the remaining chunk, and this call is made even when values is empty. The failures
        // from all chunks are collected first, so earlier chunks stay written even if the method
        // then throws.
        failureRespList.addAll(EsAccess.batchSave(this.client, index, type, mapList));
        if (!failureRespList.isEmpty()) {
            logger.info("ES batch save data failure! index name:{}", index);
            throw new KDException(BizEsErrorCode.esException, new Object[]{buildBulkFailureMessage(saveSize, failureRespList)});
        }

    }


    // Follows the same 5000-item chunking, "_id" handling and failure collection as batchSave, but
    // each chunk goes to EsAccess.batchUpdate.
    @Override
    public void batchUpdate(String index, String type, EsBatchValue... values) {
        List<BulkItemResponse> failureRespList = new ArrayList<>(values.length << 2);
        List<Map<String, Object>> mapList = new ArrayList<>(values.length << 2);
        int batchFlag = 0;
        int saveSize = 0;
        for (EsBatchValue bv : values) {
            batchFlag++;
            // 每5000条提交一批
            if (batchFlag > 5000) {
                failureRespList.addAll(EsAccess.batchUpdate(this.client, index, type, mapList));
                batchFlag = 1;
                mapList.clear();
            }
            Map<String, Object> map = this.buidPropertyValue(bv.getValues());
            map.put("_id", bv.getId());
            saveSize++;
            mapList.add(map);
        }
        failureRespList.addAll(EsAccess.batchUpdate(this.client, index, type, mapList));
        if (!failureRespList.isEmpty()) {
            logger.info("ES batch update data failure! index name:{}", index);
            throw new KDException(BizEsErrorCode.esException, new Object[]{buildBulkFailureMessage(saveSize, failureRespList)});
        }

    }


    /**
     * 组装map索引和值
     *
     * @param upFields
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> buidPropertyValue(Object[] upFields) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Object object : upFields) {
            // Each element must be an EsPropertyValue, and anything else fails the cast with a
            // ClassCastException.
            EsPropertyValue pv = (EsPropertyValue) object;
            String name = pv.getPropertyName();
            Object value = pv.getValue();
            if (value instanceof Timestamp) {
                Timestamp timestamp = (Timestamp) value;
                // A new formatter is created for each value because SimpleDateFormat keeps mutable
                // state and is not thread-safe.
                SimpleDateFormat df = new SimpleDateFormat(strDateFormat);
                String strDate = df.format(timestamp);
                map.put(name, strDate);
            } else {
                // Only non-Timestamp values reach this branch, so a NESTED property is rebuilt
                // from its nests list and its own value is ignored whenever that list produces
                // content.
                if (EsDataType.NESTED == pv.getDataType()) {
                    List<Object> objectList = pv.nests;
                    List<Object> nestList = new ArrayList<Object>();
                    Map<String, Object> nestMap = new HashMap<String, Object>();
                    for (Object nestObject : objectList) {
                        // A List element stands for one nested object. It is converted
                        // recursively, so Timestamps inside it are formatted and deeper nesting is
                        // supported.
                        if (nestObject instanceof List) {
                            List<?> nestObjectList = (List<Object>) nestObject;
                            nestList.add(buidPropertyValue(nestObjectList.toArray()));
                        } else if (nestObject instanceof EsPropertyValue) {
                            EsPropertyValue nestPropertyValue = (EsPropertyValue) nestObject;
                            // Bare EsPropertyValue elements are merged into one object without
                            // Timestamp formatting or recursion, and a repeated name keeps the
                            // last value.
                            nestMap.put(nestPropertyValue.getPropertyName(), nestPropertyValue.getValue());
                        }
                    }
                    // If the nests list contains both kinds, the list of objects wins and the
                    // merged map is dropped. If neither yields anything, the original value is
                    // stored.
                    if (nestList.size() > 0) {
                        value = nestList;
                    } else if (nestMap.size() > 0) {
                        value = nestMap;
                    }
                }
                map.put(name, value);
            }

        }
        return map;
    }

    /**
     * 根据ES查询对象查询结果集
     *
     * @param indexName
     * @param type
     * @param selectFileds
     * @param filters
     * @param start
     * @param size
     * @return
     */
    @Override
    public EsResultVo query(String indexName, String type, String[] selectFileds, List<EsFilterField> filters, EsSortField[] sortFields, int start, int size) {
        // No aggregations and no search-after values are passed, so start and size work as plain
        // from/size paging.
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        return EsAccess.query(this.client, indexName, type, selectFileds, queryBuilder, sortFields,  new ArrayList<>(), start, size, null);
    }


    /**
     * 根据ES查询对象查询结果集(包含聚合返回)
     *
     * @param indexName
     * @param type
     * @param selectFileds
     * @param filters
     * @param aggregationBuilders
     * @param start
     * @param size
     * @return
     */
    @Override
    public SearchResponse queryWithAggs(String indexName, String type, String[] selectFileds,
                                 List<EsFilterField> filters, EsSortField[] sortFields, List<AggregationBuilder> aggregationBuilders,
                                 int start, int size) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        // Returns the raw SearchResponse instead of an EsResultVo, so callers read the hits and
        // aggregations themselves.
        return EsAccess.search(this.client, indexName, type, selectFileds, queryBuilder, sortFields,aggregationBuilders, start, size,null);
    }

    // The start argument is ignored and 0 is sent, because Elasticsearch accepts search_after only
    // with a from of 0. objSortValues must hold the sort values of the last hit of the previous
    // page, in the same order as sortFields.
    @Override
    public EsResultVo searchAfter(String indexName, String type, String[] selectFileds, List<EsFilterField> filters, EsSortField[] sortFields, int start, int size, Object[] objSortValues) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        return EsAccess.query(this.client, indexName, type, selectFileds, queryBuilder, sortFields,  new ArrayList<>(), 0, size, objSortValues);
    }

    // The long count is narrowed to int, so a count of 2147483648 or more wraps, for example 2^31
    // becomes -2147483648.
    @Override
    public int getCount(String indexName, String type, List<EsFilterField> filters) {
        long count = EsAccess.getCount(this.client, indexName, type, buidQueryBuilder(filters));
        return (int) count;
    }

    // Uses the full count query and checks only whether the result is positive, so an empty filter
    // list tests whether the index holds any documents at all.
    @Override
    public boolean exist(String indexName, String type, List<EsFilterField> filters) {
        long count = EsAccess.getCount(this.client, indexName, type, buidQueryBuilder(filters));
        return count > 0 ? true : false;
    }

    /**
     * @param indexName
     * @param type
     * @param _id
     * @Description: 通过主键删除记录
     */
    @Override
    public void delete(String indexName, String type, String _id) {
        // Deletes by query with a term on _id, so an id that matches nothing removes nothing and
        // raises no error here.
        EsAccess.deleteByQuery(this.client, indexName, type, QueryBuilders.termQuery("_id", _id));
    }


    /**
     * 删除满足过滤条件的索引数据
     *
     * @param indexName
     * @param type
     * @param filters
     */
    @Override
    public void deleteByQuery(String indexName, String type, List<EsFilterField> filters) {
        // The filters are built by the same buidQueryBuilder used for searches, so a filter list
        // selects the same documents it would return in a query.
        EsAccess.deleteByQuery(this.client, indexName, type, buidQueryBuilder(filters));
    }

    /**
     * @param index, type, docId
     * @Description: 根据主键ID批量删除ES数据
     */
    @Override
    public void bulkDelete(String index, String type, List<String> docId) {
        // The id list is handed to EsAccess unchanged, so empty, duplicate or unknown ids are
        // handled there.
        EsAccess.bulkDelete(this.client, index, type, docId);
    }


    /**
     * 根据筛选字段条件更新字段值
     *
     * @param indexName
     * @param type
     * @param filters
     * @param upFields
     */
    @Override
    public void updateByQuery(String indexName, String type, List<EsFilterField> filters, EsPropertyValue[] upFields) {
        // Values are copied as they are, without the Timestamp formatting or nested conversion
        // done by buidPropertyValue. A repeated property name keeps the last value.
        Map<String, Object> upMap = new HashMap<>(8);
        for (EsPropertyValue fv : upFields) {
            upMap.put(fv.getPropertyName(), fv.getValue());
        }
        EsAccess.updateByQuery(this.client, indexName, type, buidQueryBuilder(filters), upMap);
    }


    /**
     * 删除ES库中的索引
     *
     * @param indexName
     */
    @Override
    public boolean deleteIndex(String indexName) {

        // Returns whatever EsAccess.deleteIndex reports as the outcome.
        return EsAccess.deleteIndex(this.client, indexName);
    }


    /**
     * @param indexName
     * @param aliasName
     * @param aliasType
     * @Description: 为索引创建别名
     */
    @Override
    public boolean addAliases(String indexName, String aliasName, String aliasType) {
        // aliasType is not used. The request holds a single ADD action, and its result reflects
        // only whether the cluster acknowledged it.
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        IndicesAliasesRequest.AliasActions aliasAction =
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                        .index(indexName)
                        .alias(aliasName);
        request.addAliasAction(aliasAction);
        try {
            AcknowledgedResponse indicesAliasesResponse = this.client.indices().updateAliases(request, RequestOptions.DEFAULT);
            return indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, new Object[0]);
        }
    }


    /**
     * 1.快速将旧的索引的别名移除，并在新索引创建相同别名
     * 2.将新的索引设置为别名的写索引
     *
     * @param aliasName 别名
     * @param indexName 索引名称
     * @return true Or false
     */
    @Override
    public boolean removeAndAddAliases(String aliasName, String indexName) {
        // Keys of the returned map are the names of the indices that currently carry the alias, so
        // each key is used as an index to remove it from.
        Map<String, Set<AliasMetaData>> map = getAliasIndex(aliasName);
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        // When no index holds the alias, only the ADD action is sent.
        if (map != null) {
            // 将旧的索引的别名移除
            for (Map.Entry<String, Set<AliasMetaData>> entry : map.entrySet()) {
                String oldIndex = entry.getKey();
                IndicesAliasesRequest.AliasActions removeAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                        .index(oldIndex)
                        .alias(aliasName);
                request.addAliasAction(removeAliasAction);
            }
        }
        // 在新索引创建相同别名
        IndicesAliasesRequest.AliasActions addAliasAction = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
                .index(indexName)
                .alias(aliasName)
                .writeIndex(Boolean.TRUE);
        request.addAliasAction(addAliasAction);
        try {
            AcknowledgedResponse indicesAliasesResponse = this.client.indices().updateAliases(request, RequestOptions.DEFAULT);
            return indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * 判断别名是否存在
     *
     * @param aliasName 别名
     * @return true or false
     */
    @Override
    public Boolean isAliasExists(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(new String[]{aliasName});
        try {
            // Checks only whether the alias exists and returns no index names. Use getAliasIndex
            // for those.
            return this.client.indices().existsAlias(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * 获取别名对应索引
     *
     * @param aliasName 别名
     * @return Map<aliasName, Set < AliasMetaData>>
     */
    @Override
    public Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(new String[]{aliasName});
        Map<String, Set<AliasMetaData>> map = null;
        try {
            GetAliasesResponse getAliasesResponse = this.client.indices().getAlias(request, RequestOptions.DEFAULT);
            // Despite the documented return type, the map is keyed by index name, with the alias
            // metadata for each index as its value.
            map = getAliasesResponse.getAliases();
            return map;
        } catch (IOException e) {
            throw new KDException(e, BizEsErrorCode.esException, new Object[0]);
        }
    }


    /**
     * 获取搜索查询自动补全结果
     *
     * @param indexName
     * @param type
     * @param esSuggestParam
     * @return
     */
    @Override
    public List<String> suggest(String indexName, String type, EsSuggestParam esSuggestParam) {
        // Builds a completion suggestion for the param's field and prefix, using fuzziness taken
        // from the param's fuzziness value. With skipDuplicates on, repeated suggestion texts are
        // returned once.
        CompletionSuggestionBuilder completionSuggestionBuilder =
                new CompletionSuggestionBuilder(esSuggestParam.getField())
                        .prefix(esSuggestParam.getPrefix(), Fuzziness.build(esSuggestParam.getFuzziness().getVal()))
                        .skipDuplicates(esSuggestParam.isSkipDuplicates());

        return EsAccess.suggest(this.client, indexName, type, completionSuggestionBuilder);
    }

}
