package com.fri.ctid.security.sdt;

/**
 * 密码机客户端 SDK 的替身(stand-in): 密码机应答的错误码不为 0 时由 api 抛出.
 */
public class CertAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public CertAPIException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
