package cn.bribedex.sign.soft;

/**
 * 签名加密, 软件版接口
 */
public interface ISoftSignService {
	
	/**
	 * 解密信封
	 */
	public byte[] decryptEnvelope(byte[] envelope);
	
	/**
	 * 加密信封
	 */
	public byte[] encryptEnvelope(byte[] plain);
	
	/**
	 * 分离签名
	 * 
	 * @param data 要签名的数据
	 */
	public byte[] detachedSign(byte[] data);
	
	/**
	 * 验证签名
	 * 
	 * @param signedData 签名后的数据
	 * @param oriData 原始数据
	 * 
	 * @return true:成功; false:失败
	 */
	public boolean verifyDetachedSign(byte[] signedData, byte[] oriData);


	/**
	 * 数字摘要
	 * 
	 * @param data 要摘要的数据
	 */
	public byte[] hash(byte[] data);
}
