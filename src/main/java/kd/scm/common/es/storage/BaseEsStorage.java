/*
 * Turns EsFilterField descriptions into Elasticsearch QueryBuilder trees, and builds index
 * mappings and bulk failure messages for subclasses. buidQueryBuilder sends each filter through
 * buidNestQueryBuilder, which makes a leaf query from the filter's own name, operator and keywords
 * via buidQueryBuilderBase, then folds in each child filter with mergeQueryBuilder under that
 * child's relation. The top-level results are joined with bool must. Relations "and" and "or"
 * become must and should through getMustOrShould, which rejects any other value. Each operator
 * builder wraps its query in a nested query when the filter has a path.
 */
package kd.scm.common.es.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.login.utils.StringUtils;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

@SuppressWarnings("unused")
public class BaseEsStorage {

    protected static final String ANDSTR = "and";
    protected static final String ORSTR = "or";
    protected static final String MUST_STR = "must";
    protected static final String SHOULD_STR = "should";
    protected Map<String, List<String>> likeHighLightMap = null;

    /**
     * 根据索引属性构建mapping
     */
    protected XContentBuilder getFieldsMapping(XContentBuilder jsonBuilder, String coreName, EsMappingProperty... esMappingIndexs) throws IOException {
        // The caller must already have an object open on jsonBuilder; this opens "properties" and
        // closes it before returning, so start and end calls stay balanced.
        jsonBuilder.startObject("properties");
        for (EsMappingProperty mappingProperty : esMappingIndexs) {
            // ES 7 has no "string" type: a STRING property is mapped as text.
            jsonBuilder.startObject(mappingProperty.getPropertyName()).field("type", EsDataType.STRING == mappingProperty.getDataType() ? EsDataType.TEXT : mappingProperty.getDataType());
            if (EsDataType.STRING == mappingProperty.getDataType() || EsDataType.TEXT == mappingProperty.getDataType()) {
                // For STANDARD no analyzer key is written, and Elasticsearch applies its default
                // analyzer.
                if (EsTokenizerType.STANDARD != mappingProperty.getTokenizerType()) {
                    jsonBuilder.field("analyzer", mappingProperty.getTokenizerType());
                }
                // Each string or text field also gets a keyword subfield for exact terms; values
                // longer than propertySize are left out of it, e.g. with size 256 a 300-character
                // value is searchable as text but not through the keyword subfield.
                jsonBuilder.startObject("fields").startObject("keyword").field("type", "keyword").field("ignore_above", mappingProperty.getPropertySize()).endObject().endObject();
            } else if (EsDataType.NESTED == mappingProperty.getDataType()) {
                // A nested property writes its own properties block inside its object by
                // recursion, so nesting may go to any depth.
                this.getFieldsMapping(jsonBuilder, null, mappingProperty.getNests().toArray(new EsMappingProperty[0]));
            }
            jsonBuilder.endObject();
        }
        jsonBuilder.endObject();
        return jsonBuilder;
    }

    public QueryBuilder buidQueryBuilder(List<EsFilterField> filters) {
        List<QueryBuilder> queryBuilders = new ArrayList<>();

        // Null or empty input yields null, meaning no condition, so callers must handle a null
        // query.
        if (null == filters || filters.size() == 0) {
            return null;
        }
        for (EsFilterField filter : filters) {
            QueryBuilder queryBuilder = this.buidNestQueryBuilder(filter);
            if (null != queryBuilder) {
                queryBuilders.add(queryBuilder);
            }
        }

        if (queryBuilders.size() == 0) {
            return null;
        }
        // A single query is returned unwrapped, with no one-clause bool around it.
        if (queryBuilders.size() == 1) {
            return queryBuilders.get(0);
        }
        return this.mergeQueryBuilders(queryBuilders, ANDSTR);
    }

