package stubs;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * 替身(stand-in)之间共用的数字信封格式: 密码机的替身 CipherMachine 和本地库 sign 的替身 SoftSign 都用它,
 * 所以软加密给一张只有证书的接收者(如 Test 内置的 CN 为 MKT00 的证书)封的信封, 密码机也能打开.
 * 这个格式不保密, 只为替身之间互通: 信封 = 证书长度(4 字节) + 接收者证书(DER) + 密文, 密文为
 * SM4/CBC/PKCS5Padding, 密钥和 IV 是证书 SM3 摘要的前 16 字节和后 16 字节, 拿到信封的人都能打开.
 */
public class Envelope {

	public static byte[] seal(byte[] cert, byte[] plain) throws Exception {
		new X509CertificateHolder(cert); //不是证书时抛出异常
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, cert).doFinal(plain);
		return ByteBuffer.allocate(4 + cert.length + sealed.length).putInt(cert.length).put(cert).put(sealed).array();
	}

	/**
	 * 信封里接收者的证书(DER)
	 */
	public static byte[] recipient(byte[] envelope) {
		return Arrays.copyOfRange(envelope, 4, 4 + ByteBuffer.wrap(envelope).getInt());
	}

	public static byte[] open(byte[] envelope) throws Exception {
		byte[] cert = recipient(envelope);
		return cipher(Cipher.DECRYPT_MODE, cert).doFinal(envelope, 4 + cert.length, envelope.length - 4 - cert.length);
	}

	private static Cipher cipher(int mode, byte[] cert) throws Exception {
		byte[] h = SoftSign.hash(1, cert);
		Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", SoftSign.BC);
		cipher.init(mode, new SecretKeySpec(h, 0, 16, "SM4"), new IvParameterSpec(h, 16, 16));
		return cipher;
	}
}
