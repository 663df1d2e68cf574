/*
 * Tax methods coded 1 to 3: tax outside the price entered with tax, tax outside the price entered
 * without tax, and tax inside the price. Names come localized from scm-common.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 征税方式：价外税（单价不含税）含税录入、价外税不含税录入、价内税（单价含税）
 */
public enum TaxTypeEnum {
    TAXSEXPRICE_INTAX(ResManager.loadKDString("价外税-含税", "TaxTypeEnum_0", "scm-common"), "1"),
    TAXSEXPRICE_EXTAX(ResManager.loadKDString("价外税-不含税", "TaxTypeEnum_1", "scm-common"), "2"),
    TAXSINPRICE_INTAX(ResManager.loadKDString("价内税-含税", "TaxTypeEnum_2", "scm-common"), "3");

    private final String name;
    private final String val;

    TaxTypeEnum(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }
}
