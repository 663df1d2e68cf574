/*
 * Traces the bills linked to one executed bill through a bill relation design. It ranks the
 * design's entities by sequence and splits them into those before and after the executed entity.
 * It then queries the executed bill and writes its field values and bill ids into the link infos
 * of the design map. assembleLinkNode walks each earlier entity upward and each later entity
 * downward: it queries that entity with the ids and values gathered so far, writes the results
 * back into the same link infos and recurses. The link infos in the returned map are shared state
 * changed in place, so each node's query depends on its neighbours having been processed first.
 */
package kd.scm.common.helper.businesstracking.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.helper.SRMBillEntityTypeHelper;
import kd.scm.common.helper.businesstracking.SRMBillRelationSchemeHelper;
import kd.scm.common.helper.businesstracking.design.BillRelationDesignLinkInfo;

/**
 * 已被组装好的单据数据，去除掉此单据数据，还有没有源单和目标单的链路 1)直接获取
 * 该单据源单数据编码集合、目标单数据编码集合:上源->下目标 2)第一层次的即源单或目标单，获取本层的与非上非下关联的单据编码集合 3)第二层次的源单，关联单据编码集
 * 合，剔除自己，需要层次结构,在内层添加则会影响关联非上非下
 * 源->本->目标，源无关联数据。找源的源，链路本为空，需要查源关联所有源链路。会无穷尽查找 A->B，A查目标，B查目标，查B目标关联数据
 * 4)每层次的单据，自动下钻：如果有上，会找到上最外层的结构，如果有下？先查以下的，抓关联，然后从关联的最外层到自身之前，抓目标耦合。需
 * 要记录层次
 *
 */
public final class BusinessTrackingEngine {

    /**
     * 组装单据方案数据
     *
     * @param executeBillRelation
     *            业务模型单据关联表对象
     * @param executeEntityNumber
     *            当前执行单据的编码
     * @param executeBillId
     *            当前执行单据的业务主键
     * @return 返回单据方案数据
     */
    public LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> assembleBillSchemeData(DynamicObject executeBillRelation,
        String executeEntityNumber, Long executeBillId) {
        // The graph set maps each entity number to a sequence. executeEntityNumber must be one of
        // its keys; otherwise executeEntitySeq is null and the compareTo calls below throw
        // NullPointerException.
        Map<String, Integer> billRelationGraphSet = SRMBillRelationSchemeHelper.getBillRelationGraphSet(executeBillRelation);
        Integer executeEntitySeq = billRelationGraphSet.get(executeEntityNumber);
        LinkedList<String> sourceEntitys = new LinkedList<>();
        LinkedList<String> targetEntitys = new LinkedList<>();
        billRelationGraphSet.forEach((k, v) -> {
            // Entities with a lower sequence are sources and those with a higher sequence are
            // targets. Entities with an equal sequence, including the executed entity itself, are
            // left out. For example, with the executed entity at 3, an entity at 1 is a source and
            // one at 5 is a target. addFirst reverses the order in which sources are met, while
            // addLast keeps the order of targets.
            if (executeEntitySeq.compareTo(v) > 0) {
                sourceEntitys.addFirst(k);
            } else if (executeEntitySeq.compareTo(v) < 0) {
                targetEntitys.addLast(k);
            }
        });

        // This map is both the working state and the return value; every later step fills the link
        // infos inside it.
        LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> billDesignSchemeData =
            SRMBillRelationSchemeHelper.assembleBillDesignSchemeData(executeBillRelation);

        // 首次需要以本实体向源单据和目标单进行耦合关联查询
        // 获取当前单据的关联数据
        Collection<BillRelationDesignLinkInfo> currencyInfo = assembleCurrency(executeEntityNumber, "all", billDesignSchemeData);

        // The select fields are the field keys of whichever side of each link belongs to the
        // executed entity.
        Collection<String> assembleFields = assembleFields(executeEntityNumber, currencyInfo);

        // 当前执行实体的查询语句
        String entityFields = SRMBillEntityTypeHelper.getEntityFields(executeEntityNumber, assembleFields);

        // 如果存在分录耦合，则将分录的分录主键也添加进来
        Optional<BillRelationDesignLinkInfo> infoOptional = currencyInfo.stream()
            .filter(row -> row.getTargetInfo().getEntryDim() || row.getSourceInfo().getEntryDim()).findFirst();
        // The entry number is taken from the source side of the first link that has an entry
        // dimension on either side. It is prepended as an entryid column so that entry primary
        // keys come back with the bill fields.
        BillRelationDesignLinkInfo relationDesignLinkInfo = null;
        if (infoOptional.isPresent()) {
            relationDesignLinkInfo = infoOptional.get();
            String entryNumber = relationDesignLinkInfo.getSourceInfo().getEntryNumber();
            entityFields = entryNumber + ".id entryid," + entityFields;
        }

        // 执行单据本层的查询信息
        Map<String, Collection<Object>> linkStepValue =
            assembleLinkStepValue(executeEntityNumber, entityFields, new QFilter("id", "=", executeBillId));

        // This seeds the direct links with the executed bill's field values and ids. It has to run
        // before the source and target walks, which read these values as their filters.
        assembleDirectNode(executeEntityNumber, linkStepValue, currencyInfo);

        // Each source entity is walked upward and each target entity downward. Because
        // assembleLinkNode also recurses along the links, one entity can be processed more than
        // once.
        for (String entityNumber : sourceEntitys) {
            assembleLinkNode(entityNumber, "up", billDesignSchemeData);
        }

        for (String entityNumber : targetEntitys) {
            assembleLinkNode(entityNumber, "down", billDesignSchemeData);
        }

        return billDesignSchemeData;
    }

