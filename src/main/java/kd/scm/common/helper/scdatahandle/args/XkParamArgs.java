/*
 * Inherits EASParamArgs unchanged, so its template fills the same four fields.
 */
package kd.scm.common.helper.scdatahandle.args;

/**
 * 星空渠道参数：经集成服务调用星空的接口方法，与EAS渠道同为 facade、method、action（不用 api）
 */
public class XkParamArgs extends EASParamArgs {

    private static final long serialVersionUID = 1L;
}
