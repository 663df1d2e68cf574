/*
 * Implementations get the bill, entry key, row indexes and field settings in one SplitRowParamDTO.
 */
package kd.scm.common.splitrow;

/**
 * 拆分行插件：拆分后按单据重算新行和原行的数量、金额等字段，实现类在拆分配置（pbd_splitrow.pluginname）中按类名配置
 */
public interface ISplitRowParamService {

    void calSplitRowFields(SplitRowParamDTO splitRowParam) throws Exception;
}
