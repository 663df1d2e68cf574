/*
 * Product sources: self-built products use code 1 and JD products code 2, each with a localized
 * name from the scm-common resources for display.
 */
package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 商品来源（自建、京东）
 */
public enum ProductSourceEnum {
    PRODUCTSOURCE_SELF(ResManager.loadKDString("自建", "ProductSourceEnum_0", "scm-common"), "1"),
    PRODUCTSOURCE_JD(ResManager.loadKDString("京东", "ProductSourceEnum_1", "scm-common"), "2");

    private final String name;
    private final String val;

    ProductSourceEnum(String name, String val) {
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
