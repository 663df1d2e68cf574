/*
 * Finds joint scene plugin records by channel, by joint system type or by number, and records
 * executions on data execute schemes. For each scheme id, callExecuteSceneCount takes a
 * distributed lock named by that id and reloads the scheme. It then sets the execution time,
 * timestamp and user, adds one to the count and saves the record.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public final class MultiJointSceneDefineHelper {
    private static final Log log = LogFactory.getLog(MultiJointSceneDefineHelper.class);

    /**
     * Channel and scene must both match, and the scene id is compared with QCP.in using a single
     * string value.
     */
    public static DynamicObject getStdScenseDefinePluginByChannel(String jointChannelId, String sceneDefineId) {
        DynamicObject singleFromCache = BusinessDataServiceHelper.loadSingleFromCache("pbd_jointsceneplugin",
                new QFilter[]{new QFilter("pluginchannel", QCP.equals, jointChannelId)
                        .and(new QFilter("pluginscene", QCP.in, sceneDefineId))});
        return singleFromCache;
    }

    /**
     * The joint system type is compared against the pluginchannel field, the same field the
     * channel lookup uses.
     */
    public static DynamicObject getStdSceneDefinePluginByJointType(String jointSystemType, String sceneDefineId) {
        DynamicObject singleFromCache = BusinessDataServiceHelper.loadSingleFromCache("pbd_jointsceneplugin",
                new QFilter[]{new QFilter("pluginchannel", QCP.equals, jointSystemType)
                        .and(new QFilter("pluginscene", QCP.in, sceneDefineId))});
        return singleFromCache;
    }

    /**
     * Matches only on the number field of pbd_jointsceneplugin records.
     */
    public static DynamicObject getStdSceneDefineData(String sceneNumber) {
        return BusinessDataServiceHelper.loadSingleFromCache("pbd_jointsceneplugin",
                new QFilter[]{new QFilter("number", QCP.equals, sceneNumber)});
    }

    public static void callExecuteSceneCount(Set<String> executeSchemeIds) {
        // The batch load only provides ids and primary keys. Each record is loaded again once its
        // lock is held, so the count is raised from the latest stored value.
        DynamicObject[] sceneDefines = BusinessDataServiceHelper.load(executeSchemeIds.toArray(), EntityMetadataCache.getDataEntityType("pbd_dataexecutescheme"));
        for (DynamicObject sceneDefine : sceneDefines) {
            String sceneId = sceneDefine.getString("id");
            try (DLock dLock = DLock.create(sceneId)) {
                // When tryLock returns false, the scheme is skipped and this call is not counted
                // for it. The lock is released when the try-with-resources block closes.
                if (dLock.tryLock()) {
                    sceneDefine = BusinessDataServiceHelper.loadSingle(sceneDefine.getPkValue(), "pbd_dataexecutescheme");
                    Date date = TimeServiceHelper.now();
                    sceneDefine.set("executetime", date);
                    sceneDefine.set("executestamp", date.getTime());
                    sceneDefine.set("executeuser", RequestContext.get().getUserName());
                    // Example: an executecount of 4 becomes 5. Time and stamp come from one Date,
                    // so they match to the millisecond.
                    sceneDefine.set("executecount", sceneDefine.getBigDecimal("executecount").add(BigDecimal.ONE));
                    // Each scheme is saved while its lock is still held.
                    SRMStoreDataTraceHelper.updateStoreData(new DynamicObject[]{sceneDefine});
                }
            } catch (RuntimeException runtimeException) {
                // A failure on one scheme is logged, and the loop carries on with the next id.
                log.warn(runtimeException);
            }

        }
    }
}
