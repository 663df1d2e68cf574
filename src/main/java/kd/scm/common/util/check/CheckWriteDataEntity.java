/*
 * Collects the state of one write-back pass. It records how much each source entry wrote against
 * each purchase-order entry, which delivery entries were hit and their totals, the fields to write
 * for each entity, and which bill each source entry belongs to. Quantities for a key already
 * present are summed, not replaced. Delivery entry ids are kept once each, in first-seen order.
 * The getters hand out the live collections, so callers share and can change the same state.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 写数对象：入库单/收货单回写送货单、订单时，按来源订单分录归集的写数信息
 */
public class CheckWriteDataEntity {

    // 来源订单分录id -> (写数单据分录id -> 数量)
    private final Map<String, Map<String, BigDecimal>> writeDataMap = new LinkedHashMap<>();
    // 送货单分录id
    private final List<String> saloutBillEntryIdList = new ArrayList<>();
    // 送货单分录id -> 回写数量
    private final Map<String, BigDecimal> saloutWriteBackMap = new HashMap<>();
    // 实体 -> (数量维度 -> 回写属性)
    private final Map<String, Map<String, String>> writePropertyMap = new HashMap<>();
    // 写数单据分录id -> 单据id
    private final Map<String, String> entryIdBillIdMap = new HashMap<>();
    private String srcEntityKey;
    private String tarEntityKey;

    public Map<String, Map<String, BigDecimal>> getWriteDataMap() {
        return writeDataMap;
    }

    public Map<String, BigDecimal> getWriteDataMap(String poEntryId) {
        // Returns null for a purchase-order entry that has no writes recorded.
        return writeDataMap.get(poEntryId);
    }

    public void setWriteData(String poEntryId, String srcEntryId, BigDecimal qty) {
        // Adds to any quantity already recorded; for example, writing 3 and then 2 for the same
        // pair leaves 5.
        writeDataMap.computeIfAbsent(poEntryId, k -> new LinkedHashMap<>()).merge(srcEntryId, qty, BigDecimal::add);
    }

    public List<String> getPoEntryIdList() {
        // Returns a copy in first-write order, so changing the list leaves the map untouched.
        return new ArrayList<>(writeDataMap.keySet());
    }

    /**
     * Blank ids, and ids already in the list, are skipped, so each delivery entry appears once;
     * the contains check scans the list on every call.
     */
    public void setSaloutBillInfoList(String billNo, String billId, String entryId) {
        // 由其他库存单据转来的行没有送货单分录
        if (entryId == null || entryId.trim().isEmpty() || saloutBillEntryIdList.contains(entryId)) {
            return;
        }
        saloutBillEntryIdList.add(entryId);
    }

    public List<String> getSaloutBillEntryIdList() {
        return saloutBillEntryIdList;
    }

    public BigDecimal getSaloutWriteBackMapOneVal(String saloutEntryId) {
        return saloutWriteBackMap.get(saloutEntryId);
    }

    public void setSaloutWriteBackMapOne(String saloutEntryId, BigDecimal qty) {
        // Keeps running totals per delivery entry: merging 4 and then 1 leaves 5. The getter above
        // returns null for an entry never written.
        saloutWriteBackMap.merge(saloutEntryId, qty, BigDecimal::add);
    }

    public Map<String, BigDecimal> getSaloutWriteBackMap() {
        return saloutWriteBackMap;
    }

    public Map<String, String> getWritePropertyMap(String entity) {
        return writePropertyMap.get(entity);
    }

    public void putWritePropertyMap(String entity, Map<String, String> propertyMap) {
        // Replaces any earlier map for the entity, unlike the setters above that merge.
        writePropertyMap.put(entity, propertyMap);
    }

    public String getEntryIdBillId(String entryId) {
        return entryIdBillIdMap.get(entryId);
    }

    public void setEntryIdBillIdMap(String entryId, String billId) {
        entryIdBillIdMap.put(entryId, billId);
    }

    public String getSrcEntityKey() {
        return srcEntityKey;
    }

    public void setSrcEntityKey(String srcEntityKey) {
        this.srcEntityKey = srcEntityKey;
    }

    public String getTarEntityKey() {
        return tarEntityKey;
    }

    public void setTarEntityKey(String tarEntityKey) {
        this.tarEntityKey = tarEntityKey;
    }
}
