package kd.scm.common.ecapi.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the e-commerce API calls.
 */
public class EcApiErrorCode {

	/** An unexpected failure; the argument is the stack trace. */
	public static final ErrorCode SYS_ERROR = new ErrorCode("ecapi.sys_error", "电商接口系统异常：{0}");

	/** The platform could not be reached or did not answer a response; the argument says why. */
	public static final ErrorCode API_ERROR = new ErrorCode("ecapi.api_error", "电商接口调用失败：{0}");

	/**
	 * Holds constants only and is never instantiated. Each message's {0} is filled from the
	 * exception's first argument.
	 */
	private EcApiErrorCode() {
	}
}
