/*
 * Adds no fields or behaviour to MultiDataHandleResult; it gives scdatahandle code its own result
 * type.
 */
package kd.scm.common.helper.scdatahandle;

import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;

/**
 * 协同数据处理结果：与多系统协同的处理结果同一形态（开始、完成时间，是否成功，返回信息，成功、失败日志Id）
 */
public class ScDataHandleResult extends MultiDataHandleResult {

    private static final long serialVersionUID = 1L;
}
