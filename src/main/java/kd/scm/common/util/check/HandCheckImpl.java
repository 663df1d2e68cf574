/*
 * Builds reconciliation data for purchase and sales delivery bills: one set of detail rows plus
 * totals grouped by check fields. getData resolves the joint system type from the channel data. It
 * then builds a select list and a filter map for the main bill and queries it. getUnionData adds
 * related return and receipt bills, selected with the same columns (return rows negated). The
 * combined rows are copied twice: once sorted for the "detail" result, once grouped by
 * getCheckGroups with ENTRY_NUMBER_FIELDS summed for the "sum" result. The jointsystemtype field
 * set in getData also drives the later type filters, so the public getUnionData overload depends
 * on a prior getData call.
 */
package kd.scm.common.util.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.PurTypeUtil;

/**
 * Holds per-instance extension settings. All four extension fields stay null with the no-argument
 * constructor, so no extra columns or groups are added then.
 */
public class HandCheckImpl extends AbstractCheckImpl{
    
    /**
     * 下推后扩展字段
     */
    private Set<String> extendFields = null;
    
    /**
     * Maps an entity key to the extend fields allowed for it; when an entity has no entry here,
     * every extend field is applied to it.
     */
    private Map<String, Set<String>> extendFieldsMap = null;
    /**
     * Maps an entity key to grouping fields that are checked against that entity's metadata before
     * being added to the group-by list.
     */
    private Map<String, Set<String>> extendFieldGroups = null;
    /**
     * Group-by field names removed from the final grouping list after the defaults and extension
     * groups are merged.
     */
    private Set<String> removeFieldGroups = null;
    
    private static final Log log = LogFactory.getLog(HandCheckImpl.class);
    
    /**
     * Quantity and amount columns that wrapNumberFields emits as signed absolute values and that
     * getData sums per group.
     */
    private static final String[] ENTRY_NUMBER_FIELDS = new String[] { "qty", "tax", "dctamount", "amount", "taxamount", "sumcheckqty", "sumcheckamt", "unmatchqty" };
    
    /**
     * Set by getData from the channel data; "self" switches the type filter from purtype to
     * linetype. It is left unchanged when no channel data is found, so it keeps any earlier value.
     */
    protected String jointsystemtype = null;
    
    /**
     * Passed as the check type; getLineTypeOrPurTypeIds treats "2" as the storage (instock) case
     * and "1" as the receipt case.
     */
    private static final String ISINSTOCK = "2";
    private static final String ISNOTINSTOCK = "1";
    
    /**
     * Returns the shared static array itself, not a copy.
     */
    public static String[] getEntryNumberFields() {
        return ENTRY_NUMBER_FIELDS;
    }
    
    public HandCheckImpl(){
        
    }
    
