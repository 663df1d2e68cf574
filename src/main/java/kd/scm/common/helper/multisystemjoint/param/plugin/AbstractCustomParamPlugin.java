/*
 * Base for the business plugins that build a channel's request. initEntityInfoVar must run before
 * getDynamicObjects, which queries the execute entity it stores; initValuePropertyAndOptionVar and
 * initializeOperationResult store the value filter and the channel context. getDynamicObjects
 * loads rows through the subclass's getProperty and getGroupKeys, assembleCallJointParam turns
 * them into request args through assembleJointParam, and callIdempotentCheck and callBack are
 * hooks that by default allow the call and do nothing.
 */
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MultiParamModelConstant;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * 自定义参数插件基类：执行方案（服务 613CA21E）的 executePlugin 配置的业务插件继承此类，
 * 由 MultiCustomPluginParamService 创建并调用。
 */
public abstract class AbstractCustomParamPlugin {

    /**
     * Named after the runtime class, so entries show the concrete plugin.
     */
    protected final Log logger = LogFactory.getLog(this.getClass());

    // 执行表单
    private String executeEntityNumber;
    // 场景绑定表单
    private String sceneEntityNumber;
    // 取值字段
    private String valueProperty;
    // 取值字段生效的值
    private final Set<String> valueOptions = new LinkedHashSet<>(8);

    private ScDataMultiJointChannelInfo scDataChannelInfo;
    private MultiDataHandleResult multiDataHandleResult;
    private MultiCustomParam multiCustomParam;

    public void initEntityInfoVar(String executeEntityNumber, String sceneEntityNumber) {
        this.executeEntityNumber = executeEntityNumber;
        this.sceneEntityNumber = sceneEntityNumber;
    }

    /**
     * Reads "valueproperty" and the comma separated "valueoption" of the scheme's custom config.
     */
    public void initValuePropertyAndOptionVar(Map<String, String> customConfigMap) {
        // A null config leaves the property and the options as they were.
        if (customConfigMap == null) {
            return;
        }
        String property = customConfigMap.get(MultiParamModelConstant.VALUEPROPERTY);
        // A blank property is ignored rather than clearing an earlier value.
        if (property != null && !property.trim().isEmpty()) {
            this.valueProperty = property.trim();
        }
        String options = customConfigMap.get(MultiParamModelConstant.VALUEOPTION);
        if (options != null) {
            // Example: " a, b,,a " adds a and b; blank items are skipped, duplicates kept once,
            // and options add to those already present since the set is never cleared.
            for (String option : options.split(",")) {
                if (!option.trim().isEmpty()) {
                    this.valueOptions.add(option.trim());
                }
            }
        }
    }

    /**
     * Stores the channel, the result and the custom param by reference; the getters return these
     * same objects.
     */
    public void initializeOperationResult(ScDataMultiJointChannelInfo scDataChannelInfo, MultiDataHandleResult result,
                                          MultiCustomParam multiCustomParam) {
        this.scDataChannelInfo = scDataChannelInfo;
        this.multiDataHandleResult = result;
        this.multiCustomParam = multiCustomParam;
    }

    /**
     * Rows of the execute entity for the given ids, with the plugin's properties, grouped by its
     * group keys when it has any.
     */
    public List<DynamicObject> getDynamicObjects(Long[] ids) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
        // Null or empty ids return an empty list without querying.
        if (ids == null || ids.length == 0) {
            return dynamicObjects;
        }
        // The plugin's properties, aliases included, form the select list; the rows come ordered
        // by id.
        String selectFields = String.join(",", this.getProperty());
        // The try-with-resources closes the query's data set even if building the rows fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                this.getExecuteEntityNumber(), selectFields,
                new QFilter[]{new QFilter("id", "in", ids)}, "id")) {
            Set<String> groupKeys = this.getGroupKeys();
            // Without group keys every queried row is returned as is.
            if (groupKeys == null || groupKeys.isEmpty()) {
                dynamicObjects.addAll(ORM.create().toPlainDynamicObjectCollection(dataSet));
            } else {
                // groupBy with no aggregate collapses the rows to one per distinct combination of
                // the group-key values; this grouped set is outside the try and is closed by hand
                // after it is read.
                DataSet groupDataSet = dataSet.groupBy(groupKeys.toArray(new String[0])).finish();
                dynamicObjects.addAll(ORM.create().toPlainDynamicObjectCollection(groupDataSet));
                groupDataSet.close();
            }
        }
        return dynamicObjects;
    }

    public ScMultiParamArgs assembleCallJointParam(List<DynamicObject> dynamicObjects) {
        // Public entry that only delegates to the subclass's assembleJointParam.
        return this.assembleJointParam(dynamicObjects);
    }

    /**
     * 幂等性检查，默认通过
     */
    public Boolean callIdempotentCheck(ScMultiParamArgs scMultiParamArgs) {
        return Boolean.TRUE;
    }

    /**
     * 协同请求回调，默认不处理
     */
    public void callBack(MultiDataHandleResult result) {
    }

    /**
     * 执行表单的查询字段（可带别名）
     */
    protected abstract Collection<String> getProperty();

    /**
     * 查询结果的分组字段（别名）
     */
    protected abstract Set<String> getGroupKeys();

    /**
     * 构造请求参数，无需协同时返回 null
     */
    protected abstract ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects);

    public String getExecuteEntityNumber() {
        return executeEntityNumber;
    }

    public String getSceneEntityNumber() {
        return sceneEntityNumber;
    }

    public String getValueProperty() {
        return valueProperty;
    }

    public void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }

    /**
     * Returns the live set, so additions through it or through addValueOption change the plugin's
     * options.
     */
    public Set<String> getValueOptions() {
        return valueOptions;
    }

    public void addValueOption(String valueOption) {
        this.valueOptions.add(valueOption);
    }

    public ScDataMultiJointChannelInfo getScDataChannelInfo() {
        return scDataChannelInfo;
    }

    public MultiDataHandleResult getMultiDataHandleResult() {
        return multiDataHandleResult;
    }

    public MultiCustomParam getMultiCustomParam() {
        return multiCustomParam;
    }

    @Override
    public String toString() {
        // Shows the entities and the value filter only; the channel, result and custom param are
        // left out.
        return this.getClass().getSimpleName() + "{" +
                "executeEntityNumber='" + executeEntityNumber + '\'' +
                ", sceneEntityNumber='" + sceneEntityNumber + '\'' +
                ", valueProperty='" + valueProperty + '\'' +
                ", valueOptions=" + valueOptions +
                '}';
    }
}
