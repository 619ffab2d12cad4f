/*
 * An unchecked exception for the signing code, so callers need not declare it. Only the two
 * constructors that take an int set errorCode; every other constructor keeps the default.
 */
package cn.bribedex.sign.soft.exception;

/**
 * 加密签名的异常, 可带错误码; 没有错误码时为 -1.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private int errorCode = -1;
	
	public BaseException() {
		super();
	}

	public BaseException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public BaseException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
