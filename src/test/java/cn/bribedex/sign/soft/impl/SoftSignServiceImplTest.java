/*
 * Tests SoftSignServiceImpl, built once for the class from a certificate and private key that a
 * Holder generates. It uses no cipher machine. It covers envelopes, detached signatures and
 * hashing.
 */
package cn.bribedex.sign.soft.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CipherMachine.Holder;

public class SoftSignServiceImplTest {

	private static final byte[] DATA = "软加密测试".getBytes(StandardCharsets.UTF_8);
	
	private static byte[] cert;
	private static SoftSignServiceImpl soft;

	@BeforeClass
	public static void makeKeyAndCert() throws Exception {
		Holder holder = new Holder("SOFT000");
		cert = holder.cert.getEncoded();
		// getEncoded gives the certificate as DER and the EC private key as PKCS#8.
		soft = new SoftSignServiceImpl(cert, holder.keys.getPrivate().getEncoded());
	}

	@Test
	public void envelopeOpensOnlyWithTheRecipientsKey() throws Exception {
		byte[] envelope = soft.encryptEnvelope(DATA);
		assertArrayEquals(DATA, soft.decryptEnvelope(envelope));
		// Uses the same certificate with a freshly generated key pair, so the key is not the
		// envelope recipient's and decryption must throw.
		SoftSignServiceImpl other = new SoftSignServiceImpl(cert, new Holder("SOFT000").keys.getPrivate().getEncoded());
		assertThrows(Exception.class, () -> other.decryptEnvelope(envelope));
	}

	@Test
	public void detachedSignVerifies() {
		byte[] signed = soft.detachedSign(DATA);
		assertTrue(soft.verifyDetachedSign(signed, DATA));
		assertFalse(soft.verifyDetachedSign(signed, "软加密测试!".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void hashIsSm3() {
		// A fixed digest of "abc", so a different hash algorithm or a different input encoding
		// fails the test.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(soft.hash("abc".getBytes())));
	}
}
