/*
 * String keys shared by the bill relation helpers. The scheme assembly code reads each scheme
 * row's source entity, target entity and define link through them. The remaining keys name the
 * link config, entry and link field key properties.
 */
package kd.scm.common.helper.businesstracking;

public class BillRelationConstant {

    /**
     * 内置联查方案
     */
    public static final String LINKCONFIG = "linkconfig";

    public static final String LINKCONFIGSTRING = "linkconfigstring";
    /**
     * 源单
     */
    public static final String SOURCEENTITY = "sourceentity";

    /**
     * 目标单
     */
    public static final String TARGETENTITY = "targetentity";

    /**
     * 联查规则
     */
    public static final String DEFINELINK = "definelink";
    /**
     * 单据关联数据的源单Filed的key
     */
    public static final String ORIGINLINKFILEDKEY = "originlinkfiledkey";
    /**
     * 单据关联数据的目标单Filed的key
     */
    public static final String TARGETLINKFILEDKEY = "targetlinkfiledkey";
    /**
     * 单据关联数据的源单分录
     */
    public static final String SOURCEENTRY = "sourceentry";
    /**
     * 单据关联数据的目标单分录
     */
    public static final String TARGETENTRY ="targetentry";


}
