/*
 * Reports that every attempt failed. The message states the attempt count and lists each failure's
 * message, and the cause is the last failure, or null when the list is empty or null.
 */
package cn.bribedex.sign.soft.exception;

import java.util.List;

public class RetryExhaustException extends BaseException {
	
	private static final long serialVersionUID = 1L;

	public RetryExhaustException(int tryTime, List<Throwable> exceptions) {
		super(getMessage(tryTime, exceptions), (exceptions == null || exceptions.isEmpty()) ? null : exceptions.get(exceptions.size() - 1));
	}
	
	private static String getMessage(int tryTime, List<Throwable> exceptions) {
		StringBuilder builder = new StringBuilder();
		// tryTime is zero-based, so a tryTime of 3 is reported as four attempts.
		builder.append("尝试调用[").append(tryTime + 1).append("]次后失败, 异常信息如下: \n");
		if (exceptions != null) {
			for (Throwable e : exceptions) {
				builder.append(e.getMessage()).append("\n");
			}
		}
		return builder.toString();
	}
}
