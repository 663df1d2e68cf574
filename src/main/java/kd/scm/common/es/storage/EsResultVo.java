/*
 * Holds what a query returns: hit rows as field maps, aggregation data both raw and converted
 * keyed by name, a total hit count, sort values and a DynamicObject. Every field stays null or 0
 * until its setter is called.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EsResultVo implements Serializable {
    private List<Map<String, Object>> resultData;
    private Map<String, Map<String, Object>> aggsData;
    /**
     * Set apart from resultData, so nothing ties it to the number of rows held.
     */
    private long totalHits;

    /**
     * Shaped like the sortValues argument of EsStorage.searchAfter, which takes the last
     * document's sort values.
     */
    private Object[] objSortValues;

    //聚合转化后的数据
    private Map< String,Map<String,Object>> convertedAggResult;

    private DynamicObject targetDyn;

    public DynamicObject getTargetDyn() {
        return targetDyn;
    }

    public void setTargetDyn(DynamicObject targetDyn) {
        this.targetDyn = targetDyn;
    }

    public Map<String, Map<String, Object>> getConvertedAggResult() {
        return convertedAggResult;
    }

    public void setConvertedAggResult(Map<String, Map<String, Object>> convertedAggResult) {
        this.convertedAggResult = convertedAggResult;
    }

    public Map<String, Map<String, Object>> getAggsData() {
        return aggsData;
    }

    public void setAggsData(Map<String, Map<String, Object>> resultAggsData) {
        this.aggsData = resultAggsData;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(long totalHits) {
        this.totalHits = totalHits;
    }
}
