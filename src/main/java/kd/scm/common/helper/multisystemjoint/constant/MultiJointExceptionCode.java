package kd.scm.common.helper.multisystemjoint.constant;

/**
 * <p>扩展点处理异常错误码</p>
 *
 */
public final class MultiJointExceptionCode {

    /**
     * 多系统对接的异常编码
     */
    public static final String MULTISYSTEMJOINTERRORCODE = "multisystemjointerrorcode";
    /**
     * 多系统对接的异常信息
     */
    public static final String MULTISYSTEMJOINTEXCEPTION = "multisystemjointexception";
}
