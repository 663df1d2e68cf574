/*
 * Splits one selected row of a bill's entry into several rows. It first loads an audited split-row
 * configuration record that matches the bill and entry keys. It then inserts rowCount minus one
 * new rows, either right after the selected row or at the end of the entry, and fills their fields
 * from that configuration. When the bill holds conversion link records, the selected row's links
 * are copied onto each new row. Finally it creates the configured plugin class by name so that it
 * can recalculate fields such as quantities and amounts.
 */
package kd.scm.common.splitrow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.MetaDataUtil;

/**
 * <p>
 * <strong>拆分行公共帮助类</strong>
 * </p>
 */
public class SplitRowUtils {

    /**
     * 拆分行
     * 
     * @param billKey          单据标识
     * @param entryKey         单据体的标识
     * @param selectRowIndex   选中行的索引
     * @param createtype       生成方式 1：当前行之后，其他：末尾
     * @param rowCount         拆分的行数
     * @param dataEntity       当前单据
     * @throws Exception       异常捕获
     */
    public void spiltEntryRow(String billKey, String entryKey, Integer selectRowIndex, String createtype,
        Integer rowCount, DynamicObject dataEntity) throws Exception {

        // initConfig fills this map; if no audited configuration matches, the map stays empty and
        // all three reads below return null.
        Map<String, Object> config = new HashMap<>(8);
        // 初始化配置数据
        initConfig(billKey, entryKey, config);

        String relationconfig = (String) config.get("relationconfig");
        String pluginName = (String) config.get("pluginname");
        List<SplitRowModel> pbdSplitRowModels = (List<SplitRowModel>) config.get("splitrowmodels");

        // A null or empty model list stops the split before any row is inserted, so the bill is
        // left unchanged.
        if (CollectionUtils.isEmpty(pbdSplitRowModels)) {
            throw new KDBizException(ResManager.loadKDString("没有配置拆分数据,请联系客服初始化数据。",
                "AbstractSplitRowClickBillPlugin_2", "scm-pbd-formplugin"));
        }

        // Returns the indexes of the inserted rows. Rows are always inserted after the selected
        // row, so selectRowIndex still points at the source row when it is handed to the plugin.
        List<Integer> newRowIndex =
            executeEntryRowOp(dataEntity, entryKey, relationconfig, createtype, rowCount, selectRowIndex, pbdSplitRowModels);

        // 拆开配置中的拆分字段配置和插件配置
        // 执行插件为了计算金额,数量等
        excutePlugin(dataEntity, entryKey, pluginName, selectRowIndex, newRowIndex, pbdSplitRowModels);
    }

