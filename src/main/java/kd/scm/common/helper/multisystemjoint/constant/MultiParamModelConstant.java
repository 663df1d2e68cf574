package kd.scm.common.helper.multisystemjoint.constant;

/**
 * <p>多系统业务数据对接配置的模型开发配置的常量字段</p>
 *
 */
public final class MultiParamModelConstant {

    /**
     * 执行信息
     */
    public static final String EXECUTESERVICECONFIG = "executeserviceconfig";
    /**
     * 执行服务字符串
     */
    public static final String SERVICECONFIGSTRING = "serviceconfigstring";

    /**
     * 业务实体
     */
    public static final String EXECUTEENTITY = "entity";
    /**
     * 单据
     */
    public static final String SCENEEENTITY = "sceneentity";
    /**
     * 场景
     */
    public static final String EXECUTESCENE = "scene";
    /**
     * 调用通道
     */
    public static final String EXECUTECHANNEL = "executechannel";
    /**
     * 云
     */
    public static final String BIZCLOUD = "bizcloud";
    /**
     * 业务应用
     */
    public static final String BIZAPP = "bizapp";
    /**
     * 服务名
     */
    public static final String SERVICENAME = "servicename";
    /**
     * 方法名
     */
    public static final String METHODNAME = "methodname";

    /**
     * 服务参数类型
     */
    public static final String MSERVICEPARAMTYPE = "mserviceparamtype";

    /**
     * 自定义场景
     */
    public static final String DEFINESCENE = "definescene";
    /**
     * 执行插件类
     */
    public static final String EXECUTEPLUGIN = "executeplugin";
    /**
     * 返回字段
     */
    public static final String VALUEPROPERTY = "valueproperty";
    /**
     * 返回参数配置
     */
    public static final String VALUEOPTION = "valueoption";
    /**
     * 键值字段
     */
    public static final String LINKPROPERTY = "linkproperty";
}