    /**
     * 组装耦合链路上的节点，递归查找
     *
     * @param executeEntityNumber
     *            当前执行单据的编码
     * @param huntDirect
     *            当前查找方向
     * @param billDesignSchemeData
     *            单据方案关联数据
     *
     * @return void
     */
    private void assembleLinkNode(String executeEntityNumber, String huntDirect,
        LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> billDesignSchemeData) {
        // The links in which this entity is either side are the ones whose earlier-filled values
        // and bill ids make up this node's query.
        Collection<BillRelationDesignLinkInfo> currencyInfo = assembleCurrency(executeEntityNumber, "all", billDesignSchemeData);
        // 源和目标的本层所有数据
        Map<String, Collection<Object>> currencyLinkValue = new HashMap<>(1024);

        // 增加需要单据Id的字段
        Collection<Long> currencyBillIds = new HashSet<>(1024);

        // value is declared outside the loop and is read again for each link's own field key
        // before it is merged.
        Collection<Object> value = null;
        // For each link, the values and bill ids stored on the side that is this entity are merged
        // into one filter per full field key. When several links share a key, the earlier values
        // are appended to the later ones.
        for (BillRelationDesignLinkInfo designLinkInfo : currencyInfo) {
            Collection<Object> linkValues = designLinkInfo.getLinkValues();
            if (executeEntityNumber.equals(designLinkInfo.getTargetInfo().getMajorEntityNumber())) {
                // 目标单据
                Collection<Long> billIds = designLinkInfo.getTargetInfo().getBillIds();
                if (billIds != null && !billIds.isEmpty()) {
                    currencyBillIds.addAll(billIds);
                }

                if (linkValues != null && !linkValues.isEmpty()) {
                    Class<?> fieldKeyClass = designLinkInfo.getTargetInfo().getFieldKeyClass();
                    // value holds what earlier links put under the same full field key, so the
                    // merge below keeps it.
                    value = currencyLinkValue.get(designLinkInfo.getTargetInfo().getFullFiledKey());
                    // 将值转为String类型
                    if (TextProp.class.equals(fieldKeyClass)) {
                        Collection<Object> linkStringValues = new ArrayList<>(linkValues.size());
                        // 需要对linkValues遍历一次，转换值，分层次无法定义泛型
                        linkValues.forEach(row -> {
                            linkStringValues.add(row.toString());
                        });
                        if (value != null) {
                            linkStringValues.addAll(value);
                        }
                        currencyLinkValue.put(designLinkInfo.getTargetInfo().getFullFiledKey(), linkStringValues);
                    } else {
                        if (value != null) {
                            // Earlier values are added into the link's own collection, which is
                            // then stored without a copy, so the link itself holds the merged
                            // values.
                            linkValues.addAll(value);
                        }
                        currencyLinkValue.put(designLinkInfo.getTargetInfo().getFullFiledKey(), linkValues);
                    }
                }
            } else if (executeEntityNumber.equals(designLinkInfo.getSourceInfo().getMajorEntityNumber())) {
                // 源单据
                Collection<Long> billIds = designLinkInfo.getSourceInfo().getBillIds();
                if (billIds != null && !billIds.isEmpty()) {
                    currencyBillIds.addAll(billIds);
                }
                if (linkValues != null && !linkValues.isEmpty()) {
                    Class<?> fieldKeyClass = designLinkInfo.getSourceInfo().getFieldKeyClass();
                    value = currencyLinkValue.get(designLinkInfo.getSourceInfo().getFullFiledKey());
                    // 将string类型的转为Long
                    if (LongProp.class.equals(fieldKeyClass)) {
                        Collection<Object> linkLongValues = new ArrayList<>(linkValues.size());
                        // 需要对linkValues遍历一次，转换值，分层次无法定义泛型
                        linkValues.forEach(row -> {
                            linkLongValues.add(Long.parseLong(row.toString()));
                        });
                        if (value != null) {
                            linkLongValues.addAll(value);
                        }
                        currencyLinkValue.put(designLinkInfo.getSourceInfo().getFullFiledKey(), linkLongValues);
                    } else {
                        if (value != null) {
                            linkValues.addAll(value);
                        }
                        currencyLinkValue.put(designLinkInfo.getSourceInfo().getFullFiledKey(), linkValues);
                    }
                }
            }
        }

        // Any link with an entry dimension on either side makes this node also query entry ids.
        Optional<BillRelationDesignLinkInfo> isEntryDimOptional =
            currencyInfo.stream().filter(row -> row.getSourceInfo().getEntryDim() || row.getTargetInfo().getEntryDim()).findAny();
        // Only links that have this entity on one side can drive the next query. Without one, this
        // node queries nothing and the recursion stops here.
        Optional<BillRelationDesignLinkInfo> atLeastOptional = currencyInfo.stream()
            .filter(row -> row.getSourceInfo().getMajorEntityNumber().equals(executeEntityNumber)
                || row.getTargetInfo().getMajorEntityNumber().equals(executeEntityNumber))
            .findAny();

        // 是否存在分录维度
        boolean isEntryDim = Boolean.FALSE;
        if (isEntryDimOptional.isPresent()) {
            isEntryDim = true;
        }

        BillRelationDesignLinkInfo relationDesignLinkInfo = null;
        if (atLeastOptional.isPresent()) {
            relationDesignLinkInfo = atLeastOptional.get();
        }
        if (relationDesignLinkInfo != null) {
            // 执行单据下一层的查询信息
            Collection<String> assembleFields = assembleFields(executeEntityNumber, currencyInfo);
            // A row matches when its id is among the incoming bill ids, or when all merged link
            // fields match their value sets. For example, ids {10, 11} and billno {"A"} give id in
            // (10, 11) or billno in ("A").
            QFilter qFilter = new QFilter("id", "in", currencyBillIds);
            QFilter linkValueFilter = null;
            if (!currencyLinkValue.isEmpty()) {
                linkValueFilter = QFilter.of("1=1");
                for (Map.Entry<String, Collection<Object>> entry : currencyLinkValue.entrySet()) {
                    linkValueFilter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
                }
            }
            if (linkValueFilter != null) {
                qFilter.or(linkValueFilter);
            }

            String entityFields = SRMBillEntityTypeHelper.getEntityFields(executeEntityNumber, assembleFields);
            if (isEntryDim) {
                // The entry number comes from the side of the first matching link that is this
                // entity.
                String entryNumber = executeEntityNumber.equals(relationDesignLinkInfo.getSourceInfo().getMajorEntityNumber())
                    ? relationDesignLinkInfo.getSourceInfo().getEntryNumber() : relationDesignLinkInfo.getTargetInfo().getEntryNumber();
                entityFields = entryNumber + ".id entryid," + entityFields;
            }
            Map<String, Collection<Object>> linkStepValue = assembleLinkStepValue(executeEntityNumber, entityFields, qFilter);

            // The ids of the bills found, plus the incoming ids, become this layer's bill ids and
            // are written to the links below.
            Collection<Long> stepBillIds = new HashSet<>(1024);
            Collection<Object> linkBillIds = linkStepValue.get("id");
            if (linkBillIds != null && !linkBillIds.isEmpty()) {
                linkBillIds.forEach(row -> {
                    stepBillIds.add(Long.parseLong(row.toString()));
                });
            }
            // 将当前层次的所有业务ID加入到当前层数里
            stepBillIds.addAll(currencyBillIds);
            // Only links on the current direction's side of this entity are updated. If this
            // entity's field returns no values, the other side's field key is tried. If neither
            // returns values, the values already on the link are kept.
            for (BillRelationDesignLinkInfo designLinkInfo : currencyInfo) {
                Collection<Object> stepValue;
                String fieldKey = null;
                if ("down".equals(huntDirect) && executeEntityNumber.equals(designLinkInfo.getTargetInfo().getMajorEntityNumber())) {
                    // 向下查找，以目标单作为属性字段，对应源单的值

                    // 将获取来的值，填充到新的关联信息里
                    fieldKey = designLinkInfo.getTargetInfo().getFiledKey();
                    stepValue = linkStepValue.get(fieldKey);
                    // When this side's field gave no values, the source side's field key is tried.
                    if (stepValue == null || stepValue.isEmpty()) {
                        fieldKey = designLinkInfo.getSourceInfo().getFiledKey();
                        stepValue = linkStepValue.get(fieldKey);
                    }
                    if (stepValue != null && !stepValue.isEmpty()) {
                        designLinkInfo.setLinkValues(stepValue);
                    }
                    designLinkInfo.getTargetInfo().addAllBillIds(stepBillIds);
                } else if ("up".equals(huntDirect) && executeEntityNumber.equals(designLinkInfo.getSourceInfo().getMajorEntityNumber())) {
                    // 向上查找，以源单作为属性字段，对应目标单的值
                    // 将获取来的值，填充到新的关联信息里
                    fieldKey = designLinkInfo.getSourceInfo().getFiledKey();
                    stepValue = linkStepValue.get(fieldKey);
                    if (stepValue == null || stepValue.isEmpty()) {
                        fieldKey = designLinkInfo.getTargetInfo().getFiledKey();
                        stepValue = linkStepValue.get(fieldKey);
                    }
                    if (stepValue != null && !stepValue.isEmpty()) {
                        designLinkInfo.setLinkValues(stepValue);
                    }
                    designLinkInfo.getSourceInfo().addAllBillIds(stepBillIds);
                }
            }
            // 处理完当前单据的方案信息，需要重新组装结构，因为结构已经出现变动
            // 获取到新结构后，方向转为已下发方向的结构
            currencyInfo = assembleCurrency(executeEntityNumber, huntDirect, billDesignSchemeData);

            // This also runs the direct-node step for this entity, so links resolved by bill
            // tracking get their ids before the next entity reads them.
            assembleDirectNode(executeEntityNumber, linkStepValue, currencyInfo);
            String nextEntityNumber = null;
            String lastEntityNumber = null;
            // Down follows each link to its target entity, and up follows each link to its source
            // entity. Recursion ends only at an entity with no links in that direction, so the
            // design must have no cycle in the walk direction.
            for (BillRelationDesignLinkInfo designLinkInfo : currencyInfo) {
                lastEntityNumber = designLinkInfo.getSourceInfo().getMajorEntityNumber();
                nextEntityNumber = designLinkInfo.getTargetInfo().getMajorEntityNumber();
                if ("down".equals(huntDirect)) {
                    assembleLinkNode(nextEntityNumber, huntDirect, billDesignSchemeData);
                } else if ("up".equals(huntDirect)) {
                    assembleLinkNode(lastEntityNumber, huntDirect, billDesignSchemeData);
                }
            }
        }
    }

