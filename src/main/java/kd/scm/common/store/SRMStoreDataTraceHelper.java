/*
 * Saves bills through SaveServiceHelper and logs, at info level, the entity name with the saved
 * primary keys. updateStoreData behaves exactly like saveStoreData.
 */
package kd.scm.common.store;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存单据数据并记录跟踪信息
 */
public final class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    private SRMStoreDataTraceHelper() {
    }

    /**
     * 保存单据，返回单据主键
     */
    public static Object[] saveStoreData(DynamicObject[] dataEntities) {
        // Null or empty input returns an empty array without calling save.
        if (dataEntities == null || dataEntities.length == 0) {
            return new Object[0];
        }
        SaveServiceHelper.save(dataEntities);
        // Keys are read from the same objects after the save call.
        Object[] pks = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        // The name comes from the first bill only, so an array mixing entity types is logged under
        // one name.
        log.info("store trace: " + dataEntities[0].getDataEntityType().getName() + " saved " + Arrays.toString(pks));
        return pks;
    }

    /**
     * 更新已有单据
     */
    public static Object[] updateStoreData(DynamicObject[] dataEntities) {
        return saveStoreData(dataEntities);
    }
}
