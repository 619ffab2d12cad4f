/*
 * Runs doCall until it returns, retrying immediately on any Throwable with no pause between
 * attempts. A DONotRetryException ends the loop at once by rethrowing its cause as a
 * BaseException. Other failures are collected, and a RetryExhaustException carrying all of them is
 * thrown once the attempt index reaches maxRetryTime.
 */
package cn.bribedex.sign.soft.impl;

import cn.bribedex.sign.soft.exception.BaseException;
import cn.bribedex.sign.soft.exception.DONotRetryException;
import cn.bribedex.sign.soft.exception.RetryExhaustException;
import cn.bribedex.sign.soft.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRetryCallable<T> implements IRetryCallable<T> {
	
	private static final Logger LOG = LoggerFactory.getLogger(AbstractRetryCallable.class);
	
	private int maxRetryTime = 31;
	
	public AbstractRetryCallable(int maxRetryTime) {
		this.maxRetryTime = maxRetryTime;
	}

	@Override
	public T call() {
		List<Throwable> exceptions = new ArrayList<Throwable>();
		for (int tryTime = 0; true; tryTime ++) {
			try {
				return doCall();
			} catch (Throwable e) {
				if (e instanceof DONotRetryException) { //如果是DONotRetry异常, 直接抛出不重试
					// Failures that were retried earlier are logged only on this path, because the
					// caller never sees them otherwise.
					if (!exceptions.isEmpty()) { //记录下之前异常
						printErrorMessage(tryTime, exceptions);
					}
					
					// The DONotRetryException itself is dropped: a BaseException cause is thrown
					// as is, any other cause is wrapped, and a missing cause gives a generic
					// BaseException.
					Throwable cause = e.getCause();
					if (cause != null) {
						if (!(cause instanceof BaseException)) {
							cause = new BaseException("调用失败", cause);
						}
						throw (BaseException)cause;
					} else {
						throw new BaseException("调用失败");
					}
				}
				
				exceptions.add(e);
				if (LOG.isTraceEnabled()) {
					LOG.trace("调用失败: " + e.getMessage());
				}
				
				// With maxRetryTime 2, attempts run at tryTime 0, 1 and 2, so three calls in
				// total; a value of zero allows a single attempt.
				if (tryTime >= maxRetryTime) {
					throw new RetryExhaustException(tryTime, exceptions);
				}
			}
		}
	}
	
	protected abstract T doCall();
	
	private void printErrorMessage(int tryTime, List<Throwable> exceptions) {
		if (LOG.isWarnEnabled()){
			StringBuilder builder = new StringBuilder();
			for (Throwable t : exceptions) {
				builder.append(t.toString()).append("\n");
			}
			builder.append("最后一次异常的堆栈: ").append(ExceptionUtil.getStackTraceDetail(exceptions.get(exceptions.size() - 1)));
			
			LOG.warn("尝试[{}]次调用失败, 异常信息:\n{}", tryTime, builder.toString());
		}
	}
}
