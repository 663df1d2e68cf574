/*
 * Looks up the accounting-system setting whose base accounting org is the given org, and returns
 * that setting's base currency id and exchange-rate table id in a two-entry map. Callers must test
 * for the keys, because the map is empty when no setting row matches.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的本位币与汇率表（取组织核算体系 bd_accountingsys_base 的设置）
 */
public final class ExchrateUtil {

    private static final String BD_ACCOUNTINGSYS_BASE = "bd_accountingsys_base";

    private ExchrateUtil() {
    }

    /**
     * @return baseCurrencyID 本位币id，exchangeRateTableID 汇率表id；组织未设置时为空Map
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        Map<String, Long> result = new HashMap<>(2);
        DynamicObject setting = QueryServiceHelper.queryOne(BD_ACCOUNTINGSYS_BASE, "basecurrency,exratetable",
                new QFilter[] {new QFilter("baseacctorg", "=", orgId)});
        // A null row means the org has no setting, and the map then stays empty instead of holding
        // zero ids.
        if (setting != null) {
            result.put("baseCurrencyID", setting.getLong("basecurrency"));
            result.put("exchangeRateTableID", setting.getLong("exratetable"));
        }
        return result;
    }
}