    /**
     * 组装耦合方案上的直接关联的节点
     *
     * @param executeEntityNumber
     *            当前执行单据的编码
     * @param linkStepValue
     *            方案属性字段值
     * @param currencyInfo
     *            单据方案关联数据
     *
     * @return void
     */
    private void assembleDirectNode(String executeEntityNumber, Map<String, Collection<Object>> linkStepValue,
        Collection<BillRelationDesignLinkInfo> currencyInfo) {

        // Row ids from the query are parsed to Long. They become the bill ids recorded on this
        // entity's side of each link.
        Collection<Long> stepBillIds = new HashSet<>(1024);
        Collection<Object> linkBillIds = linkStepValue.get("id");
        if (linkBillIds != null && !linkBillIds.isEmpty()) {
            linkBillIds.forEach(row -> {
                stepBillIds.add(Long.parseLong(row.toString()));
            });
        }
        for (BillRelationDesignLinkInfo designLinkInfo : currencyInfo) {
            Collection<Object> stepValue;
            String fieldKey = null;
            // The link's defined type picks the method. The first constant links bills by field
            // values; the second links them through bill tracking records.
            String designInfoDefineLink = designLinkInfo.getDefineLink();
            if ("3DNB1TJBXL99".equals(designInfoDefineLink)) {
                // Unlike assembleLinkNode, this sets the link values even when both field lookups
                // come back empty, so a link can be left holding null.
                if (executeEntityNumber.equals(designLinkInfo.getTargetInfo().getMajorEntityNumber())) {
                    // 当前节点为目标单，以目标单作为属性字段

                    // 将获取来的值，填充到新的关联信息里
                    fieldKey = designLinkInfo.getTargetInfo().getFiledKey();
                    stepValue = linkStepValue.get(fieldKey);
                    if (stepValue == null || stepValue.isEmpty()) {
                        // 如果目标查询不到结果，则以其源单去查下次结构的筛选条件
                        fieldKey = designLinkInfo.getSourceInfo().getFiledKey();
                        stepValue = linkStepValue.get(fieldKey);
                    }
                    designLinkInfo.setLinkValues(stepValue);
                    designLinkInfo.getTargetInfo().addAllBillIds(stepBillIds);
                } else if (executeEntityNumber.equals(designLinkInfo.getSourceInfo().getMajorEntityNumber())) {
                    // 当前节点为源单，以源单作为属性字段
                    // 将获取来的值，填充到新的关联信息里
                    fieldKey = designLinkInfo.getSourceInfo().getFiledKey();
                    stepValue = linkStepValue.get(fieldKey);
                    if (stepValue == null || stepValue.isEmpty()) {
                        // 如果源单查询不到结果，则以其目标单去查下次结构的筛选条件
                        fieldKey = designLinkInfo.getTargetInfo().getFiledKey();
                        stepValue = linkStepValue.get(fieldKey);
                    }
                    designLinkInfo.setLinkValues(stepValue);
                    designLinkInfo.getSourceInfo().addAllBillIds(stepBillIds);
                }
            } else if ("3DNB6+0FIY5L".equals(designInfoDefineLink)) {
                // 收集目标单据和源单据，需要判断与本层节点属性
                Map<String, HashSet<Long>> targetBillMap = new HashMap<>(16);
                Set<Long> targetBillIds = null;
                Set<Long> sourceBillIds = null;
                if (executeEntityNumber.equals(designLinkInfo.getSourceInfo().getMajorEntityNumber())) {
                    // 当前节点为源单，查找其目标单
                    designLinkInfo.getSourceInfo().addAllBillIds(stepBillIds);

                    // 分别以执行实体和主实体查找关联单据
                    targetBillMap
                        .putAll(BFTrackerServiceHelper.findTargetBills(designLinkInfo.getSourceInfo().getExecuteEntityNumber(), stepBillIds.toArray(new Long[0])));
                    targetBillMap
                        .putAll(BFTrackerServiceHelper.findTargetBills(designLinkInfo.getSourceInfo().getMajorEntityNumber(), stepBillIds.toArray(new Long[0])));

                    // Only ids listed under the other side's execute entity number are kept as the
                    // linked bills.
                    String entityNumber = designLinkInfo.getTargetInfo().getExecuteEntityNumber();
                    targetBillIds = targetBillMap.get(entityNumber);
                } else if (executeEntityNumber.equals(designLinkInfo.getTargetInfo().getMajorEntityNumber())) {
                    // 当前节点为目标单，查找其源单
                    designLinkInfo.getTargetInfo().addAllBillIds(stepBillIds);

                    // 分别以执行实体和主实体查找关联单据
                    targetBillMap
                        .putAll(BFTrackerServiceHelper.findSourceBills(designLinkInfo.getTargetInfo().getExecuteEntityNumber(), stepBillIds.toArray(new Long[0])));
                    targetBillMap
                        .putAll(BFTrackerServiceHelper.findSourceBills(designLinkInfo.getTargetInfo().getMajorEntityNumber(), stepBillIds.toArray(new Long[0])));

                    String entityNumber = designLinkInfo.getSourceInfo().getExecuteEntityNumber();
                    sourceBillIds = targetBillMap.get(entityNumber);
                }
                if (targetBillIds != null && !targetBillIds.isEmpty()) {
                    designLinkInfo.getTargetInfo().addAllBillIds(targetBillIds);
                }
                if (sourceBillIds != null && !sourceBillIds.isEmpty()) {
                    designLinkInfo.getSourceInfo().addAllBillIds(sourceBillIds);
                }
                // For tracked links, the link values are always this layer's queried ids rather
                // than a field's values.
                designLinkInfo.setLinkValues(linkStepValue.get("id"));
            }
        }
    }