    public QueryBuilder buidNestQueryBuilder(EsFilterField filter) {
        QueryBuilder queryBuilder = null;
        if (filter == null) {
            return queryBuilder;
        }

        // A filter with a blank name adds no leaf of its own and acts only as a group for its
        // nests.
        if (StringUtils.isNotBlank(filter.getName())) {
            queryBuilder = this.buidQueryBuilderBase(filter);
        }

        List<EsFilterField.FilterFieldNest> nests = filter.getNests();
        // getNests must not return null, or this call throws.
        if (!nests.isEmpty()) {
            for (EsFilterField.FilterFieldNest nest : nests) {
                EsFilterField filterNest = nest.getFilter();
                // Folds left to right, one new bool per step: filter A with nests B (and) then C
                // (or) gives should(must(A, B), C), so relations apply in list order, not by
                // precedence.
                queryBuilder = this.mergeQueryBuilder(queryBuilder, this.buidNestQueryBuilder(filterNest), nest.getNestRw());
            }
        }

        return queryBuilder;
    }


    /**
     * Unlike buidQueryBuilder this does not check for null: a null list throws, while an empty
     * list returns null.
     */
    public QueryBuilder buidQueryBuilder2(List<EsFilterField> filters) {
        List<QueryBuilder> queryBuilders = new ArrayList<>();
        for (EsFilterField filter : filters) {
            QueryBuilder queryBuilder = this.buidNestQueryBuilder2(filter);
            if (null != queryBuilder) {
                queryBuilders.add(queryBuilder);
            }
        }
        if (queryBuilders.isEmpty()) {
            return null;
        }
        if (queryBuilders.size() <= 1) {
            return queryBuilders.get(0);
        } else {
            return this.mergeQueryBuilders(queryBuilders, ANDSTR);
        }
    }

    public QueryBuilder buidNestQueryBuilder2(EsFilterField filter) {
        QueryBuilder queryBuilder = null;
        if (filter == null) {
            return queryBuilder;
        }

        if (StringUtils.isNotBlank(filter.getName())) {
            queryBuilder = this.buidQueryBuilderBase(filter);
        }

        List<EsFilterField.FilterFieldNest> nests = filter.getNests();
        if (!nests.isEmpty()) {
            for (EsFilterField.FilterFieldNest nest : nests) {
                EsFilterField filterNest = nest.getFilter();
                // Children recurse through buidNestQueryBuilder, whose body is the same as this
                // method's.
                queryBuilder = this.mergeQueryBuilder(queryBuilder, this.buidNestQueryBuilder(filterNest), nest.getNestRw());
            }
        }

        return queryBuilder;
    }

