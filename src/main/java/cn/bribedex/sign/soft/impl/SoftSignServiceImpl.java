/*
 * Carries out the signing service in software by passing each call, with the stored certificate or
 * private key, to static native methods. Encryption and verification use the certificate.
 * Decryption and signing pass the key, which stays null when only the certificate constructor is
 * used.
 */
package cn.bribedex.sign.soft.impl;

import cn.bribedex.sign.soft.ISoftSignService;
import cn.bribedex.sign.soft.jni.Native;

/**
 *  软加密方案
 */
public class SoftSignServiceImpl implements ISoftSignService {

    /**
     * Certificate used to encrypt envelopes and to verify detached signatures.
     */
    private byte[] cert;

    //私钥(PKCS#8), 解密信封和签名用
    private byte[] key;

    public SoftSignServiceImpl(byte[] cert){
        this.cert = cert;
    }

    public SoftSignServiceImpl(byte[] cert, byte[] key){
        this(cert);
        this.key = key;
    }

    @Override
    public byte[] decryptEnvelope(byte[] envelope) {
        return Native.decryptEnvelope(envelope, key);
    }

    @Override
    public byte[] encryptEnvelope(byte[] plain) {
        return Native.encryptEnvelope(1,cert,plain);
    }

    @Override
    public byte[] detachedSign(byte[] data) {
        return Native.sign(data, key);
    }

    @Override
    public boolean verifyDetachedSign(byte[] signedData, byte[] oriData) {
        return Native.verifySign(signedData, oriData, cert);
    }

    @Override
    public byte[] hash(byte[] data) {
        return Native.hash(1, data);
    }
}
