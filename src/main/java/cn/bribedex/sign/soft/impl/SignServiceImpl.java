/*
 * Performs envelope encryption and decryption, detached and P1 signing, and their verification, by
 * calling the api client over sockets borrowed from a shared SocketPool. Each operation wraps one
 * remote call in an AbstractRetryCallable limited by the configured retry count. A
 * SecuritySocketBrokenException discards the socket and tries again, while any other failure ends
 * the call at once. The client and pool are static and shared by all instances. getCommonName
 * instead parses locally through a native library.
 */
package cn.bribedex.sign.soft.impl;

import cn.bribedex.sign.soft.ISignService;
import cn.bribedex.sign.soft.ISocketChecker;
import cn.bribedex.sign.soft.bean.Configuration;
import cn.bribedex.sign.soft.bean.SignConfig;
import cn.bribedex.sign.soft.exception.BaseException;
import cn.bribedex.sign.soft.exception.DONotRetryException;
import cn.bribedex.sign.soft.util.SocketPool;

import com.fri.ctid.security.sdt.CertAPIException;
import com.fri.ctid.security.sdt.SMSyntaxParser;
import com.fri.ctid.security.sdt.SecuritySocketBrokenException;
import com.fri.ctid.security.sdt.api;

import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignServiceImpl implements ISignService {
	
	private static final Logger LOG = LoggerFactory.getLogger(SignServiceImpl.class);

	private static final String SMPARSER_LIB_NAME = "smparser";
	
	//连接池
	private static volatile SocketPool pool;
	
	//连接客户端
	private static volatile api client;
	
	/**
	 * Volatile so the unlocked check in loadLibrary sees a load finished by another thread.
	 */
	private static volatile boolean isLoad = false;
	
	private SignConfig conf;
	
	private SMSyntaxParser smsParser = new SMSyntaxParser();
	
	public SignServiceImpl() {
		conf = Configuration.load();
	}

	public byte[] decryptEnvelope(final byte[] envelope) {
		// Each attempt borrows a fresh socket. Because getSocket sits inside the try, a pool
		// failure is also treated as non-retryable unless it is a broken-socket exception.
		IRetryCallable<byte[]> rc = new AbstractRetryCallable<byte[]>(conf.getRetryTime()) {
			@Override
			protected byte[] doCall() {
				Socket socket = null;
				boolean broken = false;
				try {
					socket = getSocket();
					return getClient().decryptEnvelopeBytes(socket, envelope);
				} catch (Exception e) {
					// The error code stays -1 when the failure is not a CertAPIException.
					int errCode = -1;
					if (e instanceof CertAPIException) {
						errCode = ((CertAPIException)e).getErrorCode();
					}
					// Rethrown unchanged so the retry loop counts it and tries again. broken is
					// set first so the finally block hands this socket back as broken instead of
					// reusing it.
					if (e instanceof SecuritySocketBrokenException){
						broken = true;
						throw (SecuritySocketBrokenException)e;
					} else {
						// Using the BaseException as the cause lets AbstractRetryCallable rethrow
						// it directly, with the error code in its message.
						throw new DONotRetryException(new BaseException("解密信封失败, 错误码: " + errCode, e));
					}
				} finally {
					// Runs on success and on failure, so each attempt returns its socket before
					// the next attempt borrows another.
					releaseSocket(socket, broken);
				}
			}
		};
		
		return rc.call();
	}

	public byte[] encryptEnvelope(final String certName, final byte[] plain) {
		// Same retry and socket pattern as decryptEnvelope; certName is passed to the client
		// before plain.
		IRetryCallable<byte[]> rc = new AbstractRetryCallable<byte[]>(conf.getRetryTime()) {
			@Override
			protected byte[] doCall() {
				Socket socket = null;
				boolean broken = false;
				try {
					socket = getSocket();
					return getClient().encryptEnvelopeBytes(socket, certName, plain);
				} catch (Exception e) {
					int errCode = -1;
					if (e instanceof CertAPIException) {
						errCode = ((CertAPIException)e).getErrorCode();
					}
					
					if (e instanceof SecuritySocketBrokenException){
						broken = true;
						throw (SecuritySocketBrokenException)e;
					} else {
						throw new DONotRetryException(new BaseException("加密信封失败, 错误码: " + errCode, e));
					}
				} finally {
					releaseSocket(socket, broken);
				}
			}
		};
		
		return rc.call();
	}

	public byte[] detachedSign(final String certName, final byte[] data) {
		// Same pattern as decryptEnvelope, but this client call takes data before certName.
		IRetryCallable<byte[]> rc = new AbstractRetryCallable<byte[]>(conf.getRetryTime()) {
			@Override
			protected byte[] doCall() {
				Socket socket = null;
				boolean broken = false;
				try {
					socket = getSocket();
					return getClient().p7SignBytes(socket, data, certName);
				} catch (Exception e) {
					int errCode = -1;
					if (e instanceof CertAPIException) {
						errCode = ((CertAPIException)e).getErrorCode();
					}

					if (e instanceof SecuritySocketBrokenException){
						broken = true;
						throw (SecuritySocketBrokenException)e;
					} else {
						throw new DONotRetryException(new BaseException("签名失败, 错误码: " + errCode, e));
					}
				} finally {
					releaseSocket(socket, broken);
				}
			}
		};
		
		return rc.call();
	}
	
	@Override
	public boolean verifyDetachedSign(final byte[] signedData, final byte[] oriData) {
		// Same pattern as decryptEnvelope. The client takes the original data before the signed
		// data, the reverse of this method's parameter order.
		IRetryCallable<Boolean> rc = new AbstractRetryCallable<Boolean>(conf.getRetryTime()) {
			@Override
			protected Boolean doCall() {
				Socket socket = null;
				boolean broken = false;
				try {
					socket = getSocket();
					return getClient().p7SignVerify(socket, oriData, signedData);
				} catch (Exception e) {
					int errCode = -1;
					if (e instanceof CertAPIException) {
						errCode = ((CertAPIException)e).getErrorCode();
					}
					
					if (e instanceof SecuritySocketBrokenException){
						broken = true;
						throw (SecuritySocketBrokenException)e;
					} else {
						throw new DONotRetryException(new BaseException("验签失败, 错误码: " + errCode, e));
					}
				} finally {
					releaseSocket(socket, broken);
				}
			}
		};
		
		return rc.call();
	}

	public byte[] p1Sign(final String certName, final byte[] data) {
		IRetryCallable<byte[]> rc = new AbstractRetryCallable<byte[]>(conf.getRetryTime()) {
			@Override
			protected byte[] doCall() {
				Socket socket = null;
				boolean broken = false;
				try {
					socket = getSocket();
					return getClient().p1SignBytes(socket, data, certName);
				} catch (Exception e) {
					int errCode = -1;
					if (e instanceof CertAPIException) {
						errCode = ((CertAPIException)e).getErrorCode();
					}

					if (e instanceof SecuritySocketBrokenException){
						broken = true;
						throw (SecuritySocketBrokenException)e;
					} else {
						throw new DONotRetryException(new BaseException("P1签名失败, 错误码: " + errCode, e));
					}
				} finally {
					releaseSocket(socket, broken);
				}
			}
		};
		
		return rc.call();
	}

	@Override
	public boolean verifyP1Sign(final String certName, final byte[] signedData, final byte[] oriData) {
		// Same pattern; the client receives the original data, then the signed data, then
		// certName.
		IRetryCallable<Boolean> rc = new AbstractRetryCallable<Boolean>(conf.getRetryTime()) {
			@Override
			protected Boolean doCall() {
				Socket socket = null;
				boolean broken = false;
				try {
					socket = getSocket();
					return getClient().p1SignVerifyBytes(socket, oriData, signedData, certName);
				} catch (Exception e) {
					int errCode = -1;
					if (e instanceof CertAPIException) {
						errCode = ((CertAPIException)e).getErrorCode();
					}

					if (e instanceof SecuritySocketBrokenException){
						broken = true;
						throw (SecuritySocketBrokenException)e;
					} else {
						throw new DONotRetryException(new BaseException("P1验签失败, 错误码: " + errCode, e));
					}
				} finally {
					releaseSocket(socket, broken);
				}
			}
		};
		
		return rc.call();
	}

	@Override
	public String getCommonName(byte[] signedData) {
		// Called outside the try, so a failure to load the library propagates unwrapped. This
		// method uses no socket and no retry.
		loadLibrary();
		
		try {
			return smsParser.getCommonNameFromP7Sign(signedData);
		} catch (Throwable e) {
			throw new BaseException("从签名数据中获取证书名称失败", e);
		} 
	}

	/**
	 * Double-checked lazy creation shared with getSocket: either one may run init, which sets both
	 * client and pool under the same class lock.
	 */
	private api getClient() {
		if (client == null) {
			synchronized (SignServiceImpl.class) {
				if (client == null) {
					init();
				}
			}
		}
		
		return client;
	}
	
	private Socket getSocket() {
		if (pool == null) {
			synchronized (SignServiceImpl.class) {
				if (pool == null) {
					init();
				}
			}
		}
		
		return pool.getResource();
	}

	private void init() {
		// client is assigned before the pool is built, so the checker's own getClient calls find
		// it set and never re-enter init.
		client = new api();

		// The pool is built from the configuration of the instance that first triggers init.
		pool = new SocketPool(conf, new ISocketChecker() {
			private static final String TEST_CERT = "t";
			private final byte[] TEST_DATA = "t".getBytes();

			@Override
			public boolean check(Socket socket) {
				try {
					// Probes the connection with a test P7 signature; a non-null result counts as
					// a live socket.
					return getClient().p7Sign(socket, TEST_DATA, TEST_CERT) != null;
				} catch (Exception e) {
					if (e instanceof SecuritySocketBrokenException) { //远程服务连接已断开
						if (LOG.isTraceEnabled()) {
							LOG.trace("连接断开: " + e.getMessage());
						}
						return false;
					}
					// Only a broken-socket exception marks the socket unusable.
					return true; //其它异常不应该认为连接断开了
				}
			}
		});
	}
	
	/**
	 * 如果连接已断开, 则作为损坏连接返还给连接池
	 */
	private void releaseSocket(Socket socket, boolean broken) {
		// socket is null when getSocket failed, so there is nothing to return.
		if (socket == null) {
			return;
		}
		
		try {
			// A socket that is closed or not connected is discarded even when broken is false.
			if (broken || socket.isClosed() || !socket.isConnected()) {
				pool.returnBrokenResource(socket);
			} else {
				pool.returnResource(socket);
			}
		} catch (Exception e) {
			// Logged, not thrown, so a release failure in the callers' finally blocks cannot
			// replace the operation's result or its original exception.
			LOG.warn("释放连接失败: " + e.getMessage());
		}
	}
	
	private void loadLibrary() {
		if (isLoad) {
			return;
		}

		synchronized (SignServiceImpl.class) {
			if (isLoad) {
				return;
			}

			System.loadLibrary(SMPARSER_LIB_NAME);
			// Set only after the load succeeds, so a failed load is attempted again on the next
			// call.
			isLoad = true;
		}
	}
}
