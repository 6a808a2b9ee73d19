/*
 * Stand-in for the game's native library (libgame), which is not part of this project. Each
 * native that Moteur declares reports what it was given through android.util.Log, tag "game".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *what, jstring text) {
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	char line[512];
	snprintf(line, sizeof line, chars ? "%s %s" : "%s", what, chars);
	if (chars)
		(*env)->ReleaseStringUTFChars(env, text, chars);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_welvitia_moteur_Moteur_updateBilling(JNIEnv *env, jobject moteur) {
	report(env, "updateBilling", NULL);
}

JNIEXPORT void JNICALL Java_org_welvitia_moteur_Moteur_popupSelect(JNIEnv *env, jobject moteur, jint index) {
	char what[32];
	snprintf(what, sizeof what, "popupSelect %d", (int) index);
	report(env, what, NULL);
}

JNIEXPORT jboolean JNICALL Java_org_welvitia_moteur_Moteur_txtViewCallIsValidCharaters(JNIEnv *env, jobject moteur, jstring text) {
	report(env, "txtViewCallIsValidCharaters", text);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_welvitia_moteur_Moteur_txtViewCallReturn(JNIEnv *env, jobject moteur, jstring text) {
	report(env, "txtViewCallReturn", text);
}
