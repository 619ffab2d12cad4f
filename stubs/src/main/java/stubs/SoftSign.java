package stubs;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 本地库 sign 的替身(stand-in)的 Java 部分: stubs/src/main/c/sign.c 把 Native 的五个 JNI 入口交给这里,
 * 用 BouncyCastle 完成. 算法号只有 1(国密: SM3 摘要, Envelope 格式的信封), 其它算法号和不可读的输入抛出异常.
 * 私钥为 PKCS#8 编码, 证书为 DER 编码.
 */
public class SoftSign {

	static final Provider BC = new BouncyCastleProvider();

	/**
	 * SM3withSM2 签名
	 */
	public static byte[] sign(byte[] data, byte[] key) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SM3withSM2", BC);
		signature.initSign(KeyFactory.getInstance("EC", BC).generatePrivate(new PKCS8EncodedKeySpec(key)));
		signature.update(data);
		return signature.sign();
	}

	public static boolean verifySign(byte[] signedData, byte[] oriData, byte[] cert) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SM3withSM2", BC);
		signature.initVerify(CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(cert)));
		signature.update(oriData);
		return signature.verify(signedData);
	}

	public static byte[] encryptEnvelope(int alg, byte[] cert, byte[] plain) throws Exception {
		checkAlg(alg);
		return Envelope.seal(cert, plain);
	}

	/**
	 * 私钥用信封接收者的证书试签一次, 不是接收者的私钥则拒绝
	 */
	public static byte[] decryptEnvelope(byte[] envelope, byte[] key) throws Exception {
		byte[] cert = Envelope.recipient(envelope);
		if (!verifySign(sign(cert, key), cert, cert)) {
			throw new GeneralSecurityException("私钥不属于信封的接收者");
		}
		return Envelope.open(envelope);
	}

	public static byte[] hash(int alg, byte[] data) throws GeneralSecurityException {
		checkAlg(alg);
		return MessageDigest.getInstance("SM3", BC).digest(data);
	}

	private static void checkAlg(int alg) {
		if (alg != 1) {
			throw new IllegalArgumentException("不支持的算法: " + alg);
		}
	}
}
