package com.fri.ctid.security.sdt;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * 密码机客户端 SDK 的替身(stand-in): 国密签名数据解析. 用 BouncyCastle 在 Java 里解析, 不需要本地库.
 */
public class SMSyntaxParser {

	/**
	 * PKCS#7 签名里签名者证书的 CN
	 */
	public String getCommonNameFromP7Sign(byte[] signedData) throws CMSException {
		CMSSignedData sd = new CMSSignedData(signedData);
		SignerInformation signer = sd.getSignerInfos().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) sd.getCertificates().getMatches(signer.getSID()).iterator().next();
		return IETFUtils.valueToString(cert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
	}
}
