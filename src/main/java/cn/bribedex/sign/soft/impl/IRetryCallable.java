/*
 * Single entry point for an operation that is run with retries.
 */
package cn.bribedex.sign.soft.impl;

interface IRetryCallable<T> {
	
	public T call();
}
