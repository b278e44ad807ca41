/*
 * Stand-in for libunrar-jni, the native library of decorder.scapDec.UnRar: the native methods
 * that the Java side calls (through RarExtractor), done by libarchive (archive_jni.h), which
 * reads rar (v4 and v5, without encryption). Their parameters are taken as RarExtractor passes
 * them: extractRar(password, archive, folder, option), listRar(archive, password),
 * selArrExtract(password, archive, folder, indices, count). The results are UnRar's ERAR_ codes.
 */
#include "archive_jni.h"

#define ERAR_SUCCESS 0
#define ERAR_BAD_ARCHIVE 13
#define ERAR_EOPEN 15
#define ERAR_UNKNOWN 21
#define ERAR_MISSING_PASSWORD 22
#define ERAR_BAD_PASSWORD 24

static jint code(int result) {
	switch (result) {
	case R_SUCCESS: return ERAR_SUCCESS;
	case R_OPEN: return ERAR_EOPEN;
	case R_NEED_PASSWORD: return ERAR_MISSING_PASSWORD;
	case R_BAD_PASSWORD: return ERAR_BAD_PASSWORD;
	case R_CANCEL: return ERAR_UNKNOWN;
	default: return ERAR_BAD_ARCHIVE;
	}
}

static jint run_extract(JNIEnv *env, jclass cls, jstring password, jstring archive, jstring folder, jlongArray indices,
		jint count) {
	reporter r;
	reporter_init(&r, env, cls);
	char *pw = utf(env, password), *path = utf(env, archive), *out = utf(env, folder);
	jlong *selected = indices ? (*env)->GetLongArrayElements(env, indices, NULL) : NULL;
	locale_t old = utf8_begin();
	int result = extract(&r, path, out, pw, NULL, selected, count);
	utf8_end(old);
	if (selected)
		(*env)->ReleaseLongArrayElements(env, indices, selected, JNI_ABORT);
	free(pw);
	free(path);
	free(out);
	return code(result);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_extractRar(JNIEnv *env, jclass cls, jstring password, jstring archive,
		jstring folder, jint option) {
	(void) option;
	return run_extract(env, cls, password, archive, folder, NULL, 0);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_selArrExtract(JNIEnv *env, jclass cls, jstring password, jstring archive,
		jstring folder, jlongArray indices, jint count) {
	return run_extract(env, cls, password, archive, folder, indices, count);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_listRar(JNIEnv *env, jclass cls, jstring archive, jstring password) {
	reporter r;
	reporter_init(&r, env, cls);
	char *path = utf(env, archive), *pw = utf(env, password);
	locale_t old = utf8_begin();
	int result = list(&r, path, pw, NULL, 1);
	utf8_end(old);
	free(path);
	free(pw);
	return code(result);
}

JNIEXPORT jint JNICALL Java_decorder_scapDec_UnRar_cancel(JNIEnv *env, jclass cls) {
	(void) env;
	(void) cls;
	cancelled = 1;
	return 0;
}
