/*
 * Stand-in for the missing native library libdpconnect (ConnectionHelper: System.loadLibrary("dpconnect")).
 * Both JNI functions hand over to the Java class dpconnect.ProtocolCipher (stubs/java), which holds the cipher.
 */
#include <jni.h>

static jclass cipher_class(JNIEnv *env) {
	return (*env)->FindClass(env, "dpconnect/ProtocolCipher");
}

JNIEXPORT jstring JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_stringWithDataDictionary(JNIEnv *env, jclass cls,
		jstring serverKey, jstring applicationKey, jbyteArray cyphered, jbyteArray crypted, jbyteArray envKey) {
	jclass c = cipher_class(env);
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "open", "(Ljava/lang/String;Ljava/lang/String;[B[B[B)Ljava/lang/String;");
	if (m == NULL) return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, c, m, serverKey, applicationKey, cyphered, crypted, envKey);
}

JNIEXPORT jobjectArray JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_dataDictionaryWithString(JNIEnv *env, jclass cls,
		jstring serverKey, jstring applicationKey, jstring data) {
	jclass c = cipher_class(env);
	if (c == NULL) return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "seal", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/Object;");
	if (m == NULL) return NULL;
	return (jobjectArray) (*env)->CallStaticObjectMethod(env, c, m, serverKey, applicationKey, data);
}