    /**
     * Null entries are skipped; the result is always a bool, even when no clause is added.
     */
    protected QueryBuilder mergeQueryBuilders(List<QueryBuilder> qbs, String rw) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        String mustOrshould = getMustOrShould(rw);
        for (QueryBuilder qb : qbs) {
            if (MUST_STR.equals(mustOrshould)) {
                if (null != qb) {
                    queryBuilder.must(qb);
                }
            } else if (SHOULD_STR.equals(mustOrshould)) {
                if (null != qb) {
                    queryBuilder.should(qb);
                }
            }
        }
        return queryBuilder;
    }

    /**
     * A null side is left out, so merging a query with null gives a bool of one clause; with
     * should and no must, Elasticsearch requires at least one should clause to match.
     */
    protected QueryBuilder mergeQueryBuilder(QueryBuilder qb1, QueryBuilder qb2, String rw) {
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

        String mustOrshould = getMustOrShould(rw);
        if (MUST_STR.equals(mustOrshould)) {
            if (null != qb1) {
                queryBuilder.must(qb1);
            }
            if (null != qb2) {
                queryBuilder.must(qb2);
            }
        } else if (SHOULD_STR.equals(mustOrshould)) {
            if (null != qb1) {
                queryBuilder.should(qb1);
            }
            if (null != qb2) {
                queryBuilder.should(qb2);
            }
        }

        return queryBuilder;
    }

    protected QueryBuilder buidQueryBuilderBase(EsFilterField filter) {
        QueryBuilder queryBuilder = null;
        if (StringUtils.isBlank(filter.getName())) {
            return queryBuilder;
        }

        StringBuilder filedNameSb = new StringBuilder();
        filedNameSb.append(filter.getName());

        // Lower-cased so "LIKE" and "like" pick the same case; a null operator throws here.
        String cp = filter.getCp().toLowerCase();
        Object[] values = filter.getKeywords();
        // isKeywordsOr picks the relation handed to the like, match and equality builders.
        String rw = filter.isKeywordsOr() ? ORSTR : ANDSTR;
        String mustOrShould = getMustOrShould(rw);
        switch (cp) {
            case ">":
            case "<":
            case ">=":
            case "<=":
                queryBuilder = buildRangeQueryBuilder(cp, filter, filedNameSb, values);
                break;
            case "match":
                queryBuilder = buildMatchBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "=":
                queryBuilder = buildEqQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "!=":
            case "<>":
                queryBuilder = buildNotEqQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "in":
                queryBuilder = buildInQueryBuilder(filter, filedNameSb, values);
                break;
            case "not in":
                queryBuilder = buildNotInQueryBuilder(filter, filedNameSb, values);
                break;
            case "is not null":
                queryBuilder = existsQuery(filter, filedNameSb, values);
                break;
            case "is null":
                queryBuilder = notExistsQuery(filter, filedNameSb, values);
                break;
            case "like":
                queryBuilder = buildLikeQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            // ftlike takes the same path as like.
            case "ftlike":
                queryBuilder = buildLikeQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            case "not like":
                queryBuilder = buildNotLikeQueryBuilder(filter, filedNameSb, values, mustOrShould);
                break;
            default:
                break;
        }
        // Reached for an unknown operator or when a builder returns null, e.g. "=" with keywords
        // [1, 2] makes buildEqQueryBuilder return null and ends in this exception.
        if (null == queryBuilder) {
            throw new KDBizException("the operator (" + cp + ") does not support.");
        }
        return queryBuilder;
    }


    protected QueryBuilder buildRangeQueryBuilder(String cp, EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        QueryBuilder o = null;
        switch (cp) {
            case ">":
                // Only the first keyword is used; an empty keyword array throws here.
                Object gtValue = values[0];
                o = QueryBuilders.rangeQuery(filedNameSb.toString()).gt(gtValue).boost(filter.getBoost());
                break;
            case "<":
                Object ltValue = values[0];
                o = QueryBuilders.rangeQuery(filedNameSb.toString()).lt(ltValue).boost(filter.getBoost());
                break;
            case ">=":
                Object gteValue = values[0];
                o = QueryBuilders.rangeQuery(filedNameSb.toString()).gte(gteValue).boost(filter.getBoost());
                break;
            case "<=":
                Object lteValue = values[0];
                o = QueryBuilders.rangeQuery(filedNameSb.toString()).lte(lteValue).boost(filter.getBoost());
            default:
                break;
        }
        // With a path the range applies inside nested objects, and ScoreMode.Max scores a document
        // by its best-matching nested object.
        if (StringUtils.isNotBlank(filter.getPath())) {
            o = QueryBuilders.nestedQuery(filter.getPath(), o, ScoreMode.Max);
        }

        return o;

    }

    protected QueryBuilder buildInQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        // All keywords go into one terms query, which matches when the field holds any of them.
        QueryBuilder o = QueryBuilders.termsQuery(filedNameSb.toString(), values).boost(filter.getBoost());
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), o, ScoreMode.Max);
        }
        return o;
    }

    protected QueryBuilder existsQuery(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        QueryBuilder o = QueryBuilders.existsQuery(filedNameSb.toString()).boost(filter.getBoost());
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), o, ScoreMode.Max);
        }
        return o;
    }

    protected QueryBuilder notExistsQuery(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        // The must_not sits outside the nested query, so with a path a document matches only when
        // none of its nested objects has the field.
        return QueryBuilders.boolQuery().mustNot(this.existsQuery(filter, filedNameSb, values));
    }

    protected QueryBuilder buildNotInQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values) {
        // Also negates outside the nested wrapper: a document matches when no nested object holds
        // any listed value.
        return QueryBuilders.boolQuery().mustNot(this.buildInQueryBuilder(filter, filedNameSb, values));
    }

    protected QueryBuilder buildNotEqQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        return QueryBuilders.boolQuery().mustNot(this.buildEqQueryBuilder(filter, filedNameSb, values, mustOrShould));
    }

    protected QueryBuilder buildEqQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        QueryBuilder o = null;
        // Needs exactly one keyword; term queries are not analyzed, so on text the name should
        // point to an exact field such as the keyword subfield getFieldsMapping adds.
        if (values.length == 1) {
            o = QueryBuilders.termQuery(filedNameSb.toString(), values[0]).boost(filter.getBoost());
        }
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), o, ScoreMode.Max);
        }
        return o;
    }

    protected QueryBuilder buildNotLikeQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        return QueryBuilders.boolQuery().mustNot(buildLikeQueryBuilder(filter, filedNameSb, values, mustOrShould));
    }

    /**
     * % is the SQL wildcard. "abc%" splits to ["abc"] and becomes a prefix query. "a%c" splits to
     * two parts and becomes a wildcard query "a*c". A value with no %, or "%abc" (split gives ["",
     * "abc"] and so goes to wildcard), follows these rules. Values with no % go to a match query on
     * the field, so the value is analyzed as plain text and not parsed with query syntax.
     */
    protected QueryBuilder buildLikeQueryBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        QueryBuilder o = null;
        if (values.length == 1) {
            String valueStr = String.valueOf(values[0]);
            // A null keyword becomes the text "null". split drops trailing empty parts, so "abc%%"
            // gives ["abc"] and a lone "%" gives an empty array.
            String[] valueArr = valueStr.split("%");
            // endsWith is needed because "abc" with no % also splits to one part. A lone "%"
            // passes neither test and goes to a match query on "%".
            if (valueArr.length == 1 && valueStr.endsWith("%")) {
                o = QueryBuilders.prefixQuery(filedNameSb.toString(), valueArr[0]).boost(filter.getBoost());
            } else {
                if (valueArr.length > 1) {
                    // "%abc%" splits to ["", "abc"] and becomes the wildcard "*abc*".
                    o = QueryBuilders.wildcardQuery(filedNameSb.toString(), valueStr.replace('%', '*')).boost(filter.getBoost());
                } else {
                    o = QueryBuilders.matchQuery(filedNameSb.toString(), valueStr).boost(filter.getBoost());
                }
            }
        }
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), o, ScoreMode.Max);
        }
        return o;
    }

    protected QueryBuilder buildMatchBuilder(EsFilterField filter, StringBuilder filedNameSb, Object[] values, String mustOrShould) {
        QueryBuilder o = null;
        // Needs exactly one keyword; the match query analyzes it with the field's analyzer.
        if (values.length == 1) {
            o = QueryBuilders.matchQuery(filedNameSb.toString(), values[0]).boost(filter.getBoost());
        }
        if (StringUtils.isNotBlank(filter.getPath()) && null != o) {
            o = QueryBuilders.nestedQuery(filter.getPath(), o, ScoreMode.Max);
        }
        return o;
    }


    protected String getMustOrShould(String rw) {
        String filterRw = "";
        if (ANDSTR.equals(rw)) {
            filterRw = MUST_STR;
        } else if (ORSTR.equals(rw)) {
            filterRw = SHOULD_STR;
        } else {
            // Null also lands here, since ANDSTR.equals(null) is false.
            throw new KDException(BizEsErrorCode.esException, "the relation (" + rw + ") does not support.");
        }
        return filterRw;
    }

    // 构建批量保存或删除的失败信息
    protected String buildBulkFailureMessage(int batchSize, List<BulkItemResponse> failureRespList) {
        StringBuilder failureMsg = new StringBuilder();
        int failureSize = failureRespList.size();
        // Success is derived as batchSize minus failures: a batch of 5000 with 3 failures reports
        // success:4997,failure:3.
        failureMsg.append("es bulk opt error,success:").append(batchSize - failureSize).append(",failure:").append(failureSize).append(",details:");
        // flag starts at 1000 and an item is written while flag >= 0, so at most 1001 failures get
        // a detail line; the rest only count.
        int flag = 1000;
        for (BulkItemResponse response : failureRespList) {
            if (flag >= 0) {
                failureMsg.append('\n').append("id [").append(response.getId()).append("], message [").append(response.getFailureMessage()).append(']');
            }
            flag--;
        }

        return failureMsg.toString();
    }

}
