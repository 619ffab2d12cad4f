package cn.bribedex.sign.soft.impl;

import cn.bribedex.sign.soft.ISoftSignService;
import cn.bribedex.sign.soft.jni.Native;

/**
 *  软加密方案
 */
public class SoftSignServiceImpl implements ISoftSignService {

    private byte[] cert;

    /**
     * The array reference is kept as given, so later changes by the caller affect encryption.
     */
    public SoftSignServiceImpl(byte[] cert){
        this.cert = cert;
    }

    @Override
    public byte[] decryptEnvelope(byte[] envelope) {
        return null;
    }

    @Override
    public byte[] encryptEnvelope(byte[] plain) {
        // The algorithm id is fixed at 1, and every envelope is built for the certificate passed
        // to the constructor.
        return Native.encryptEnvelope(1,cert,plain);
    }

    @Override
    public byte[] detachedSign(byte[] data) {
        return null;
    }

    @Override
    public boolean verifyDetachedSign(byte[] signedData, byte[] oriData) {
        return false;
    }

    @Override
    public byte[] hash(byte[] data) {
        return null;
    }
}
