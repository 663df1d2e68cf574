/*
 * Lists the two service parameter kinds and maps each stored string value back to its constant.
 * The lookup table is a static map filled once when the enum class initializes.
 */
package kd.scm.common.helper.multisystemjoint.constant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>定义服务参数的类型</p>
 *
 */
public enum MServiceParamType {

    //键值对
    PARAMLIST("paramlist"),
    //聚合对象
    GATHERMAP("gathermap");

    private final String value;
    private static final Map<String, MServiceParamType> mappings = new HashMap<>();

    private MServiceParamType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static MServiceParamType forValue(String value) {
        return mappings.get(value);
    }

    static {
        MServiceParamType[] mServiceParamTypes = values();
        Arrays.stream(mServiceParamTypes).forEach((type) -> {
            MServiceParamType previous = mappings.put(type.getValue(), type);
        });
    }
}
