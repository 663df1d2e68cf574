package kd.scm.common.ecapi.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * A failed e-commerce API call (the platform could not be reached or answered no response).
 */
public class EcApiException extends KDException {

	private static final long serialVersionUID = 1L;

	/**
	 * args fill the error code's message placeholders, e.g. API_ERROR with the reason text.
	 */
	public EcApiException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}
}
