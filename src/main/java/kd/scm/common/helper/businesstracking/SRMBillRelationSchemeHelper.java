/*
 * Reads a link-tracking scheme record, whose "entryentity" rows each hold a source entity and
 * nested "targetentryentity" rows, and reshapes it for the tracker. assembleBillDesignSchemeData
 * turns each usable target row into a design link. Each side of a link carries an entity number, a
 * field key, a full field key and an entry, with field keys resolved through
 * SRMLinkBillNodeHelper. assembleEntityGraphMap keeps only the entity adjacency, and
 * getBillRelationGraphSet maps each source entity id to its row seq. getBillRelationCache supplies
 * the scheme record that SRMBusinessTrackerExecuteHelper passes to assembleBillDesignSchemeData.
 */
package kd.scm.common.helper.businesstracking;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.businesstracking.design.BillRelationDesignInfo;
import kd.scm.common.helper.businesstracking.design.BillRelationDesignLinkInfo;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillRelationParam;

/**
 * srm 联查方案操作类
 *
 */
public final class SRMBillRelationSchemeHelper {

	/**
	 * All members are static, and the constructor does nothing.
	 */
	public SRMBillRelationSchemeHelper(){
		
	}
	
	/**
	 * 组装当前联查方案的设计数据
	 * @param executebillrelation
	 * @return Map.key = 源单实体标识. Map.value = 该源单出发的所有联查连线信息
	 */
	public static LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> assembleBillDesignSchemeData(DynamicObject executebillrelation) {

		// Insertion order follows the scheme rows, and the tracker walks sources in this order.
		LinkedHashMap<String, Collection<BillRelationDesignLinkInfo>> billRelationSchemeInfoMap = new LinkedHashMap<>(32);
		
		// A null scheme yields an empty map, so callers iterate over nothing.
		if(executebillrelation == null) {
			return billRelationSchemeInfoMap;
		}
		
		DynamicObjectCollection entryentity = executebillrelation.getDynamicObjectCollection("entryentity");
		// When set, every link also carries its entry numbers and the entryDim flag, and BOTP
		// links match on the entry id instead of the header id.
		boolean isEntryDim = executebillrelation.getBoolean("isentrydim");
		
		for (DynamicObject row : entryentity) {
			
			DynamicObject sourceentity = row.getDynamicObject(BillRelationConstant.SOURCEENTITY);
			Collection<BillRelationDesignLinkInfo> stepDirectInfo = null;

			// Rows without a source entity add no map entry at all.
			if(sourceentity != null) {
				
				DynamicObjectCollection targetRows = row.getDynamicObjectCollection("targetentryentity");
				stepDirectInfo = new LinkedList<>();
				
				for (DynamicObject targetRow : targetRows) {
					
					DynamicObject targetentity = targetRow.getDynamicObject(BillRelationConstant.TARGETENTITY);
					DynamicObject definelink = targetRow.getDynamicObject(BillRelationConstant.DEFINELINK);
					String executelinkconfig= targetRow.getString("executelinkconfig");
					
					// 没有下游,也不用执行数据收集
					if (targetentity == null || executelinkconfig ==null || executelinkconfig.trim().isEmpty()) {
						continue;
					}
					
					String sourceEntityNumber = sourceentity.getString("number");
					String targetEntityNumber = targetentity.getString("number");
					BillRelationDesignInfo sourceInfo = null;
					BillRelationDesignInfo targetInfo = null;
					// A target without a define link is skipped, so only rows with a target, a
					// non-blank config and a define link produce a design link.
					if(definelink!= null) {
						
								String paramTypeClass = definelink.getString("paramtypeclass");
								Class<?> billRelationParamClass = TypesContainer.getOrRegister(paramTypeClass);
								// The define link's paramtypeclass names the concrete parameter
								// class, the JSON config is deserialized into it, and that type
								// decides the branch below.
								BillRelationParam billRelationParam = (BillRelationParam)SerializationUtils.fromJsonString(executelinkconfig,billRelationParamClass);
								if(billRelationParam instanceof BillLinkRelationParam) { //如果是普通联查规则(非botp联查)

									MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
									MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);

									String originLinkFiledKey = ((BillLinkRelationParam)billRelationParam).getOriginLinkFiledKey();
									String targetLinkFiledKey = ((BillLinkRelationParam)billRelationParam).getTargetLinkFiledKey();

									// Resolves where the link field lives: a field inside an entry
									// gets the full key "entry.field", and a header field keeps
									// just its name.
									String fullOriginFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(sourceEntityType,originLinkFiledKey);
									IDataEntityProperty sourceFieldKeyType = SRMLinkBillNodeHelper.getDataEntityProperty(sourceEntityType,sourceEntityNumber,originLinkFiledKey);
									String fullTargetFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(targetEntityType,targetLinkFiledKey);
									IDataEntityProperty targetFieldKeyType = SRMLinkBillNodeHelper.getDataEntityProperty(targetEntityType,targetEntityNumber,targetLinkFiledKey);

									// Plain links execute on the scheme's own entities, so each
									// side's execute and major entity numbers are the same.
									sourceInfo = new BillRelationDesignInfo(sourceEntityNumber, originLinkFiledKey);
									targetInfo = new BillRelationDesignInfo(targetEntityNumber, targetLinkFiledKey);
									targetInfo.setExecuteEntityNumber(targetEntityNumber);
									sourceInfo.setExecuteEntityNumber(sourceEntityNumber);

									//全路径的FiledKey
									targetInfo.setFullFiledKey(fullTargetFiledKey);
									targetInfo.setFieldKeyClass(targetFieldKeyType.getClass());
									sourceInfo.setFullFiledKey(fullOriginFiledKey);
									sourceInfo.setFieldKeyClass(sourceFieldKeyType.getClass());


									//设置分录联查规则
									if(isEntryDim){
										targetInfo.setEntryNumber(billRelationParam.getTargetEntry());
										targetInfo.setEntryDim(true);
										sourceInfo.setEntryNumber(billRelationParam.getSourceEntry());
										sourceInfo.setEntryDim(true);
									}
								}else if(billRelationParam instanceof BillBotpRelationParam){ //如果是botp执行联查规则
									// BOTP links always match on ids. Their execute entities can
									// differ from the scheme entities and are taken from the
									// parameter.
									sourceInfo = new BillRelationDesignInfo(sourceEntityNumber, "id");
									targetInfo = new BillRelationDesignInfo(targetEntityNumber, "id");
									if(isEntryDim){
										// For example, a source entry "materialentry" gives the
										// full key "materialentry.id".
										sourceInfo.setFullFiledKey(billRelationParam.getSourceEntry()+".id");
										targetInfo.setFullFiledKey(billRelationParam.getTargetEntry()+".id");
										sourceInfo.setEntryDim(true);
										targetInfo.setEntryDim(true);
									}else {
										sourceInfo.setFullFiledKey("id");
										targetInfo.setFullFiledKey("id");
									}
									sourceInfo.setExecuteEntityNumber(((BillBotpRelationParam) billRelationParam).getExecuteSourceEntity());
									targetInfo.setExecuteEntityNumber(((BillBotpRelationParam) billRelationParam).getExecuteTargetEntity());

									// Entry numbers are copied whether or not the scheme uses the
									// entry dimension; only the entryDim flag depends on it.
									sourceInfo.setEntryNumber(billRelationParam.getSourceEntry());
									targetInfo.setEntryNumber(billRelationParam.getTargetEntry());

								}
								// The define link id is kept so the tracker can pick the matching
								// strategy for each link.
								BillRelationDesignLinkInfo targetDesignNodeInfo =  new BillRelationDesignLinkInfo(sourceInfo,targetInfo,definelink.getString("id"));
								stepDirectInfo.add(targetDesignNodeInfo);
					}
				}
				
				// Stored even when no target row qualified. A later row with the same source
				// number replaces this list.
				billRelationSchemeInfoMap.put(sourceentity.getString("number"), stepDirectInfo);
			} 
		}
		