    /**
     * 
     * @param extendFields  下推后扩展字段
     * @param extendFieldsMap  赋值对照
     */
    public HandCheckImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap){
        this.extendFields = extendFields;
        this.extendFieldsMap = extendFieldsMap;
    }
    
    /**
     * 
     * @param extendFields  下推后扩展字段
     * @param extendFieldsMap  赋值对照
     */
    public HandCheckImpl(Set<String> extendFields, Map<String, Set<String>> extendFieldsMap, Map<String, Set<String>> extendGroups, Set<String> removeGroups){
        // The two extra arguments feed getCheckGroups: extendGroups adds validated grouping fields
        // per entity, and removeGroups drops names from the final list.
        this.extendFields = extendFields;
        this.extendFieldsMap = extendFieldsMap;
        this.extendFieldGroups = extendGroups;
        this.removeFieldGroups = removeGroups;
    }
    
    @Override
    public Map<String, Object>  getData(String entityName, Map<String, Map<String, Object>> param) {
        // Delegates with the default joint channel id, so the channel type comes from the default
        // channel.
        return getData(entityName, param, SystemJointChannelHelper.getDefaultJointChannelId());
    }
        
    @Override
    public Map<String, Object>  getData(String entityName, Map<String, Map<String, Object>> param, String jointChannelData) {
        log.info("###checkImpl start getData");
        Map<String, Object> objectMap = new HashMap<>();
        
        ORM orm = ORM.create();
        DataSet dataSet = null;
        DataSet detailDataSet = null;
        try {
            String entryKey = getEntryKey(entityName);
            DynamicObject jointCacheData = null;
            // A null channel id skips the lookup, leaving jointsystemtype as it was, which selects
            // purtype filtering unless an earlier call set "self".
            if (jointChannelData != null) {
                jointCacheData = SystemJointChannelHelper.getJointChannelData(jointChannelData); 
            }
            String jointSystemTypeParam = null;
            if (jointCacheData != null) {
                jointSystemTypeParam = jointCacheData.getString("jointchanneltype.jointsystemtype");
                jointsystemtype = jointSystemTypeParam;
            }
            // The select list carries the bill date range as a literal checkperiod column, so the
            // main and union rows share one period value for grouping.
            String selectFields = getSelectFields(param, entityName, entryKey, false);
            // Both ID lists are resolved once here and reused for the main query and every union
            // query, so all parts filter by the same types.
            Object[] checkTypeInstockIds = getLineTypeOrPurTypeIds(ISINSTOCK, jointsystemtype);
            Object[] checkTypeReceiptIds = getLineTypeOrPurTypeIds(ISNOTINSTOCK, jointsystemtype);
            Map<String, Map<String, Object>> customPram = wrapParam(entityName, entryKey, param, checkTypeInstockIds, checkTypeReceiptIds);
            // The filter map from wrapParam adds entity-specific conditions on top of the caller's
            // parameters, without changing the entries the caller passed in.
            dataSet = ORMUtil.queryDataSet(entityName, selectFields, customPram, null);
            detailDataSet = getUnionData(entityName, param, checkTypeInstockIds, checkTypeReceiptIds);
            // A null union set means no related bill keys. Only the main
            // rows are used then.
            if (detailDataSet != null) {
                dataSet = dataSet.union(detailDataSet);
            }
            // Copies before sorting so that the grouped totals below are computed from the
            // unsorted combined set.
            detailDataSet = dataSet.copy();
            String orderBys = getOrderBys();
            if (orderBys != null) {
                // "billdate DESC,billno DESC" splits into two order terms, newest bill first and
                // higher bill number first within a date.
                detailDataSet = detailDataSet.orderBy(orderBys.split(","));
            }
            DynamicObjectCollection dynamicObjects = orm.toPlainDynamicObjectCollection(detailDataSet);
            objectMap.put("detail", dynamicObjects);
            
            // 汇总数据
            DataSet checkDataSet = dataSet.copy();
            // Group keys are the default check fields plus any validated extension groups, minus
            // the removed names.
            String[] checkGroupBys = getCheckGroups();
            GroupbyDataSet checkbyDataSet = checkDataSet.groupBy(checkGroupBys);
            // Each numeric column is summed within a group; because union rows were negated,
            // returns subtract from deliveries in these sums.
            for (String pro : ENTRY_NUMBER_FIELDS) {
                checkbyDataSet.sum(pro);
            }
            DataSet checkSumDataSet = checkbyDataSet.finish();

            // 汇总数据放入结果
            DynamicObjectCollection sum = orm.toPlainDynamicObjectCollection(checkSumDataSet);
            objectMap.put("sum", sum);
        }
        finally {
            // Closing in finally releases the data sets even when a query or the grouping throws.
            if (null != dataSet){
                dataSet.close();
            }
            if (null != detailDataSet){
                detailDataSet.close();
            }
        }
        
        log.info("###checkImpl end getData");
        
        return objectMap;
    }
    
    /**
     * Expects param to hold a "billdate" map; with no such key, billDateMap is null and the loop
     * fails.
     */
    public String getSelectFields(Map<String, Map<String, Object>> param, String entityKey, String entryKey, boolean isNegative){
        StringBuilder selectFieldSb = new StringBuilder();
        selectFieldSb.append(getSelectFields(entityKey, entryKey, isNegative));
        StringBuilder dateBuilder = new StringBuilder();
        Map<String, Object> billDateMap = param.get("billdate");
        // Each date in the map becomes yyyy-MM-dd followed by ':', in the map's iteration order,
        // so a two-bound range yields 'start:end:' as the checkperiod text.
        for (Map.Entry<String, Object> billDate : billDateMap.entrySet()) {
            dateBuilder.append(DateUtil.date2str((Date)billDate.getValue(), "yyyy-MM-dd")).append(':');
        }
        selectFieldSb.append(",'").append(dateBuilder).append("' as checkperiod");
        
        return selectFieldSb.toString();
    }
    
    @Override
    public String getSelectFields(String entityKey, String entryKey, boolean isNegative){
        StringBuilder selectFieldSb = new StringBuilder();
        // Sales bill keys and purchase bill keys use different column lists; a key in neither
        // family adds nothing here.
        if (isSalKey(entityKey)) {
            selectFieldSb.append(getSalSelectFields(entryKey));
        }
        else if(isPurKey(entityKey)) {
            selectFieldSb.append(getPurSelectFields(entityKey, entryKey));
        }
        // getCustomSearchSelects may append more columns, so an unknown key only fails if it also
        // adds none.
        getCustomSearchSelects(entityKey, entryKey, selectFieldSb);

        // An empty select list means the bill type is unsupported, and the query is refused with a
        // business exception.
        if (selectFieldSb.length() == 0) {
            log.info("###checkImpl getSelectFields 不支持当前单据类型进行对账查询!单据标识:" + entityKey);
            throw new KDBizException(ResManager.loadKDString("不支持当前单据类型进行对账查询！单据标识：", "HandCheckImpl_0", "scm-common", new Object[0]) + entityKey);
        }
        
        // With isNegative, every numeric column is multiplied by -1, which is how return bills
        // offset deliveries in the union.
        int number = 1;
        if (isNegative) number = -1; 
        wrapNumberFields(selectFieldSb, entryKey, number);
        // The entity key is stored as a literal column so each unioned row records which bill type
        // it came from.
        selectFieldSb.append(",'").append(entityKey).append("' as srcbilltype");
        log.info("###checkImpl getSelectFields entityKey:" + entityKey);
        log.info("###checkImpl getSelectFields:" + selectFieldSb);
        return selectFieldSb.toString();
    }
    
    /**
     * 组装查询条件：按单据类型过滤采购类型或行类型
     * @param paramMap
     * @return
     */
    protected Map<String, Map<String, Object>> wrapParam(String entityKey, String entryKey, Map<String, Map<String, Object>> paramMap, Object[] checkTypeInstockIds, Object[] checkTypeReceiptIds){
        Map<String, Map<String, Object>> customParam = new HashMap<>();
        // putAll copies the outer map only; later put and remove calls replace keys in customParam
        // without touching the caller's map.
        customParam.putAll(paramMap);
        Object[] checkTypeIds = null;
        boolean isFilterPurType = false;
        // Instock and return bills exclude central-settlement bills and are filtered by the
        // instock type IDs. Receipts use the receipt type IDs instead.
        if ("scp_instock".equals(entityKey) || "pur_instock".equals(entityKey)) {
            isFilterPurType = true;
            checkTypeIds = checkTypeInstockIds;
            Map<String, Object> isCenterSettleMap = new HashMap<>(1);
            isCenterSettleMap.put("!=", "1");
            customParam.put("iscentersettle", isCenterSettleMap);
        }
        else if ("scp_receipt".equals(entityKey) || "pur_receipt".equals(entityKey)) {
            isFilterPurType = true;
            checkTypeIds = checkTypeReceiptIds;
        }
        else if ("scp_return".equals(entityKey) || "pur_return".equals(entityKey)) {
            Map<String, Object> isCenterSettleMap = new HashMap<>(1);
            isCenterSettleMap.put("!=", "1");
            customParam.put("iscentersettle", isCenterSettleMap);
            isFilterPurType = true;
            checkTypeIds = checkTypeInstockIds;
        }
        
        Map<String, Object> checkTypeMap = new HashMap<>(1);
        // If filtering applies but no type IDs were found, an empty "in" list is still set rather
        // than dropping the condition.
        if (null != checkTypeIds && checkTypeIds.length > 0) {
            checkTypeMap.put("in", checkTypeIds);
        } else if (isFilterPurType ) {
            checkTypeMap.put("in", new ArrayList<Object>());
        }
        
        // The condition key follows the joint system, for example "materialentry.linetype" for
        // "self" and "materialentry.purtype" otherwise. For sales keys the map is left empty but
        // is still stored.
        customParam.put(entryKey + "." + getLineTypeOrPurType(jointsystemtype), checkTypeMap);
        log.info("###checkImpl purType param:" + (checkTypeIds == null ? "0" : CommonUtil.objs2str(checkTypeIds)));
        
        // Sales bills drop the caller's billdate condition, so they are not limited to the date
        // range.
        if (isSalKey(entityKey)) {
            customParam.remove("billdate");
        }
        
        return customParam;
    }
    
    private String getLineTypeOrPurType(String jointsystemtype) {
        // Any value other than "self", null included, selects purtype.
        if ("self".equals(jointsystemtype)) {
            return "linetype";
        }
        return "purtype";
    }

    /**
     * 获取行类型或采购类型ID
     * @param checkType
     * @param jointsystemtype 
     * @return
     */
    private Object[] getLineTypeOrPurTypeIds(String checkType, String jointsystemtype) {
        Object[] purTypes = null;
        List<Object> purTypeIdList = null;
        
        // The "self" joint system uses this system's line types split by storage flag; every other
        // value looks up purchase types by check type.
        if ("self".equals(jointsystemtype)) {
            // 获取本系统的物资明细行类型
            boolean isStorage = false;
            if ("2".equals(checkType)) {
                isStorage = true;
            }
            purTypeIdList = LineTypeUtil.getLineTypeByStorage(isStorage);
        }
        else {
            purTypeIdList = PurTypeUtil.getPurTypeByCheckType(checkType);
        }
        
        // A null or empty list gives null, which wrapParam treats as "no IDs found".
        if (purTypeIdList != null && purTypeIdList.size() > 0) {
            purTypes = purTypeIdList.toArray(new Object[]{});
        }
        
        return purTypes;
    }
    
    /**
     * 退货条件
     *   1、接收单，接收退货
     * 
     * @param entityKey
     * @param paramMap
     * @return
     */
    protected Map<String, Map<String, Object>> wrapParam(String entityKey, String entryKey, Map<String, Map<String, Object>> paramMap, boolean isreturn, Object[] checkTypeInstockIds, Object[] checkTypeReceiptIds){
        Map<String, Map<String, Object>> customParam = wrapParam(entityKey, entryKey, paramMap, checkTypeInstockIds, checkTypeReceiptIds);
        
        // Only receipt bills are split here: the return pass keeps rows with isreturn "1", and the
        // non-return pass keeps all other rows. Other bill types get only the base conditions.
        if ("scp_receipt".equals(entityKey) || "pur_receipt".equals(entityKey)) {
            if (isreturn) {
                Map<String, Object> isReturnMap = new HashMap<>(1);
                isReturnMap.put("=", "1");
                customParam.put("isreturn", isReturnMap);
            }
            else {
                Map<String, Object> isReturnMap = new HashMap<>(1);
                isReturnMap.put("!=", "1");
                customParam.put("isreturn", isReturnMap);
            }
        }
        
        return customParam;
    }
    
    /**
     * Emits one aliased column per entry number field, each as sign times an absolute value.
     */
    protected void wrapNumberFields(StringBuilder selectFieldSb, String entryKey, int number) {
        String[] numberFields = new String[] {};
        for (int i = 0; i < ENTRY_NUMBER_FIELDS.length; i++) {
            // Quantity is reduced by what has already been checked; for example qty 10,
            // sumcheckqty 4 and sign -1 give -1*abs(10-4) = -6.
            if("qty".equals(ENTRY_NUMBER_FIELDS[i])){
                selectFieldSb.append(',').append(number).append("*abs(").append(entryKey).append('.').append(ENTRY_NUMBER_FIELDS[i]).append('-').append(entryKey).append(".sumcheckqty").append(") ").append(ENTRY_NUMBER_FIELDS[i]);
            }else if("taxamount".equals(ENTRY_NUMBER_FIELDS[i])){
                selectFieldSb.append(',').append(number).append("*abs(").append(entryKey).append('.').append(ENTRY_NUMBER_FIELDS[i]).append('-').append(entryKey).append(".sumcheckamt").append(") ").append(ENTRY_NUMBER_FIELDS[i]);
            }else{
                // The remaining fields are used as stored, only made non-negative and then signed.
                selectFieldSb.append(',').append(number).append("*abs(").append(entryKey).append('.').append(ENTRY_NUMBER_FIELDS[i]).append(") ").append(ENTRY_NUMBER_FIELDS[i]);
            }
        }
        for (int i = 0; i < numberFields.length; i++) {
            selectFieldSb.append(',').append(number).append("*abs(").append(numberFields[i]).append(')');
        }
    }
    
    /**
     * Four sales delivery and sales return keys; getSalSelectFields is chosen for these.
     */
    protected boolean isSalKey(String entityKey) {
        if (entityKey.equals("scp_salreturn") || entityKey.equals("scp_saloutstock") || entityKey.equals("pur_saloutstock") || entityKey.equals("pur_salreturn")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Six purchase instock, return and receipt keys; getPurSelectFields is chosen for these.
     */
    protected boolean isPurKey(String entityKey) {
        if (entityKey.equals("pur_return") || entityKey.equals("pur_instock") || entityKey.equals("scp_instock") || entityKey.equals("scp_return")
                || entityKey.equals("pur_receipt") || entityKey.equals("scp_receipt")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    protected String getSalSelectFields(String entryKey) {
        StringBuilder selectFieldSb = new StringBuilder();
        // Sales bills take the supplier from the header. Column names and order must match across
        // the sales bills unioned by getUnionKey.
        selectFieldSb.append("id billid,billno,billstatus,")
                     .append("billdate,biztype,paycond.id paycond,")
                     .append("settletype.id settletype,")
                     .append("taxtype,")
                     .append("cfmstatus,")
                     .append("cfmdate,")
                     .append("curr.id curr,curr.amtprecision amtprecision,curr.priceprecision priceprecision,supplier.id supplier,org.id invorg,")
                     .append("purorg.id purorg,")
                     .append("businesstype.id businesstype_in,")
                     .append(entryKey).append(".id entryid,")
                     .append(entryKey).append(".material.id material,")
                     .append(entryKey).append(".materialdesc materialdesc,")
                     .append(entryKey).append(".material.name materialnameold,")
                     .append(entryKey).append(".materialnametext materialname,")
                     .append(entryKey).append(".linetype.id linetype,") 
                     .append(entryKey).append(".linetype.controlcriterion controlcriterion,") 
                     .append(entryKey).append(".price price,") 
                     .append(entryKey).append(".taxprice taxprice,") 
                     .append(entryKey).append(".discounttype discounttype,") 
                     .append(entryKey).append(".dctrate dctrate,") 
                     .append(entryKey).append(".taxrate taxrate,") 
                     .append(entryKey).append(".taxrateid taxrateid,") 
                     .append(entryKey).append(".entrystatus entrystatus,") 
                     .append(entryKey).append(".actprice actprice,") 
                     .append(entryKey).append(".acttaxprice acttaxprice,")
                     .append(entryKey).append(".unit.id unit,")
                     .append(entryKey).append(".pobillno pobillno,")
                     .append(entryKey).append(".pcbillno pcbillno,")
                     .append(entryKey).append(".pobillid pobillid,")
                     .append(entryKey).append(".poentryid poentryid,")
                     .append(entryKey).append(".pcbillid pcbillid,")
                     .append(entryKey).append(".pcentryid pcentryid,")
                     .append(entryKey).append(".entrysettleorg.id settleorg,")
                     .append(entryKey).append(".project.id project,")
                     .append(entryKey).append(".goods goods,") 
                     .append(entryKey).append(".ispresent ispresent,")
                     .append(entryKey).append(".srcentryid srcentryid,")
                     .append(entryKey).append(".srcbillid srcbillid");
        return selectFieldSb.toString();
    }
    
    /**
     * Receipts are the only bills here that provide the header inputamount column.
     */
    protected boolean isReceiptEntity(String entityKey) {
        if (entityKey.equals("pur_receipt") || entityKey.equals("scp_receipt")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    protected String getPurSelectFields(String entityKey, String entryKey) {
        StringBuilder selectFieldSb = new StringBuilder();
        // Purchase bills take the supplier from the entry's settlement supplier and add
        // confirmation, local currency and exchange rate columns. The alias set must match across
        // the purchase bills that are unioned.
        selectFieldSb.append("id billid,billno,billstatus,")
                     .append("billdate,biztype,paycond.id paycond,")
                     .append("cfm.id cfm,")
                     .append("settletype.id settletype,")
                     .append("taxtype,")
                     .append("cfmstatus,")
                     .append("cfmdate,")
                     .append("curr.id curr,curr.amtprecision amtprecision,curr.priceprecision priceprecision,org.id invorg,")
                     .append("businesstype.id businesstype_in,")
                     .append("purorg.id purorg,")
                     .append("loccurr,exchrate,")
                     .append(entryKey).append(".id entryid,")
                     .append(entryKey).append(".material.id material,")
                     .append(entryKey).append(".material.name materialnameold,")
                     .append(entryKey).append(".materialnametext materialname,")
                     .append(entryKey).append(".materialdesc materialdesc,")
                     .append(entryKey).append(".price price,")
                     .append(entryKey).append(".linetype.id linetype,") 
                     .append(entryKey).append(".linetype.controlcriterion controlcriterion,") 
                     .append(entryKey).append(".taxprice taxprice,")
                     .append(entryKey).append(".discounttype discounttype,")
                     .append(entryKey).append(".dctrate dctrate,")
                     .append(entryKey).append(".taxrate taxrate,")
                     .append(entryKey).append(".taxrateid taxrateid,")
                     .append(entryKey).append(".entrystatus entrystatus,")
                     .append(entryKey).append(".entrysettleorg.id settleorg,")
                     .append(entryKey).append(".actprice actprice,")
                     .append(entryKey).append(".acttaxprice acttaxprice,")
                     .append(entryKey).append(".settlesup.id supplier,")
                     .append(entryKey).append(".unit.id unit,")
                     .append(entryKey).append(".pobillno pobillno,")
                     .append(entryKey).append(".pcbillno pcbillno,")
                     .append(entryKey).append(".pobillid pobillid,")
                     .append(entryKey).append(".poentryid poentryid,")
                     .append(entryKey).append(".pcbillid pcbillid,")
                     .append(entryKey).append(".pcentryid pcentryid,")
                     .append(entryKey).append(".ispresent ispresent,")
                     .append(entryKey).append(".goods goods,")
                     .append(entryKey).append(".srcentryid srcentryid,")
                     .append(entryKey).append(".srcbillid srcbillid,")
                     .append(entryKey).append(".project.id project,") 
                     .append(entryKey).append(".entrypurorg entrypurorg");
        // Bills without the column select a null placeholder under the same alias, so unions with
        // receipts keep matching columns.
        if(isReceiptEntity(entityKey)) {
            selectFieldSb.append(",inputamount");
        }
        else {
            selectFieldSb.append(",null as inputamount");
        }
        
        //直运标识businessdirect 
        if("pur_instock".equals(entityKey) || "scp_instock".equals(entityKey)) {
            selectFieldSb.append(",businessdirect");
        }
        else {
            selectFieldSb.append(",null as businessdirect");
        }
       
        //下推后扩展字段
        setExtendFields(entityKey, selectFieldSb);
        
        return selectFieldSb.toString();
    }
    
    private void setExtendFields(String entityKey, StringBuilder sb) {
        // Extension columns are added only when a non-empty extendFields set was passed to the
        // constructor.
        if (extendFields == null || extendFields.isEmpty()) {
            return;
        }
        DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
        // With an allow list for this entity, only extend fields in that list are appended; each
        // one is then checked against the entity metadata.
        if (extendFieldsMap != null && extendFieldsMap.containsKey(entityKey)) {
            //扩展的字段在允许的字段列表中
            Set<String> allowFields = extendFieldsMap.get(entityKey);
            extendFields.forEach(t -> {
                if (allowFields.contains(t)) {
                    sb.append(",").append(checkField(t, objectType));
                }
            });
        } else {
            extendFields.forEach(t -> sb.append(",").append(checkField(t, objectType)));
        }
    }
    
    /**
     * Returns the field text unchanged if it exists on the entity; otherwise it returns a null
     * column under a derived name, so every selected bill keeps the same column count.
     */
    private String checkField(String field, DynamicObjectType objectType) {
        String newField = field.trim();  //去除空格
        int headDivideIndex = newField.indexOf(".");  //.分割位置
        int aliasDivideIndex = newField.indexOf(" "); //别名空格分割位置
        String fieldPrefixKey = null;
        String fieldSuffixKey = null;
        // For "entry.prop alias" the prefix is the entry and the suffix is the text between the
        // dot and the space. Without an alias, the suffix stays null, so only the prefix is
        // checked as a header property.
        if (headDivideIndex > 0) {
            fieldPrefixKey = newField.substring(0, headDivideIndex).toLowerCase();
            if (aliasDivideIndex > 0) {
                fieldSuffixKey = newField.substring(headDivideIndex + 1, aliasDivideIndex).toLowerCase();
            }
        } else if (aliasDivideIndex > 0) {
            fieldPrefixKey = newField.substring(0, aliasDivideIndex).toLowerCase();
        } else {
            fieldPrefixKey = newField.toLowerCase();
        }
        // Lookup keys are lower-cased, but when the field is found the original untrimmed text is
        // returned.
        if (StringUtils.isNotEmpty(fieldPrefixKey)) {
            if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                // An entry-qualified field assumes the entity type is a bill type and looks up the
                // entry by name among all its entities.
                BillEntityType billEntityType = (BillEntityType) objectType;
                Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                    return field;
                }
            } else {
              //判断属性在单据是否存在
                if (objectType.getProperty(fieldPrefixKey) != null) {
                    return field;
                }
            }
        }
        // Example: "materialentry.foo myfoo" with no foo in the entry becomes " null myfoo".
        // Without an alias, the text after the first dot, or the whole field, becomes the column
        // name.
        if (aliasDivideIndex > 0) {
            //属性不存在时按别名返回空值
            return " null " + newField.substring(newField.lastIndexOf(" ") + 1);
        } 
        return headDivideIndex > 0 ? " null " + newField.substring(headDivideIndex + 1) : " null " + field;
    }
    
    /**
     * 获取需要合并查询的单据标识
     * 
     * @return
     */
    @Override
    public List<String> getUnionKey(String entityKey, boolean isReturn){
        // Lists the bills merged into a main bill's query: with isReturn the negated returns (and,
        // for instock, receipts filtered to returns); without it, positive receipts. Keys not
        // listed here get an empty list.
        List<String> unitKeyList = new ArrayList<>();
        if (isReturn) {
            if (entityKey.equals("pur_instock")) {
                unitKeyList.add("pur_return");
                unitKeyList.add("pur_receipt");
            }
            else if (entityKey.equals("scp_saloutstock")) {
                unitKeyList.add("scp_salreturn");
            }
            else if (entityKey.equals("scp_instock")) {
                unitKeyList.add("scp_return");
                unitKeyList.add("scp_receipt");
            }
            else if (entityKey.equals("pur_saloutstock")) {
                unitKeyList.add("pur_salreturn");
            }
        }
        else {
            if (entityKey.equals("scp_instock")) {
                unitKeyList.add("scp_receipt");
            }
            else if (entityKey.equals("pur_instock")) {
                unitKeyList.add("pur_receipt");
            }
        }
        return unitKeyList;
    }
    
    /**
     * 合并其他类型的单据数据
     * 
     * @param checkTypeInstockIds
     * @param checkTypeReceiptIds
     * @return
     */
    public DataSet getUnionData(String entityKey, Map<String, Map<String, Object>> param, Object[] checkTypeInstockIds, Object[] checkTypeReceiptIds){
        // Stays null when the entity has no union keys, which getData checks before calling union.
        DataSet detailDataSet = null;
        Map<String, Map<String, Object>> customPram = null;
        try {
            List<String> unionEntityKeyList = getUnionKey(entityKey, true);
            log.info("###checkImpl unionKeyList is return:" + unionEntityKeyList);
            for (String unionEntityKey : unionEntityKeyList) {
                String entryKey = getEntryKey(unionEntityKey);
                // Return-side bills are selected negated, so a pur_instock query subtracts
                // pur_return rows and returned pur_receipt rows.
                String selectFields = getSelectFields(param, unionEntityKey, entryKey, true);
                customPram = wrapParam(unionEntityKey, entryKey, param, true, checkTypeInstockIds, checkTypeReceiptIds);
                log.info("###checkImpl param:" + customPram);
                DataSet unionDataSet = ORMUtil.queryDataSet(unionEntityKey, selectFields, customPram, null);
                if (null == detailDataSet) {
                    detailDataSet = unionDataSet;
                }
                else {
                    detailDataSet = detailDataSet.union(unionDataSet);
                }
            }
            
            unionEntityKeyList = getUnionKey(entityKey, false);
            log.info("###checkImpl unionKeyList is not return:" + unionEntityKeyList);
            for (String unionEntityKey : unionEntityKeyList) {
                String entryKey = getEntryKey(unionEntityKey);
                // The same receipt bill is queried a second time without negation, filtered to
                // non-return rows, so its ordinary receipts add to the totals.
                String selectFields = getSelectFields(param, unionEntityKey, entryKey, false);
                customPram = wrapParam(unionEntityKey, entryKey, param, false, checkTypeInstockIds, checkTypeReceiptIds);
                log.info("###checkImpl param:" + customPram);
                DataSet unionDataSet = ORMUtil.queryDataSet(unionEntityKey, selectFields, customPram, null);
                if (null == detailDataSet) {
                    detailDataSet = unionDataSet;
                }
                else {
                    detailDataSet = detailDataSet.union(unionDataSet);
                }
            }
        }
        catch (Exception e) {
            log.error("checkImpl getUnionData exception:" + e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        return detailDataSet;
    }
    
    @Override
    public DataSet getUnionData(String entityKey, Map<String, Map<String, Object>> param) {
        // Uses the jointsystemtype field as it stands, so before any getData call it is null and
        // purchase types are used.
        Object[] checkTypeInstockIds = getLineTypeOrPurTypeIds(ISINSTOCK, jointsystemtype);
        Object[] checkTypeReceiptIds = getLineTypeOrPurTypeIds(ISNOTINSTOCK, jointsystemtype);
        DataSet unionData = getUnionData(entityKey, param, checkTypeInstockIds, checkTypeReceiptIds);
        return unionData;
    }
    
    /**
     * Every bill type uses the "materialentry" entry; the method is protected, so a subclass can
     * map other keys.
     */
    protected String getEntryKey(String entityKey) {
        return "materialentry";
    }
   
    /**
     * getData splits this on ',' into two order terms.
     */
    public String getOrderBys() {
        StringBuilder sb = new StringBuilder();
        sb.append("billdate").append(" DESC,")
          .append("billno").append(" DESC");
        return sb.toString();
    }

    /**
     * Builds the group-by field list used for the "sum" result in getData.
     */
    public String[] getCheckGroups() {
        List<String> checkGroupsList = new ArrayList<>();
        // Starts from the six default fields, checkperiod included, which groups by the literal
        // date range built in getSelectFields.
        checkGroupsList.addAll(checkFieldGroups);
        //按照指定组合分类
        if (!CollectionUtils.isEmpty(extendFieldGroups)) {
            for (Map.Entry<String, Set<String>> groupFieldSet : extendFieldGroups.entrySet()) {
                String entityKey = groupFieldSet.getKey();
                Set<String> allowFields = groupFieldSet.getValue();
                // Each entity's fields are validated against that entity's own metadata; fields
                // that fail return null and are skipped.
                DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityKey);
                for (String field : allowFields) {
                    String checkFieldGroup = checkFieldGroup(field, objectType);
                    if (StringUtils.isNotBlank(checkFieldGroup)) {
                        checkGroupsList.add(checkFieldGroup);
                    }
                }
            }
        }
        // 移除指定的分组字段
        if (!CollectionUtils.isEmpty(removeFieldGroups)) {
            for (String removeField : removeFieldGroups) {
                if (checkGroupsList.contains(removeField)) {
                    checkGroupsList.remove(removeField);
                }
            }
        }
        return checkGroupsList.toArray(new String[]{});
    }

    /**
     * Validates an extension grouping field and returns the name to group by: the alias when
     * given, else the field itself. It returns null when the field does not exist on the entity.
     */
    private String checkFieldGroup(String field, DynamicObjectType objectType) {
        String newField = field.trim();  //去除空格
        // Only the first two space-separated tokens are read, and a dotted path uses only its
        // first two segments.
        String[] splitAlias = newField.split(" ");
        String fieldPrefixKey = null;
        String fieldSuffixKey = null;
        String alaisField = null;
        // Example: "materialentry.project projectgroup" checks project on materialentry and
        // returns "projectgroup".
        if (splitAlias.length > 1) {
            String fieldStr = splitAlias[0];
            alaisField = splitAlias[1];
            String[] splitField = fieldStr.split("\\.");
            if (splitField.length > 1) {
                fieldPrefixKey = splitField[0];
                fieldSuffixKey = splitField[1];
            }else {
                fieldPrefixKey = splitField[0];
            }
        }else {
            String[] splitField = newField.split("\\.");
            if (splitField.length > 1) {
                fieldPrefixKey = splitField[0];
                fieldSuffixKey = splitField[1];
            }else {
                fieldPrefixKey = splitField[0];
            }
            // Without an alias the original untrimmed text is returned. Unlike checkField, lookups
            // here keep the field's case.
            alaisField = field;
        }
        if (StringUtils.isNotEmpty(fieldPrefixKey)) {
            if (StringUtils.isNotEmpty(fieldSuffixKey)) {
                BillEntityType billEntityType = (BillEntityType) objectType;
                Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
                EntityType entityType = entityTypeMap.get(fieldPrefixKey);
                if (entityType != null && entityType.getProperty(fieldSuffixKey) != null) {
                    return alaisField;
                }
            } else {
              //判断属性在单据是否存在
                if (objectType.getProperty(fieldPrefixKey) != null) {
                    return alaisField;
                }
            }
        }
        // A null result tells getCheckGroups to skip this field.
        return null;
    }
    
    /**
     * Default grouping fields; as an instance field it is set before any constructor body runs, so
     * getCheckGroups always starts from these six.
     */
    private List<String> checkFieldGroups = Stream.of("settleorg", "supplier", "curr", "checkperiod", "taxtype", "controlcriterion").collect(Collectors.toList());
}
