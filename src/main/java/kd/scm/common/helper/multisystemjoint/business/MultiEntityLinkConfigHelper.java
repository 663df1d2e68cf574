/*
 * Looks up the one link configuration row that pairs an executing entity with a scene entity and
 * copies its values into a MultiEntityConfigInfo. The result is null when no row matches.
 */
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.MultiEntityConfigInfo;

public final class MultiEntityLinkConfigHelper {

    public static MultiEntityConfigInfo getEntityLinkInfo(String executeEntityNumber,
                                                          String sceneEntityNumber) {
        MultiEntityConfigInfo multiEntityConfigInfo = null;
        // A row must match both entity numbers at once, and it is read through loadSingleFromCache
        // rather than by a plain query.
        DynamicObject entityLinkConfigCache =
                BusinessDataServiceHelper.loadSingleFromCache("pbd_linkentityconfig",
                        new QFilter[]{
                                new QFilter("entity.number", QCP.equals, executeEntityNumber)
                                        .and(new QFilter("linkentity.number", QCP.equals,
                                                sceneEntityNumber))});
        if (entityLinkConfigCache != null) {
            String entityNumber = entityLinkConfigCache.getString("entity.number");
            String linkproperty = entityLinkConfigCache.getString("linkproperty");
            String linkEntityNumber = entityLinkConfigCache.getString("linkentity.number");
            // The values come from the matched row rather than from the arguments, passed as
            // entity number, link property and linked entity number, in that order.
            multiEntityConfigInfo =
                    new MultiEntityConfigInfo(entityNumber, linkproperty, linkEntityNumber);
        }
        return multiEntityConfigInfo;
    }
}
