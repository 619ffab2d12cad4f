package com.fri.ctid.security.sdt;

/**
 * 密码机客户端 SDK 的替身(stand-in): 与密码机的连接读写失败(连接已断开)时由 api 抛出.
 */
public class SecuritySocketBrokenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SecuritySocketBrokenException(Throwable cause) {
		super("与密码机的连接已断开", cause);
	}
}
