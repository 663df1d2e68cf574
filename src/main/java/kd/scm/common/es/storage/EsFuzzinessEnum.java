/*
 * Lists fuzzy-match levels; getVal gives each one's string form, "auto" or a digit from 0 to 2.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;

/**
 *  模糊查询等级
 */
public enum EsFuzzinessEnum implements Serializable {

    AUTO("auto"),
    ZERO("0"),
    ONE("1"),
    TWO("2");

    private final String val;

    EsFuzzinessEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