    /**
     * 组装当前方案的关联数据，过滤当前节点与关联节点，需要过滤出目标单
     *
     * @param executeNumber
     *            执行单据编码
     * @param huntDirect
     *            当前查找方向
     * @param billDesignSchemeData
     *            单据方案关联数据
     *
     * @return 当前节点的关联信息
     */
    private Collection<BillRelationDesignLinkInfo> assembleCurrency(String executeNumber, String huntDirect,
        LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> billDesignSchemeData) {
        // All links from every key go into one set, so a link listed under several keys counts
        // once when finding links that target this entity.
        Collection<BillRelationDesignLinkInfo> all = new HashSet<>(64);
        billDesignSchemeData.forEach((key, value) -> {
            all.addAll(value);
        });

        // 过滤出与M相关的耦合链路或互联互通链路
        Collection<BillRelationDesignLinkInfo> resultInfo = new ArrayList<>(64);
        Collection<BillRelationDesignLinkInfo> nextInfo = new ArrayList<>(64);
        // Links stored under this entity's own key are treated as its outgoing links. Links whose
        // target is this entity are treated as its incoming links.
        Collection<BillRelationDesignLinkInfo> directLinkInfo = billDesignSchemeData.get(executeNumber);
        if (directLinkInfo != null && !directLinkInfo.isEmpty()) {
            nextInfo.addAll(directLinkInfo);
        }
        Collection<BillRelationDesignLinkInfo> lastInfo = new ArrayList<>(64);
        if (!all.isEmpty()) {
            for (BillRelationDesignLinkInfo designLinkInfo : all) {
                if (designLinkInfo.getTargetInfo().getMajorEntityNumber().equals(executeNumber)) {
                    lastInfo.add(designLinkInfo);
                }
            }
        }
        // "all" joins both lists and can hold the same link twice when that link is in both. An
        // unknown direction returns an empty list.
        switch (huntDirect) {
            case "all":
                resultInfo.addAll(nextInfo);
                resultInfo.addAll(lastInfo);
                break;
            case "up":
                resultInfo.addAll(lastInfo);
                break;
            case "down":
                resultInfo.addAll(nextInfo);
                break;
            default:
                break;
        }
        return resultInfo;
    }

