package cn.bribedex.sign.soft;

/**
 * 签名加密服务接口
 */
public interface ISignService {
	
	/**
	 * 解密信封
	 */
	public byte[] decryptEnvelope(byte[] envelope);
	
	/**
	 * 加密信封
	 * 
	 * @param certName 原始证书CN
	 * @param plain 要加密的数据
	 */
	public byte[] encryptEnvelope(String certName, byte[] plain);
	
	/**
	 * 分离签名
	 * 
	 * @param certName 证书CN
	 * @param data 要签名的数据
	 */
	public byte[] detachedSign(String certName, byte[] data);
	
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
	 * P1签名
	 * 
	 * @param certName 证书CN
	 * @param data 要签名的数据
	 */
	public byte[] p1Sign(String certName, byte[] data);
	
	/**
	 * 验证P1签名
	 * 
	 * @param certName 证书CN
	 * @param signedData 签名后的数据
	 * @param oriData 原始数据
	 * 
	 * @return true:成功; false:失败
	 */
	public boolean verifyP1Sign(String certName, byte[] signedData, byte[] oriData);
	
	/**
	 * 从签名数据中获取证书名称
	 */
	public String getCommonName(byte[] signedData);
}
