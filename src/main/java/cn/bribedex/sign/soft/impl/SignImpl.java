/*
 * Routes encryption through a local SoftSignServiceImpl built from the given certificate bytes,
 * and decryption through the socket-based SignServiceImpl, which loads sign.properties when it is
 * constructed.
 */
package cn.bribedex.sign.soft.impl;

import cn.bribedex.sign.soft.ISign;
import cn.bribedex.sign.soft.ISignService;
import cn.bribedex.sign.soft.ISoftSignService;

public class SignImpl implements ISign {
	private ISignService signService;
	private ISoftSignService softSignService;
	
	public SignImpl(byte[] cert) {
		softSignService = new SoftSignServiceImpl(cert);
		signService = new SignServiceImpl();
	}
	
	public byte[] encryptEnvelope(byte[] plain) {
		return softSignService.encryptEnvelope(plain);
	}
	public byte[] decryptEnvelope(byte[] envelope) {
		return signService.decryptEnvelope(envelope);
	}
}
