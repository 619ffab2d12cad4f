/*
 * Tells AbstractRetryCallable to stop retrying at once. Only this exception's cause reaches the
 * caller, either rethrown directly or wrapped in a BaseException; its own message is discarded.
 */
package cn.bribedex.sign.soft.exception;

public class DONotRetryException extends BaseException {

	private static final long serialVersionUID = 1L;
	
	public DONotRetryException() {
		super();
	}

	public DONotRetryException(int errorCode, String message) {
		super(errorCode, message);
	}

	public DONotRetryException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public DONotRetryException(String message, Throwable cause) {
		super(message, cause);
	}

	public DONotRetryException(String message) {
		super(message);
	}

	public DONotRetryException(Throwable cause) {
		super(cause);
	}
}
