package stubs;

import com.fri.ctid.security.sdt.CertAPIException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * 密码机的替身(stand-in): 真正的密码机(保存私钥的远程签名服务器)这里拿不到. 启动时为每个证书名生成
 * SM2 密钥对和自签名证书, 然后按客户端 SDK 替身 api 的协议应答, 每个连接一直服务到被关闭.
 * 错误码: 1 密码错误或未登录, 2 证书不存在, 3 输入不可读或其它失败.
 * 用法: CipherMachine <端口> <密码> <证书名>...
 */
public class CipherMachine {

	private final String passwd;
	private final Map<String, Holder> certs = new HashMap<>();
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this::accept);
	private final Map<Socket, Thread> clients = new ConcurrentHashMap<>();

	public CipherMachine(int port, String passwd, String... certNames) throws Exception {
		this.passwd = passwd;
		for (String name : certNames) {
			certs.put(name, new Holder(name));
		}
		server = new ServerSocket(port);
		acceptor.start();
	}

	public static void main(String[] args) throws Exception {
		String[] certNames = Arrays.copyOfRange(args, 2, args.length);
		new CipherMachine(Integer.parseInt(args[0]), args[1], certNames);
		System.out.println("密码机替身已启动, 端口: " + args[0] + ", 证书: " + Arrays.toString(certNames));
	}

	/**
	 * 停止监听并断开所有连接. 线程阻塞在套接字上时关闭要等它退出才真正生效, 所以等各线程结束.
	 */
	public void close() throws Exception {
		server.close();
		acceptor.join();
		for (Map.Entry<Socket, Thread> client : clients.entrySet()) {
			client.getKey().close();
			client.getValue().join();
		}
	}

	/**
	 * 一个证书名的 SM2 密钥对和自签名证书
	 */
	public static class Holder {
		public final KeyPair keys;
		public final X509CertificateHolder cert;

		public Holder(String certName) throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", SoftSign.BC);
			generator.initialize(new ECGenParameterSpec("sm2p256v1"));
			keys = generator.generateKeyPair();
			X500Name name = new X500Name("CN=" + certName);
			long now = System.currentTimeMillis();
			cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
					new Date(now + 3650 * 86400000L), name, keys.getPublic()).build(signer());
		}

		ContentSigner signer() throws Exception {
			return new JcaContentSignerBuilder("SM3withSM2").setProvider(SoftSign.BC).build(keys.getPrivate());
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				Thread thread = new Thread(() -> serve(socket));
				clients.put(socket, thread);
				thread.start();
			}
		} catch (IOException e) {
			//已关闭
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			boolean login = false;
			while (true) {
				String op = in.readUTF();
				byte[][] args = new byte[in.readInt()][];
				for (int i = 0; i < args.length; i++) {
					args[i] = new byte[in.readInt()];
					in.readFully(args[i]);
				}
				int code = 0;
				byte[] result;
				try {
					login = op.equals("login") ? passwd.equals(new String(args[0], StandardCharsets.UTF_8)) : login;
					if (!login) {
						throw new CertAPIException(1, "密码错误或未登录");
					}
					result = handle(op, args);
				} catch (CertAPIException e) {
					code = e.getErrorCode();
					result = e.getMessage().getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					code = 3;
					result = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				}
				out.writeInt(code);
				out.writeInt(result.length);
				out.write(result);
				out.flush();
			}
		} catch (IOException e) {
			//连接已关闭
		} finally {
			clients.remove(socket);
		}
	}

	private byte[] handle(String op, byte[][] args) throws Exception {
		switch (op) {
		case "login":
			return new byte[0];
		case "encryptEnvelope":
			return Envelope.seal(holder(args[0]).cert.getEncoded(), args[1]);
		case "decryptEnvelope":
			X509CertificateHolder recipient = new X509CertificateHolder(Envelope.recipient(args[0]));
			holder(IETFUtils.valueToString(recipient.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
			return Envelope.open(args[0]);
		case "p7Sign":
			return p7Sign(holder(args[1]), args[0]);
		case "p7SignVerify":
			return bool(p7Verify(args[1], args[0]));
		case "p1Sign":
			return SoftSign.sign(args[0], holder(args[1]).keys.getPrivate().getEncoded());
		case "p1SignVerify":
			return bool(SoftSign.verifySign(args[1], args[0], holder(args[2]).cert.getEncoded()));
		default:
			throw new CertAPIException(3, "未知操作: " + op);
		}
	}

	private Holder holder(byte[] certName) throws CertAPIException {
		return holder(new String(certName, StandardCharsets.UTF_8));
	}

	private Holder holder(String certName) throws CertAPIException {
		Holder holder = certs.get(certName);
		if (holder == null) {
			throw new CertAPIException(2, "证书不存在: " + certName);
		}
		return holder;
	}

	/**
	 * 分离签名: SM3withSM2, 带签名者证书
	 */
	private static byte[] p7Sign(Holder holder, byte[] data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
				.setProvider(SoftSign.BC).build()).build(holder.signer(), holder.cert));
		generator.addCertificate(holder.cert);
		return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}

	/**
	 * 用签名里的证书验证, 数据被改过时为 false
	 */
	private static boolean p7Verify(byte[] signedData, byte[] data) throws Exception {
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(data), signedData);
		SignerInformation signer = sd.getSignerInfos().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(signer.getSID()).iterator().next();
		try {
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SoftSign.BC).build(cert));
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		}
	}

	private static byte[] bool(boolean b) {
		return new byte[] {(byte) (b ? 1 : 0)};
	}
}
