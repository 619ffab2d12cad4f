/*
 * Declares byte-array envelope encryption and decryption, which SignImpl implements.
 */
package cn.bribedex.sign.soft;

/**
 * 签名加密, 软件版接口
 */
public interface ISign {
	
	public byte[] encryptEnvelope(byte[] plain);
	public byte[] decryptEnvelope(byte[] envelope);
}
