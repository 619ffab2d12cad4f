/*
 * Runs SignServiceImpl against a live CipherMachine on the configured port, started once for the
 * whole class. All tests share the static machine. restart swaps it for a new one, and stop closes
 * it at the end. The tests check that envelopes open, that signatures verify and fail on changed
 * data, and that machine error codes reach the caller. They also check that a machine restart,
 * outage or wrong password surfaces correctly, and that the retry callable gives up after
 * retryTime + 1 broken attempts.
 */
package cn.bribedex.sign.soft.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.bribedex.sign.soft.bean.Configuration;
import cn.bribedex.sign.soft.exception.BaseException;
import cn.bribedex.sign.soft.exception.RetryExhaustException;

import com.fri.ctid.security.sdt.SecuritySocketBrokenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CipherMachine;

/**
 * 在 sign.properties 的端口上启动密码机的替身
 */
public class SignServiceImplTest {
	
	private static final String CERT = "MKT00";
	private static final byte[] DATA = "签名加密测试".getBytes(StandardCharsets.UTF_8);
	/**
	 * Differs from DATA by one trailing character, so any verify against it must return false.
	 */
	private static final byte[] CHANGED = "签名加密测试!".getBytes(StandardCharsets.UTF_8);
	
	private static CipherMachine machine;
	
	private final SignServiceImpl service = new SignServiceImpl();

	@BeforeClass
	public static void start() throws Exception {
		restart(Configuration.load().getPasswd());
	}

	@AfterClass
	public static void stop() throws Exception {
		machine.close();
	}

	private static void restart(String passwd) throws Exception {
		// Closing first frees the port and ends every open connection, because the new machine
		// binds the same port.
		if (machine != null) {
			machine.close();
		}
		// CERT is the only certificate this machine knows, so any other name gets error code 2.
		machine = new CipherMachine(Configuration.load().getPort(), passwd, CERT);
	}

	/**
	 * Test 为内置证书(CN 为 MKT00)软加密信封, 密码机解开
	 */
	@Test
	public void programPrintsTheTextTwice() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before the buffer is read.
		System.setOut(new PrintStream(printed, true));
		try {
			cn.bribedex.sign.soft.Test.main(new String[] {"hello"});
		} finally {
			System.setOut(out);
		}
		// split drops trailing empty strings, so output of two lines, each ending in a newline,
		// gives exactly 2 elements.
		String[] lines = printed.toString().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].endsWith("[hello]"));
		assertTrue(lines[1].endsWith("[hello]"));
	}

	@Test
	public void envelopeRoundTrip() {
		assertArrayEquals(DATA, service.decryptEnvelope(service.encryptEnvelope(CERT, DATA)));
	}

	@Test
	public void detachedSignVerifies() {
		byte[] signed = service.detachedSign(CERT, DATA);
		assertTrue(service.verifyDetachedSign(signed, DATA));
		assertFalse(service.verifyDetachedSign(signed, CHANGED));
	}

	@Test
	public void p1SignVerifies() {
		byte[] signed = service.p1Sign(CERT, DATA);
		assertTrue(service.verifyP1Sign(CERT, signed, DATA));
		assertFalse(service.verifyP1Sign(CERT, signed, CHANGED));
	}

	@Test
	public void commonNameOfTheSigner() {
		assertEquals(CERT, service.getCommonName(service.detachedSign(CERT, DATA)));
	}

	@Test
	public void unknownCertNameCarriesTheErrorCodeWithoutRetry() {
		// NOBODY is not among the machine's certificates, so the machine answers with error code
		// 2. That must surface as a plain BaseException carrying the code in its message, not as
		// RetryExhaustException.
		BaseException e = assertThrows(BaseException.class, () -> service.encryptEnvelope("NOBODY", DATA));
		assertFalse(e instanceof RetryExhaustException);
		assertTrue(e.getMessage(), e.getMessage().contains("错误码: 2"));
	}

	@Test
	public void machineRestartedDownOrWrongPassword() throws Exception {
		String passwd = Configuration.load().getPasswd();
		// Puts a connection to the current machine into the pool before the restart.
		service.p1Sign(CERT, DATA);
		// The restart closes every server-side socket, so that pooled connection is now dead.
		restart(passwd);
		assertNotNull(service.p1Sign(CERT, DATA)); //池里断开的连接被换掉
		machine.close();
		assertThrows(BaseException.class, () -> service.p1Sign(CERT, DATA)); //没有密码机在监听
		// The machine is up but rejects the login with error code 1.
		restart("错误的密码");
		assertThrows(BaseException.class, () -> service.p1Sign(CERT, DATA));
		// Restores the configured password, so tests that JUnit runs after this one still reach a
		// working machine.
		restart(passwd);
	}

	@Test
	public void retryGivesUpAfterRetryTimePlusOneBrokenAttempts() {
		// A one-element array lets the anonymous class count calls, since captured locals must be
		// effectively final.
		int[] attempts = {0};
		IRetryCallable<Object> rc = new AbstractRetryCallable<Object>(2) {
			@Override
			protected Object doCall() {
				attempts[0]++;
				throw new SecuritySocketBrokenException(new IOException("连接已断开"));
			}
		};
		// retryTime 2 means one first try plus two retries: 3 calls in all, then
		// RetryExhaustException.
		assertThrows(RetryExhaustException.class, rc::call);
		assertEquals(3, attempts[0]);
	}
}