    /**
     * 组装当前方案的关联数据，过滤当前节点与关联节点，需要过滤出目标单，如果目标单无耦合关系则有可能不存在
     *
     * @param executeNumber
     *            执行单据编码
     * @param huntDirect
     *            当前查找方向
     * @param entityGraphMap
     *            单据图方案
     *
     * @return 当前节点的关联单据编码
     */
    private Collection<String> assembleCurrencyGraph(String executeNumber, String huntDirect, Map<String, Collection<String>> entityGraphMap) {
        // The graph maps each entity to the entities after it, so an incoming entity is any key
        // whose list contains this one.
        Collection<String> lastInfo = new ArrayList<>(1024);
        entityGraphMap.forEach((key, value) -> {
            if (value != null && value.contains(executeNumber)) {
                lastInfo.add(key);
            }
        });

        // 过滤出与M相关的耦合链路或互联互通链路
        Collection<String> resultInfo = new ArrayList<>(1024);
        Collection<String> nextInfo = new ArrayList<>(1024);
        Collection<String> directLinkInfo = entityGraphMap.get(executeNumber);
        if (directLinkInfo != null && !directLinkInfo.isEmpty()) {
            nextInfo.addAll(directLinkInfo);
        }
        // Only up and down are handled here; "all" or any other direction returns an empty list.
        switch (huntDirect) {
            case "up":
                resultInfo.addAll(lastInfo);
                break;
            case "down":
                resultInfo.addAll(nextInfo);
                break;
            default:
                break;
        }
        return resultInfo;
    }

