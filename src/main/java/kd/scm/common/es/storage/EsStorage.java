package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * Where a filter list is taken, each EsFilterField carries its own nested and/or filters through
 * getNests.
 */
public interface EsStorage {
    /**
     * 创建索引，例如索引名称 scc_store，类型名称test
     *
     * @param indexName           索引名称
     * @param typeName            类型名称
     * @param mapping {"properties":{"xxxx":{"type":"keyword","index":false}}
     */
    void createIndex(String indexName, String typeName, Map<String,Object> mapping);

    /**
     * 获取动态 设置 更新 索引设置
     * await {
     * const response = await client.indices.getSettings({
     * index: 'scc_20200327'
     * })
     * <p>
     * console.log(response)
     * }
     * <p>
     * 返回：
     *        "scc_20200327" : {
     *         "settings" : {
     *                "index" : {
     *                    "number_of_shards" : "5",
     *                    "provided_name" : "scc_20200327",
     *                    "creation_date" : "1585323656645",
     *                    "number_of_replicas" : "1",
     *                    "uuid" : "7dr6MfB6REWLTvpEortS7w",
     *                    "version" : {
     *                        "created" : "5060399"
     *                    }
     *                }
     *            }
     *       }
     * @param indexNames 索引名称
     */
    Map<String,Object> getIndexSettings(String[] indexNames);

    /**
     * 更新 动态 设置 更新 索引设置 - 比如max_result_window
     */
    void updateIndexSetting(String indexName, String typeName, Map<String,Object> mapping);

    /**
     * 获取
     * GET _mapping returns a JSON structure
     * <p>
     * 返回：
     * "scc_20200327" : {
     * "mappings" : {
     * "test" : {
     * "properties" : {
     * "purexSuppliercode" : {
     * "type" : "text",
     * "fields" : {
     * "keyword" : {
     * "type" : "keyword"
     * ,"ignore_above" : 1024
     * }
     * }
     * },
     * "purexIspriority" : {
     * "type" : "boolean"
     * },
     * "purexSupcontact" : {
     * "type" : "text",
     * "fields" : {
     * "keyword" : {
     * "type" : "keyword"
     * ,"ignore_above" : 1024
     * }
     * }
     * }
     * }
     * }
     * }
     *
     * @param indexNames 索引名List
     */
    @SuppressWarnings("JavaDoc")
    Map<String,Object>  getIndexMapping(String... indexNames);

    /**
     * 添加mapping属性
     */
    void addMappingIndex(String indexName, String typeName, EsMappingProperty... properties);

    /**
     * 删除mapping属性
     */
    void delMappingIndex(String indexName, String typeName, EsMappingProperty... properties);

    /**
     * 向Es中存放数据,例如：
     * INSERT INTO cars (brand, model, price)
     * VALUES(
     *    'Ford',    -- brand
     *    'Mondeo',  -- model
     *    40000      -- price
     * )
     *
     * @param indexName            索引库名
     * @param values               实际的值
     */
    void saveStorage(String indexName, Object id, EsPropertyValue[] values);

    /**
     * 批量向Es中存放数据,例如：
     * INSERT INTO cars (brand, model, price)
     * VALUES(
     *    'Ford',    -- brand
     *    'Mondeo',  -- model
     *    40000      -- price
     * )
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param batchValues          实际的值
     */
    void batchSave(String indexName, String typeName, EsBatchValue... batchValues);

    /**
     * 批量更新Es中的数据,例如：
     * UPDATE cars SET price = 95000 WHERE brand = ”Ford” AND
     * model = ”Mondeo”
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param batchValues          实际的值
     */
    void batchUpdate(String indexName, String typeName, EsBatchValue... batchValues);

    /**
     * 按条件更新数据,例如：
     * UPDATE cars SET price = 95000 WHERE brand = ”Ford” AND
     * model = ”Mondeo”
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param filters              过滤条件
     * @param value                实际的值
     */
    void updateByQuery(String indexName, String typeName, List<EsFilterField> filters, EsPropertyValue[] value);

    /**
     * 从Es中删除数据,例如：
     * DELETE FROM cars WHERE brand = ”Ford” AND model = ”Mondeo”
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param id                   id
     */
    void delete(String indexName, String typeName, String id);

    /**
     * 按条件从Es中删除数据
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param filters              过滤条件集合
     */
    void deleteByQuery(String indexName, String typeName, List<EsFilterField> filters);

    /**
     * 批量从Es中删除数据
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param ids                  id集合
     */
    void bulkDelete(String indexName, String typeName, List<String> ids);

    /**
     * 获取数据
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param selectFields         返回结果列
     * @param filters              过滤条件
     * @param sortFields           排序条件
     * @param pageNum              页码
     * @param pageSize             页面大小
     */
    EsResultVo query(String indexName,String typeName, String[] selectFields,
                            List<EsFilterField> filters, EsSortField[] sortFields,
                            int pageNum, int pageSize);

    /**
     * 获取数据
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param selectFields         返回结果列
     * @param filters              过滤条件
     * @param sortFields           排序条件
     * @param aggregations         聚合方式
     * @param pageNum              页码
     * @param pageSize             页面大小
     */
    SearchResponse queryWithAggs(String indexName, String typeName, String[] selectFields,
                                 List<EsFilterField> filters, EsSortField[] sortFields, List<AggregationBuilder> aggregations,
                                 int pageNum, int pageSize);

    /**
     * 基于sort的进行 search_after 条件查询
     *
     * @param indexName            索引名
     * @param typeName             类别名
     * @param selectFields         结果字段
     * @param filters              查询条件
     * @param sortFields           排序条件
     * @param pageNum              页码
     * @param pageSize             页面大小
     * @param sortValues           最后一个文档排序值
     * @return {@link #query}
     */
    EsResultVo searchAfter(String indexName,String typeName, String[] selectFields, List<EsFilterField> filters, EsSortField[] sortFields, int pageNum, int pageSize, Object[] sortValues);

    /**
     * 判断数据是否存在
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param filters              过滤条件
     */
    boolean exist(String indexName, String typeName, List<EsFilterField> filters);

    /**
     * 获取符合条件的文档数量
     *
     * @param indexName            索引库名
     * @param typeName             类别名
     * @param filters              过滤条件
     */
    int getCount(String indexName, String typeName, List<EsFilterField> filters);

    /**
     * 当数据库中有新数据保存时，立即刷新缓存中的数据到数据库的索引中
     *
     * @param indexName            索引库名
     */
    void refreshDataBase(String indexName);

    /**
     * 删除索引配置
     *
     * @param indexName           索引名
     */
    boolean deleteIndex(String indexName);


    /**
     * Returns true or false to report the result rather than throwing.
     */
    boolean addAliases(String indexName, String aliasName, String aliasType);

    /**
     *
     * @param aliasName 别名
     * @param indexName 索引
     */
    boolean removeAndAddAliases(String aliasName, String indexName);

    /**
     *  是否存在别名
     */
    Boolean isAliasExists(String aliasName);

    /**
     *  根据别名拿到对应index
     */
    Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName);

    /**
     * 查寻词自动补全
     */
   List<String> suggest(String indexName, String typeName, EsSuggestParam suggestParam);

}
