package com.fri.ctid.security.sdt;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 密码机客户端 SDK 的替身(stand-in), 只有本项目调用的成员; 密码机的替身是 stubs.CipherMachine.
 * 每个方法在已登录的连接上发一个请求, 读回应答. 请求: 操作名(writeUTF), 参数个数, 各参数(长度 + 字节);
 * 应答: 错误码(0 为成功), 结果或错误信息(长度 + 字节). 错误码不为 0 时抛出 CertAPIException,
 * 连接读写失败时抛出 SecuritySocketBrokenException.
 */
public class api {

	/**
	 * 连接密码机并用密码登录, 返回已登录的连接
	 */
	public Socket initSecurityServerConnection(String host, int port, String passwd) throws IOException, CertAPIException {
		Socket socket = new Socket(host, port);
		try {
			call(socket, "login", passwd.getBytes(StandardCharsets.UTF_8));
		} catch (CertAPIException | RuntimeException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	public byte[] encryptEnvelopeBytes(Socket socket, String certName, byte[] plain) throws CertAPIException {
		return call(socket, "encryptEnvelope", certName.getBytes(StandardCharsets.UTF_8), plain);
	}

	public byte[] decryptEnvelopeBytes(Socket socket, byte[] envelope) throws CertAPIException {
		return call(socket, "decryptEnvelope", envelope);
	}

	/**
	 * PKCS#7 分离签名
	 */
	public byte[] p7SignBytes(Socket socket, byte[] data, String certName) throws CertAPIException {
		return call(socket, "p7Sign", data, certName.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * PKCS#7 分离签名, Base64 编码
	 */
	public String p7Sign(Socket socket, byte[] data, String certName) throws CertAPIException {
		return Base64.getEncoder().encodeToString(p7SignBytes(socket, data, certName));
	}

	public boolean p7SignVerify(Socket socket, byte[] data, byte[] signedData) throws CertAPIException {
		return call(socket, "p7SignVerify", data, signedData)[0] == 1;
	}

	public byte[] p1SignBytes(Socket socket, byte[] data, String certName) throws CertAPIException {
		return call(socket, "p1Sign", data, certName.getBytes(StandardCharsets.UTF_8));
	}

	public boolean p1SignVerifyBytes(Socket socket, byte[] data, byte[] signedData, String certName) throws CertAPIException {
		return call(socket, "p1SignVerify", data, signedData, certName.getBytes(StandardCharsets.UTF_8))[0] == 1;
	}

	private static byte[] call(Socket socket, String op, byte[]... args) throws CertAPIException {
		int code;
		byte[] result;
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeUTF(op);
			out.writeInt(args.length);
			for (byte[] arg : args) {
				out.writeInt(arg.length);
				out.write(arg);
			}
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			code = in.readInt();
			result = new byte[in.readInt()];
			in.readFully(result);
		} catch (IOException e) {
			throw new SecuritySocketBrokenException(e);
		}
		if (code != 0) {
			throw new CertAPIException(code, new String(result, StandardCharsets.UTF_8));
		}
		return result;
	}
}