    /**
     * 获取指定单据实体的查询字段
     *
     * @param executeEntityNumber
     *            单据编码
     *
     * @return 查询字段集合
     */
    private Collection<String> assembleFields(String executeEntityNumber, Collection<BillRelationDesignLinkInfo> linkInfoCollection) {
        // Because of the else-if, a link whose two sides are both this entity adds only the source
        // field key. The set removes duplicate keys.
        Collection<String> selectField = new HashSet<>(64);
        for (BillRelationDesignLinkInfo designLinkInfo : linkInfoCollection) {
            if (designLinkInfo.getSourceInfo().getMajorEntityNumber().equals(executeEntityNumber)) {
                selectField.add(designLinkInfo.getSourceInfo().getFiledKey());
            } else if (designLinkInfo.getTargetInfo().getMajorEntityNumber().equals(executeEntityNumber)) {
                selectField.add(designLinkInfo.getTargetInfo().getFiledKey());
            }
        }
        return selectField;
    }

    /**
     * 组装本层的单据耦合的值
     *
     * @param entityNumber
     *            单据编码
     * @param entityFields
     *            查询字段
     *
     * @return 字段与其值集合的映射
     */
    private Map<String, Collection<Object>> assembleLinkStepValue(String entityNumber, String entityFields, QFilter qFilter) {
        Map<String, Collection<Object>> fieldValueMap = new HashMap<>(1024);
        // getCustomQFilter adds entity-specific conditions to the given filter before the query
        // runs, and rows are ordered by id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BusinessTrackingEngine#Query", entityNumber, entityFields, new QFilter[] {getCustomQFilter(entityNumber, qFilter)}, "id")) {
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            Row row;
            Collection<Object> stepValue;
            Object fieldValue;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                // Each column name of the result, including aliases such as entryid, gets one
                // value set, and duplicate values across rows are kept once.
                for (String fieldName : fieldNames) {
                    stepValue = fieldValueMap.get(fieldName);
                    // A column is put in the map even when all its values are skipped, so a key
                    // can hold an empty set.
                    if (stepValue == null) {
                        stepValue = new HashSet<>(1024);
                    }
                    fieldValue = row.get(fieldName);
                    // Null values, empty strings, the string "0" and Long 0 are skipped, so unset
                    // references do not become filter values.
                    if (fieldValue != null) {
                        if (fieldValue instanceof String) {
                            String fieldString = fieldValue.toString();
                            if (!fieldString.isEmpty() && !"0".equals(fieldString)) {
                                stepValue.add(fieldValue);
                            }
                        } else if (fieldValue instanceof Long) {
                            if (!fieldValue.equals(0L)) {
                                stepValue.add(fieldValue);
                            }
                        } else {
                            stepValue.add(fieldValue);
                        }
                    }
                    fieldValueMap.put(fieldName, stepValue);
                }
            }
        }
        return fieldValueMap;
    }

    /**
     * 以所有非剔除掉的单据，去查找他们的源单是谁
     *
     */
    private Map<String, Collection<Object>> getLinkSourceData(BillRelationDesignLinkInfo relationDesignLinkInfo) {
        Map<String, Collection<Object>> linkStepValue = new HashMap<>(1024);
        Collection<Long> stepBillIds = new HashSet<>(1024);
        relationDesignLinkInfo.getLinkValues();

        // 查找非剔除掉的源单对应的源单数据，必然是同级单据，目标单是谁？查找结果的targetInfo，如果有则继续查，如果没有则不需要查
        Map<String, HashSet<Long>> targetBillMap =
            BFTrackerServiceHelper.findSourceBills(relationDesignLinkInfo.getSourceInfo().getExecuteEntityNumber(), stepBillIds.toArray(new Long[0]));
        targetBillMap
            .putAll(BFTrackerServiceHelper.findSourceBills(relationDesignLinkInfo.getSourceInfo().getMajorEntityNumber(), stepBillIds.toArray(new Long[0])));

        // 只取目标单据，如果没有则代表结束
        String entityNumber = relationDesignLinkInfo.getTargetInfo().getExecuteEntityNumber();
        Set<Long> targetBillIds = targetBillMap.get(entityNumber);
        if (targetBillIds != null && !targetBillIds.isEmpty()) {
            relationDesignLinkInfo.getTargetInfo().addAllBillIds(targetBillIds);
        }
        return linkStepValue;
    }

    /**
     * 以所有非剔除掉的单据，去查找他们的目标单是谁
     *
     */
    private Map<String, Collection<Object>> getLinkTargetData(BillRelationDesignLinkInfo relationDesignLinkInfo) {
        Map<String, Collection<Object>> linkStepValue = new HashMap<>(1024);
        Collection<Long> stepBillIds = new HashSet<>(1024);
        relationDesignLinkInfo.getLinkValues();

        // 查找非剔除掉的源单对应的目标单数据
        Map<String, HashSet<Long>> targetBillMap =
            BFTrackerServiceHelper.findTargetBills(relationDesignLinkInfo.getSourceInfo().getExecuteEntityNumber(), stepBillIds.toArray(new Long[0]));
        targetBillMap
            .putAll(BFTrackerServiceHelper.findTargetBills(relationDesignLinkInfo.getSourceInfo().getMajorEntityNumber(), stepBillIds.toArray(new Long[0])));

        // 只取目标单据，如果没有则代表结束
        String entityNumber = relationDesignLinkInfo.getTargetInfo().getExecuteEntityNumber();
        Set<Long> targetBillIds = targetBillMap.get(entityNumber);
        if (targetBillIds != null && !targetBillIds.isEmpty()) {
            relationDesignLinkInfo.getTargetInfo().addAllBillIds(targetBillIds);
        }
        return linkStepValue;
    }

    /**
     * 传入当前的单据实体QFilter，如果无特殊定义的筛选规则，则直接返回
     *
     * @param entityNumber
     *            单据编码
     * @param qFilter
     *            查询条件
     * @return QFilter
     */
    private QFilter getCustomQFilter(String entityNumber, QFilter qFilter) {
        // Entities that share one table are split by extra conditions. The receipt entities need
        // isreturn false and their return counterparts need isreturn true. The sales-out and
        // accept-apply pairs are split by tarbilltype, and the sourcing entities exclude a
        // bizstatus of A or blank.
        switch (entityNumber) {
            case "pur_receipt":
            case "scp_receipt":
                qFilter.and(new QFilter("isreturn", "=", Boolean.FALSE));
                break;
            case "pur_receipt_return":
            case "scp_return_receipt":
                qFilter.and(new QFilter("isreturn", "=", Boolean.TRUE));
                break;
            case "pur_saloutstock":
            case "scp_saloutstock":
                qFilter.and(new QFilter("tarbilltype", "=", "1"));
                break;
            case "pur_accept_apply":
            case "scp_accept_apply":
                qFilter.and(new QFilter("tarbilltype", "=", "2"));
                break;
            case "src_project":
            case "src_bidpublish":
            case "src_decision":
            case "src_contract":
                qFilter.and(new QFilter("bizstatus", "!=", "A")).and(new QFilter("bizstatus", "!=", " "));
                break;
            default:
                break;
        }
        return qFilter;
    }
}