		return billRelationSchemeInfoMap;
	}
	
	/**
	 * 组装当前联查方案的图结构
	 * @param executebillrelation
	 * @return Map.key = 每个节点的单据实体标识. Map.value = 每个节点出度的所有单据实体标识
	 */
	public static Map<String, Collection<String>> assembleEntityGraphMap(DynamicObject executebillrelation) {

		Map<String, Collection<String>> entityGraphMap = new LinkedHashMap<>(16);

		if(executebillrelation == null) {
			return entityGraphMap;
		}

		DynamicObjectCollection entryentity = executebillrelation.getDynamicObjectCollection("entryentity");

		for (DynamicObject row : entryentity) {
			
			DynamicObject sourceentity = row.getDynamicObject("sourceentity");
			
			DynamicObjectCollection targetRows = row.getDynamicObjectCollection("targetentryentity");
			
			Collection<String> refEntity = new LinkedList<String>();
			
			for (DynamicObject targetRow : targetRows) {
				
				DynamicObject targetentity = targetRow.getDynamicObject("targetentity");
				// Every target row is listed here, including rows without a config or define link
				// that the design map drops.
				refEntity.add(targetentity.getString("number"));
				
			}
			
			// putIfAbsent keeps the first row's targets when two rows share a source, whereas
			// assembleBillDesignSchemeData keeps the last.
			entityGraphMap.putIfAbsent(sourceentity.getString("number"), refEntity);
			
		}
		
		return entityGraphMap;
	}

	 /**
     * 获得每个参与联查单据的单据序号
     *
     * @param executebillrelation
     * @return Map.key = 每个节点的id. Map.value = 每个节点序号
     */
    public static Map<String, Integer> getBillRelationGraphSet(DynamicObject executebillrelation) {
        Map<String, Integer> billrelationgraphset = new LinkedHashMap<>();

        // The scheme must not be null here, because this method has no empty-map guard like the
        // other assemblers.
        DynamicObjectCollection entryentity = executebillrelation.getDynamicObjectCollection("entryentity");

        for (DynamicObject row : entryentity) {

            Integer seq = row.getInt("seq");
            
            // Keyed by the source entity's id as a string. If two rows share a source the later
            // seq wins, so rows with seq 1 and 3 for the same source leave 3.
            billrelationgraphset.put(row.getString("sourceentity.id"), seq);
        }
        return billrelationgraphset;
    }
	
		
    /**
     * Loads the scheme from cache by id, matching only a record whose enable flag is "1".
     */
    public static DynamicObject getBillRelationCache(String executebillrelationid) {
    	
			return BusinessDataServiceHelper.loadSingleFromCache("pbd_executetracking", new QFilter[] {
				new QFilter("id", "=", executebillrelationid).and(new QFilter("enable", "=", "1")) });
    }

  
}
