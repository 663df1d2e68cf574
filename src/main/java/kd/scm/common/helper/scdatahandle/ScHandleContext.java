package kd.scm.common.helper.scdatahandle;

/**
 * 协同数据处理流程上下文（由调用方设置，渠道服务只保存）
 */
public class ScHandleContext {
}
