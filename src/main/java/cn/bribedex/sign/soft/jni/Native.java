package cn.bribedex.sign.soft.jni;

public class Native {
    static{
        // This runs once, when the class is first used. If the native "sign" library cannot be
        // found, that first use throws UnsatisfiedLinkError and no method here is callable.
        System.loadLibrary("sign");
    }

    /**
     * 签名
     * @param data
     * @param key
     * @return
     */
    public static native byte[] sign(byte[] data, byte[] key);

    /**
     * 验签
     * @param signedData
     * @param oriData
     * @param cert
     * @return
     */
    public static native boolean verifySign(byte[] signedData, byte[] oriData, byte[] cert);

    /**
     * 加密
     * @param alg
     * @param cert
     * @param plain
     * @return
     */
    public static native byte[] encryptEnvelope(int alg, byte[] cert, byte[] plain);


    /**
     * 解密
     * @param envelope
     * @param key
     * @return
     */
    public native static byte[] decryptEnvelope(byte[] envelope,byte[] key);


    /**
     * hash
     * @param alg
     * @param data
     * @return
     */
    public native static byte[] hash(int alg, byte[] data);

}
