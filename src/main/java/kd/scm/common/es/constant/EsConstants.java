/*
 * Shared constants for an Elasticsearch storage layer: batch and length limits, the name and
 * columns of a data table, default index settings and analyzer definitions, and configuration
 * keys. Most DEFAULT_* values sit beside a SERVER_* key that names the matching Elasticsearch
 * index setting, such as DEFAULT_REFRESH_INTERVAL beside index.refresh_interval.
 */
package kd.scm.common.es.constant;

@SuppressWarnings("unused")
public interface EsConstants {

    String DEFULT_MAX_MATCH_SIZE = "1000";
    
	int BATCH_SIZE = 5000;
	int MAX_LIKESTR_LEN = 50;
    int ES_MAX_QUERY_SIZE = 10000;

    String TABLE_DATA = "t_data";
	/**
	 * Comma-separated and matched by position with TABLE_DATA_FIELDS_TYPE: entityname is a string
	 * and pkid is a string.
	 */
	String TABLE_DATA_FIELDS = "entityname,pkid";
	String TABLE_DATA_FIELDS_TYPE = "string,string";
	String ENTITY_NAME_FIELD = "entityname";
	String ENTITY_PKID_FIELD = "pkid";
	String PINYIN_FIELD_SUFFIX = "py";
	/**
	 * Elasticsearch's metadata field holding each document's id.
	 */
	String ESID_FIELD = "_id";
	
	int DEFAULT_TOTAL_FIELDS = 8000;
    int DEFAULT_REFRESH_INTERVAL = 60;
    int DEFAULT_SHARDS_NUMBER = 5;
    int DEFAULT_REPLICAS_NUMBER = 2;
    /**
     * Value for index.max_result_window; Elasticsearch's own default for that setting is 10000,
     * the same as ES_MAX_QUERY_SIZE.
     */
    int DEFAULT_MAX_RESULT = 1000000;

    String DEFAULT_STOPWORDS_TYPE = "stop";
    String DEFAULT_STOPWORDS_STOPWORDS = "(";
    
    String DEFAULT_REVERSE_ANALYZER_TYPE = "custom";
    String DEFAULT_REVERSE_ANALYZER_TOKENIZER = "keyword";
    String DEFAULT_REVERSE_ANALYZER_FILTER = "lowercase";
    
    String DEFAULT_COMPANY_ANALYZER_TYPE = "custom";
    /**
     * ik_smart comes from the IK analysis plugin, so the cluster must have it installed for this
     * analyzer to be created.
     */
    String DEFAULT_COMPANY_ANALYZER_TOKENIZER = "ik_smart";
    String DEFAULT_COMPANY_ANALYZER_FILTER = "company_stopwords";
    
    String MAX_MATCH_SIZE_STR = "es.maxmatchsize";
    String ES_OPT_LOG_OUT = "es.withoptlogout";
    String ES_SERVER_LIST = "es.serverlist";
    String ES_STORAGE_TYPE = "es.storagetype";
    String SERVER_PREFIX = "elasticsearch.server";
    
    String SERVER_IP = "ip";
    String SERVER_PORT = "port";
    String SERVER_HTTP_PORT = "httpport";
    String SERVER_INDEX = "index";
    String SERVER_ENABLE = "enable";
    String SERVER_CLUSTERNAME = "clustername";
    String SERVER_TOTAL_FIELDS = "index.mapping.total_fields.limit";
    String SERVER_REFRESH_INTERVAL = "index.refresh_interval";
    String SERVER_MAX_RESULT = "index.max_result_window";
    String SERVER_SHARDS_NUMBER = "number_of_shards";
    String SERVER_REPLICAS_NUMBER = "number_of_replicas";
    /**
     * Defines the company_stopwords filter that DEFAULT_COMPANY_ANALYZER_FILTER names, so both
     * must use the same filter name.
     */
    String SERVER_STOPWORDS_TYPE = "analysis.filter.company_stopwords.type";
    String SERVER_STOPWORDS_STOPWORDS = "analysis.filter.company_stopwords.stopwords";
    String SERVER_REVERSE_ANALYZER_TYPE = "analysis.analyzer.reverse_analyzer.type";
    String SERVER_REVERSE_ANALYZER_TOKENIZER = "analysis.analyzer.reverse_analyzer.tokenizer";
    String SERVER_REVERSE_ANALYZER_FILTER = "analysis.analyzer.reverse_analyzer.filter";
    String SERVER_COMPANY_ANALYZER_TYPE = "analysis.analyzer.company_analyzer.type";
    String SERVER_COMPANY_ANALYZER_TOKENIZER = "analysis.analyzer.company_analyzer.tokenizer";
    String SERVER_COMPANY_ANALYZER_FILTER = "analysis.analyzer.company_analyzer.filter";
    String SERVER_USERNAME = "username";
    String SERVER_PW = "password";
    
    String ACCOUNT_ID = "accountId";
    String TENNAT_STRING = "tennatString";

}
