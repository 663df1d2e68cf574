/*
 * Holds the main bill's args and an ordered queue of args to send, keyed by data service id.
 * Plugins add args through either putDataHandleArgs overload, and callers read the live map to
 * send in insertion order.
 */
package kd.scm.common.helper.scdatahandle.args;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 协同数据处理参数代理：持有主单据参数和按插入顺序排队的待发送参数
 */
public class ScHandleParamProxy {

    private final MajorDataParamArgs majorDataParamArgs;

    /**
     * The getter returns this live map. Replacing an existing key keeps its first position, as
     * LinkedHashMap does.
     */
    private final Map<String, ScDataHandleArgs> scDataHandleArgsLinkedHashMap = new LinkedHashMap<>(8);

    public ScHandleParamProxy(MajorDataParamArgs majorDataParamArgs) {
        this.majorDataParamArgs = majorDataParamArgs;
    }

    public MajorDataParamArgs getMajorDataParamArgs() {
        return majorDataParamArgs;
    }

    public Map<String, ScDataHandleArgs> getScDataHandleArgsLinkedHashMap() {
        return scDataHandleArgsLinkedHashMap;
    }

    /**
     * 按数据服务标识排队，同一服务再次放入时替换原参数
     */
    public void putDataHandleArgs(ScDataHandleArgs scDataHandleArgs) {
        scDataHandleArgsLinkedHashMap.put(scDataHandleArgs.getDataServiceId(), scDataHandleArgs);
    }

    /**
     * 同一服务按子标识（如状态值）分别排队
     */
    public void putDataHandleArgs(ScDataHandleArgs scDataHandleArgs, String subKey) {
        // For example, id "svc1" with subKey "B" gives the key "svc1#B". It never collides with
        // the plain "svc1" entry, so both can be queued.
        scDataHandleArgsLinkedHashMap.put(scDataHandleArgs.getDataServiceId() + "#" + subKey, scDataHandleArgs);
    }
}