    /**
     * Loads pbd_splitrow records whose status is audit and whose entrykey and billkey match; only
     * the first record is used if several match. Each of its entry rows becomes one SplitRowModel
     * carrying the field key and its copy, split and default flags.
     */
    private void initConfig(String billKey, String entryKey, Map<String, Object> config) {
        List<SplitRowModel> pbdSplitRowModels = new ArrayList<>();
        String selectFields =
            "billno,billstatus,billkey,entrykey,relationconfig,pluginname,entryentity.currentmetadata,entryentity.currentmetadatakey,"
                + "entryentity.copyrow,entryentity.splitrow,entryentity.defaultrow,entryentity.defaultvalue";
        String PBDSPLITROW = "pbd_splitrow";
        QFilter prodfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        prodfilter.and(new QFilter("entrykey", "=", entryKey));
        prodfilter.and(new QFilter("billkey", "=", billKey));
        DynamicObject[] destArray = BusinessDataServiceHelper.load(PBDSPLITROW, selectFields, new QFilter[] {prodfilter});
        // With no match nothing is put into the map, which makes spiltEntryRow throw its
        // missing-configuration error.
        if (destArray.length > 0) {
            config.put("pluginname", destArray[0].getString("pluginname"));
            config.put("relationconfig", destArray[0].getString("relationconfig"));

            DynamicObjectCollection entryCollection = destArray[0].getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCollection) {
                SplitRowModel model = new SplitRowModel();
                model.setCurrentMetadata(entry.getString("currentmetadata"));
                model.setCurrentMetadataKey(entry.getString("currentmetadatakey"));
                model.setDefaultValue(entry.getString("defaultvalue"));
                Boolean splitRow = entry.getBoolean("splitrow");
                Boolean defaultRow = entry.getBoolean("defaultrow");
                Boolean copyRow = entry.getBoolean("copyrow");
                model.setSplitRow(splitRow);
                model.setCopyRow(copyRow);
                model.setDefaultRow(defaultRow);
                pbdSplitRowModels.add(model);
            }
            config.put("splitrowmodels", pbdSplitRowModels);
        }

    }

    /**
     * Packs the bill, entry key, source row index, new row indexes and models into one parameter
     * object. A non-empty pluginName is loaded by reflection, built with its no-argument
     * constructor and cast to ISplitRowParamService. Class loading, creation and cast errors
     * propagate to the caller.
     */
    private void excutePlugin(DynamicObject dataEntity, String entryKey, String pluginName, int selectRowIndex,
        List<Integer> newRowIndex, List<SplitRowModel> pbdSplitRowModels) throws Exception {

        SplitRowParamDTO splitRowParamArgs = new SplitRowParamDTO();
        splitRowParamArgs.setDataEntity(dataEntity);
        splitRowParamArgs.setEntryKey(entryKey);
        splitRowParamArgs.setSrcRowIndex(selectRowIndex);
        splitRowParamArgs.setNewRowIndex(newRowIndex);
        splitRowParamArgs.setPbdSplitRowModels(pbdSplitRowModels);

        if (StringUtils.isNotEmpty(pluginName)) {
            Class<?> pluginClass = Class.forName(pluginName);
            ISplitRowParamService calQtyPlugin = (ISplitRowParamService) pluginClass.newInstance();
            calQtyPlugin.calSplitRowFields(splitRowParamArgs);
        } else {
            // Reached only when pluginName is null or empty.
            throw new KDBizException(
                String.format(ResManager.loadKDString("插件【%s】不存在或者该插件没有实现接口【%s】", "AbstractSplitRowClickBillPlugin_3", "scm-pbd-formplugin"),
                    pluginName, "kd.scm.common.splitrow.ISplitRowParamService"));
        }
    }

    /**
     * 创建拆分的单据体行，并赋值
     *
     * @param dataEntity 拆分原单据的数据包
     * @param entryKey 单据体标识
     * @param relationconfig 关联关系所用的分录标识，为空时使用单据体标识
     * @param createtype 在末尾创建，或者当前行的下一行创建
     * @param rowcount       拆分后的总行数（新增行数为该值减一）
     * @param selectRowIndex 拆哪行
     */
    private List<Integer> executeEntryRowOp(DynamicObject dataEntity, String entryKey, String relationconfig,
        String createtype, int rowcount, int selectRowIndex, List<SplitRowModel> pbdSplitRowModels) {
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection(entryKey);

        // 原单据体总行数
        int entryRowCount = entrys.getRowCount();
        // 末尾就是原单据体总行数
        int index = setIndex(createtype, selectRowIndex, entryRowCount);

        // Stays null unless the bill carries links, and setEntryRelation returns at once on null.
        DynamicObjectCollection entryLk = null;
        if (isDrawByBOTP(dataEntity, entryKey, relationconfig)) {
            entryLk = getSrcRowRelation(selectRowIndex, entrys, entryKey, relationconfig);
        }

        String name = dataEntity.getDataEntityType().getName();

        // Built once per split from the form metadata of the bill's entity name, so each
        // configured field can be checked against its control type.
        Map<String, Control> controlMap = getControlMap(name);

        // The new rows are created from this entry type, so they have the same properties as the
        // existing rows.
        EntryProp entryProp = (EntryProp) dataEntity.getDataEntityType().getProperties().get(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();

        // 选中行
        DynamicObject selectDy = entrys.get(selectRowIndex);

        // 新的单据体行的下标
        List<Integer> newEntryRowIndex = new ArrayList<>(rowcount);
        // Runs rowcount minus one times, inserting at consecutive positions. Example: rowcount 3
        // with index 3 inserts at 3 and then 4. A rowcount of 1 or less inserts nothing and
        // returns an empty list.
        for (int i = 0; i < rowcount - 1; i++) {
            // 创建新的单据体行
            DynamicObject newDy = new DynamicObject(entryType);
            // 在对应索引处插入新的单据体行
            entrys.add(index + i, newDy);

            // 按照配置,重新赋值
            for (SplitRowModel splitRowModel : pbdSplitRowModels) {
                boolean isCopyRow = splitRowModel.getCopyRow();
                boolean isDefaultRow = splitRowModel.getDefaultRow();
                // Fields with neither flag keep the blank values of a newly created row.
                if (isCopyRow || isDefaultRow) {
                    // 字段key
                    String currentMetaDataKey = splitRowModel.getCurrentMetadataKey();
                    // 赋默认值
                    Boolean defaultRow = splitRowModel.getDefaultRow();
                    // When both flags are set, the default wins. The configured string is stored
                    // as it is, without conversion to the field's type.
                    if (defaultRow != null && defaultRow.booleanValue()) {
                        Object defaultValue = splitRowModel.getDefaultValue();
                        newDy.set(currentMetaDataKey, defaultValue);
                    } else {
                        // Null when the form has no control with this key; in that case the plain
                        // copy branch below runs.
                        Control control = controlMap.get(currentMetaDataKey);

                        // 基础资料类型不复制
                        if (control instanceof BasedataPropEdit) {
                            continue;
                        }

                        // 时间控件要单独处理
                        if (control instanceof DateRangeEdit) {
                            // 起始日期标识
                            String startDateFieldKey = ((DateRangeEdit) control).getStartDateFieldKey();
                            // 结束日期标识
                            String endDateFieldKey = ((DateRangeEdit) control).getEndDateFieldKey();

                            Object startDateField = selectDy.get(startDateFieldKey);
                            newDy.set(startDateFieldKey, startDateField);

                            Object endDateField = selectDy.get(endDateFieldKey);
                            newDy.set(endDateFieldKey, endDateField);
                            continue;
                        } else {
                            Object srcValue = selectDy.get(currentMetaDataKey);
                            newDy.set(currentMetaDataKey, srcValue);
                        }

                    }
                }
            }

            // These indexes tell the plugin which rows are new.
            newEntryRowIndex.add(index + i);

            // 设置推单关联
            setEntryRelation(dataEntity, entryKey, index + i, entryLk, relationconfig);
        }

        return newEntryRowIndex;
    }
    
    /**
     * Only "1" places rows right after the selected row; any other value, null included, appends
     * them at the end.
     */
    private int setIndex(String createtype, int selectRowIndex, int entryRowCount) {
    	int index;
    	// 当在当前行创建 
    	if ("1".equals(createtype)) {
    	    // 当在当前行的下一行开始创建
    	    index = selectRowIndex + 1;
    	} else {
    	    // 在末尾创建
    	    index = entryRowCount;
    	}
    	return index;
    }

    /**
     * Builds a runtime control for every item in the form layout, keyed by control key; if two
     * items share a key, the later one overwrites the earlier.
     */
    private Map<String, Control> getControlMap(String name) {
        // 获取表单元数据
        FormMetadata formMetaData = MetaDataUtil.getFormMetaData(name);

        // 获取表单所有组件
        List<ControlAp<?>> items = formMetaData.getItems();

        Map<String, Control> controlMap = new HashMap<>(8);
        for (ControlAp<?> controlAp : items) {
            Control control = (Control) controlAp.buildRuntimeControl();
            controlMap.put(controlAp.getKey(), control);
        }
        return controlMap;
    }

    /**
     * 判断对应分录是否为转单生成的
     *
     * @param bill
     *            单据数据包
     * @param entryKey
     *            对应分录标识
     * @param relationconfig
     *            关联关系所用的分录标识，为空时使用分录标识
     */
    private boolean isDrawByBOTP(DynamicObject bill, String entryKey, String relationconfig) {
        // Returns false for a null or empty entry, a missing or empty link set, or a link property
        // the entity lacks. Otherwise it returns true as soon as any row holds a non-empty link
        // collection.
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
        if (entry != null) {
            int size = entry.size();
            if (size != 0) {
                String name = bill.getDataEntityType().getName();
                LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(name);
                // 判断是否存在关联元素
                if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
                    return false;
                }
                // 实体标识、关联实体标识
                if(StringUtils.isNotEmpty(relationconfig)){
                    entryKey = relationconfig;
                }
                // Defaults to key plus "_lk" and is replaced by the link entity key of the first
                // link set item whose parent entity key matches.
                String lkType = entryKey + "_lk";
                String linkEntityKey = lkType;

                List<LinkSetItemElement> items = (List) linkSet.getItems();

                for (LinkSetItemElement item : items) {
                    if (entryKey.equals(item.getParentEntityKey())) { // 分录与关联分录
                        linkEntityKey = item.getLinkEntityKey();
                        break;
                    }
                }

                // If the entity type has no such property, no row can carry links.
                MainEntityType type = EntityMetadataCache.getDataEntityType(name);
                IDataEntityProperty dataEntityProperty = type.findProperty(linkEntityKey);
                if (dataEntityProperty == null) {
                    return false;
                }
                // Scans every row, not only the selected one. If the selected row has no links,
                // its empty collection makes setEntryRelation skip the copy.
                for (int i = 0; i < size; i++) {
                    DynamicObject entry1 = entry.get(i);
                    // 判断单据体是否存在_lk属性
                    DynamicObjectCollection linkColl = entry1.getDynamicObjectCollection(linkEntityKey);
                    if (linkColl != null && linkColl.size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取传入分录存在的关联分录（如果该分录为关联生成的）
     *
     * @param selectRowIndex
     *            选中的行
     *
     * @param entryKey
     *            单据体标识
     * @param entrys
     *            单据体
     *            
     */
    private DynamicObjectCollection getSrcRowRelation(int selectRowIndex, DynamicObjectCollection entrys, String entryKey, String relationconfig) {
        // Reads the selected row's collection named key plus "_lk", where the key is
        // relationconfig when set, otherwise entryKey.
        DynamicObjectCollection entryLk;
        DynamicObject selectedEntry = entrys.get(selectRowIndex);
        // 实体标识、关联实体标识
        if(StringUtils.isNotEmpty(relationconfig)){
            entryKey = relationconfig;
        }
        String lkType = entryKey + "_lk";
        entryLk = selectedEntry.getDynamicObjectCollection(lkType);
        return entryLk;
    }

    private void setEntryRelation(DynamicObject dataEntity, String entryKey, int index,
        DynamicObjectCollection entryLks, String relationconfig) {

        // Nothing to copy when the selected row had no links.
        if (entryLks == null || entryLks.isEmpty()) {
            return;
        }

        DynamicObjectCollection allEntrys = dataEntity.getDynamicObjectCollection(entryKey);

        // 新行
        DynamicObject entry = allEntrys.get(index);
        // 实体标识、关联实体标识
        if(StringUtils.isNotEmpty(relationconfig)){
            entryKey = relationconfig;
        }
        String lkType = entryKey + "_lk";
        // 获取新进的lk
        DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(lkType);
        // Each source link becomes a new object of the same type that carries only the stableid,
        // sbillid and sid values, so the new row points to the same source rows as the selected
        // row.
        for (DynamicObject entryLk : entryLks) {
            DynamicObject newLk = new DynamicObject(entryLk.getDynamicObjectType());
            newLk.set(entryKey + "_lk_stableid", entryLk.get(entryKey + "_lk_stableid"));
            newLk.set(entryKey + "_lk_sbillid", entryLk.get(entryKey + "_lk_sbillid"));
            newLk.set(entryKey + "_lk_sid", entryLk.get(entryKey + "_lk_sid"));
            newEntryLk.add(newLk);
        }

    }
}
