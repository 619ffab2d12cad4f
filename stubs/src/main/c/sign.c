/*
 * 本地库 sign 的替身(stand-in): 真正的软加密库这里拿不到. cn.bribedex.sign.soft.jni.Native 的五个 JNI 入口
 * 都把调用交给 Java 类 stubs.SoftSign, 由它用 BouncyCastle 完成; 它抛出的异常原样传给调用者.
 */
#include <jni.h>

static jclass softSign(JNIEnv *env, jmethodID *m, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, "stubs/SoftSign");
	*m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	return c;
}

/* 找不到类或方法时异常已挂起, 返回 0 即把它抛给 Java 调用者 */
#define CALL(type, name, sig, ...) \
	jmethodID m; \
	jclass c = softSign(env, &m, name, sig); \
	return m ? (*env)->CallStatic##type##Method(env, c, m, __VA_ARGS__) : 0;

JNIEXPORT jbyteArray JNICALL Java_cn_bribedex_sign_soft_jni_Native_sign(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
	CALL(Object, "sign", "([B[B)[B", data, key)
}

JNIEXPORT jboolean JNICALL Java_cn_bribedex_sign_soft_jni_Native_verifySign(JNIEnv *env, jclass cls, jbyteArray signedData, jbyteArray oriData, jbyteArray cert)
{
	CALL(Boolean, "verifySign", "([B[B[B)Z", signedData, oriData, cert)
}

JNIEXPORT jbyteArray JNICALL Java_cn_bribedex_sign_soft_jni_Native_encryptEnvelope(JNIEnv *env, jclass cls, jint alg, jbyteArray cert, jbyteArray plain)
{
	CALL(Object, "encryptEnvelope", "(I[B[B)[B", alg, cert, plain)
}

JNIEXPORT jbyteArray JNICALL Java_cn_bribedex_sign_soft_jni_Native_decryptEnvelope(JNIEnv *env, jclass cls, jbyteArray envelope, jbyteArray key)
{
	CALL(Object, "decryptEnvelope", "([B[B)[B", envelope, key)
}

JNIEXPORT jbyteArray JNICALL Java_cn_bribedex_sign_soft_jni_Native_hash(JNIEnv *env, jclass cls, jint alg, jbyteArray data)
{
	CALL(Object, "hash", "(I[B)[B", alg, data)
}
