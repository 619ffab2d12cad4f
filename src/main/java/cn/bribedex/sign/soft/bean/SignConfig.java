/*
 * Carries the settings for the cipher machine connection and for its connection pool. There are no
 * setters, so the fields are filled from outside. pool starts as a default config, so it is usable
 * even when the properties give no pool keys.
 */
package cn.bribedex.sign.soft.bean;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * 加密签名参数, 由 Configuration 从 sign.properties 填入: sign.<属性> 填到这里, sign.pool.<属性> 填到 pool.
 */
public class SignConfig {
	
	private String host; //密码机地址
	private int port; //密码机端口
	private String passwd; //密码机登录密码
	private int retryTime; //连接断开时的重试次数
	
	/**
	 * 没有 sign.pool 配置时用连接池的默认配置
	 */
	private GenericObjectPoolConfig<?> pool = new GenericObjectPoolConfig<>();

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPasswd() {
		return passwd;
	}

	public int getRetryTime() {
		return retryTime;
	}

	public GenericObjectPoolConfig<?> getPool() {
		return pool;
	}
}
