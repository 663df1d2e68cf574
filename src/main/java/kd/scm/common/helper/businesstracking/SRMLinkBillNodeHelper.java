/*
 * Looks up link node records and resolves link field keys against entity metadata.
 * getFullLinkFiledKey parses a node's link config. For plain, non-BOTP links it turns the source's
 * origin field key into a full key through getFullFiledKey, which finds the property through
 * getDataEntityProperty.
 */
package kd.scm.common.helper.businesstracking;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillRelationParam;

public final class SRMLinkBillNodeHelper {

    public SRMLinkBillNodeHelper() {
    }

    /**
     * Loads a link node from cache by its id.
     */
    public static DynamicObject getLinkBillNode(String linkNodeId) {
            return BusinessDataServiceHelper.loadSingleFromCache("pbd_linkbillnode",
                    new QFilter[]{new QFilter("id", "=", linkNodeId)});
    }

    public static String getFullLinkFiledKey(DynamicObject linkBillNode) {

            // The node's "executelinkconfig" field holds the serialized link parameters, parsed with the class
            // named by its define link.
            String executelinkconfig = linkBillNode.getString("executelinkconfig");
            String paramTypeClass = linkBillNode.getString("definelink.paramtypeclass");
            Class<?> billRelationParamClass = TypesContainer.getOrRegister(paramTypeClass);
            BillRelationParam billRelationParam = (BillRelationParam) SerializationUtils.fromJsonString(executelinkconfig, billRelationParamClass);
            // Stays null for any parameter type other than BillLinkRelationParam, such as BOTP
            // links.
            String fullLinkFiledKey = null;
            if (billRelationParam instanceof BillLinkRelationParam) {
                String sourceEntityNumber = linkBillNode.getString("sourceentity.number");
                MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
                String originLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getOriginLinkFiledKey();
                fullLinkFiledKey = getFullFiledKey(sourceEntityType, originLinkFiledKey);
            }


        return fullLinkFiledKey;
    }

    public static String getFullFiledKey(MainEntityType mainEntityType, String linkFiledKey) {
        IDataEntityProperty dynamicProperty = getDataEntityProperty(mainEntityType, mainEntityType.getName(), linkFiledKey);
        String fullFiledKey = null;
        // Only an exact class match on EntryType adds the entry name as a prefix. A field "qty"
        // inside entry "materialentry" becomes "materialentry.qty", while a header field stays
        // "qty".
        if (dynamicProperty.getParent().getClass().equals(EntryType.class)) {
            fullFiledKey = dynamicProperty.getParent().getName() + '.' + dynamicProperty.getName();
        } else {
            fullFiledKey = dynamicProperty.getName();
        }
        return fullFiledKey;
    }

    public static IDataEntityProperty getDataEntityProperty(MainEntityType mainEntityType, String entityName, String filedKey) {
        Object matchedProperty = null;
        List<ISimpleProperty> pkList = mainEntityType.getPkList();
        mainEntityType.getAllEntities();

        // Primary keys are checked first, so a key such as "id" resolves to the key of the named
        // entity. If several match, the last one wins.
        for (ISimpleProperty simpleProperty : pkList) {
            if (entityName.equals(simpleProperty.getParent().getName()) && simpleProperty.getName().equals(filedKey)) {
                matchedProperty = simpleProperty;
            }
        }

        // Otherwise the field is looked up by key among all fields, which may give null when no
        // field has that key.
        if (matchedProperty == null) {
            matchedProperty = mainEntityType.getAllFields().get(filedKey);
        }

        return (IDataEntityProperty) matchedProperty;
    }


}
