// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * The base data an org may use: what it created, what was assigned to it (useorg), and what is shared
     * globally (control strategy "5").
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg.id", "=", orgId).or("useorg.id", "=", orgId).or("ctrlstrategy", "=", "5");
    }
}
