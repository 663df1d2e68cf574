// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * The operations registered for a business rule set of an entity: one row per operation in the stand-in store,
 * entity "bos_opbizruleset" (entitynumber, bizruleset, operationkey).
 */
public class OpBizRuleSetServiceHelper {
    private static final String ENTITY = "bos_opbizruleset";

    public static void deleteOpBizRuleSet(String entityNumber, String bizRuleSet) {
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("bizruleset", "=", bizRuleSet));
        for (DynamicObject row : Query.bills(ENTITY, new QFilter[] {filter})) {
            Store.delete(ENTITY, row.getPkValue());
        }
    }

    public static void saveOpBizRuleSet(String entityNumber, String bizRuleSet, List<String> operationKeys) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String operationKey : operationKeys) {
            DynamicObject row = new DynamicObject(Store.type(ENTITY));
            row.set("entitynumber", entityNumber);
            row.set("bizruleset", bizRuleSet);
            row.set("operationkey", operationKey);
            rows.add(row);
        }
        Store.save(rows.toArray(new DynamicObject[0]));
    }

    /** The stand-in reads the rows from the store each time, so there is no cache to clear. */
    public static void clearCache() {
    }
}
