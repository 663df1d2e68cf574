/*
 * Names Elasticsearch aggregation types, each constant holding the name used in a request body.
 * toString returns that name so a constant can be written straight into a query, and fromVal maps
 * a name back to its constant.
 */
package kd.scm.common.es.storage;

@SuppressWarnings("unused")
public enum EsAggType {

    VALUE_COUNT("value_count"),
    AVG("avg"),
    WEIGHTED_AVG("weighted_avg"),
    MAX("max"),
    MIN("min"),
    SUM("sum"),
    STATS("stats"),
    EXTENDED_STATS("extended_stats"),
    FILTER("filter"),
    FILTERS("filters"),
    ADJACENCY_MATRIX("adjacency_matrix"),
    SAMPLER("sampler"),
    DIVERSIFIED_SAMPLER("diversified_sampler"),
    GLOBAL("global"),
    MISSING("missing"),
    NESTED("nested"),
    REVERSE_NESTED("reverse_nested"),
    GEO_DISTANCE("geo_distance"),
    HISTOGRAM("histogram"),
    GEOHASH_GRID("geohash_grid"),
    SIGNIFICANT_TERMS("significant_terms"),
    SIGNIFICANT_TEXT("significant_text"),
    DATE_HISTOGRAM("date_histogram"),
    RANGE("range"),
    DATE_RANGE("date_range"),
    IP_RANGE("ip_range"),
    TERMS("terms"),
    PERCENTILES("percentiles"),
    PERCENTILE_RANKS("percentile_ranks"),
    MEDIAN_ABSOLUTE_DEVIATION("median_absolute_deviation"),
    CARDINALITY("cardinality"),
    TOP_HITS("top_hits"),
    GEO_BOUNDS("geo_bounds"),
    GEO_CENTROID("geo_centroid"),
    SCRIPTED_METRIC("scripted_metric"),
    COMPOSITE("composite");

    /**
     * The aggregation name as Elasticsearch spells it, lower case with underscores.
     */
    private String val;

    EsAggType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
    @Override
    public String toString() {
        return this.val;
    }

    /**
     * Linear scan with a case-sensitive exact match; "terms" gives TERMS, while "TERMS", an
     * unknown name or null gives null.
     */
    public static EsAggType fromVal(String val){
        EsAggType[] types = EsAggType.values();
        for (EsAggType type : types){
            if (type.val.equals(val)){
                return type;
            }
        }
        return null;
    }
}
