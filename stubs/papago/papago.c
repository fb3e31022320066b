/*
 * Stand-in for the native navigation engine (libpapago.so), which can't be had here: one function
 * for each native method of com.pelnevan.PapagoJNI. It keeps a destination, paints the map buffer
 * in one colour with a marker where the last touch landed, and appends each call with its
 * arguments as one line to papago.log in the folder jniInit is given (all but the per-frame
 * updateMap). It calls nothing back into Java: it never registers the app, shows DEMO or lifts the
 * demo time-out.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_com_pelnevan_PapagoJNI_##name

static char log_path[1024];
static char pending[4096];
static int fail_code = 0;
static char dest_name[512];
static int dest_x = 0, dest_y = 0, has_dest = 0;
static int touch_x = -1, touch_y = -1;

static void log_line(const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	if (!log_path[0]) { /* before jniInit: kept until the log's folder is known */
		strncat(pending, line, sizeof pending - strlen(pending) - 2);
		strcat(pending, "\n");
		return;
	}
	FILE *f = fopen(log_path, "a");
	if (f) {
		fprintf(f, "%s\n", line);
		fclose(f);
	}
}

/* A Java string as UTF-8 in buf; "(null)" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t len)
{
	if (!s)
		return "(null)";
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, len, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

static jint static_int(JNIEnv *env, jclass cls, const char *name)
{
	return (*env)->GetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"));
}

JNIEXPORT void JNICALL FN(jniGetImei)(JNIEnv *env, jclass cls, jstring imei)
{
	char b[256];
	log_line("jniGetImei %s", str(env, imei, b, sizeof b));
}

JNIEXPORT jboolean JNICALL FN(jniInit)(JNIEnv *env, jclass cls, jstring libPath, jstring repPath)
{
	char b[512], r[256];
	str(env, libPath, b, sizeof b);
	snprintf(log_path, sizeof log_path, "%s/papago.log", b);
	FILE *f = fopen(log_path, "a");
	if (f) {
		fputs(pending, f);
		fclose(f);
	}
	pending[0] = 0;
	fail_code = static_int(env, cls, "width") == 0 ? 1 : 0;
	log_line("jniInit %s %s -> %s", b, str(env, repPath, r, sizeof r), fail_code ? "false" : "true");
	return fail_code == 0;
}

JNIEXPORT jint JNICALL FN(getJniInitFailCode)(JNIEnv *env, jclass cls)
{
	log_line("getJniInitFailCode -> %d", fail_code);
	return fail_code;
}

JNIEXPORT void JNICALL FN(jniUpdateLayout)(JNIEnv *env, jclass cls) { log_line("jniUpdateLayout"); }
JNIEXPORT void JNICALL FN(jniExit)(JNIEnv *env, jclass cls) { log_line("jniExit"); }
JNIEXPORT void JNICALL FN(updateBatteryStatus)(JNIEnv *env, jclass cls, jint level) { log_line("updateBatteryStatus %d", level); }
JNIEXPORT void JNICALL FN(cbSysDialogOK)(JNIEnv *env, jclass cls) { log_line("cbSysDialogOK"); }
JNIEXPORT void JNICALL FN(cbSysDialogCancel)(JNIEnv *env, jclass cls) { log_line("cbSysDialogCancel"); }
JNIEXPORT void JNICALL FN(cbDownloadTMCFileHandler)(JNIEnv *env, jclass cls, jint size) { log_line("cbDownloadTMCFileHandler %d", size); }
JNIEXPORT void JNICALL FN(OpenCCTV)(JNIEnv *env, jclass cls) { log_line("OpenCCTV"); }
JNIEXPORT void JNICALL FN(OpenTMC)(JNIEnv *env, jclass cls) { log_line("OpenTMC"); }
JNIEXPORT void JNICALL FN(stopPlayVideo)(JNIEnv *env, jclass cls) { log_line("stopPlayVideo"); }

JNIEXPORT void JNICALL FN(cbEditInput)(JNIEnv *env, jclass cls, jstring msg)
{
	char b[512];
	log_line("cbEditInput %s", str(env, msg, b, sizeof b));
}

JNIEXPORT void JNICALL FN(setMouseMessage)(JNIEnv *env, jclass cls, jint event, jint x, jint y)
{
	touch_x = x;
	touch_y = y;
	log_line("setMouseMessage %d %d %d", event, x, y);
}

JNIEXPORT void JNICALL FN(setMouseMove)(JNIEnv *env, jclass cls, jint ox, jint oy, jint dx, jint dy)
{
	log_line("setMouseMove %d %d %d %d", ox, oy, dx, dy);
}

static void set_dest(const char *name, int x, int y)
{
	snprintf(dest_name, sizeof dest_name, "%s", name);
	dest_x = x;
	dest_y = y;
	has_dest = 1;
}

JNIEXPORT void JNICALL FN(commandxPaPaGO)(JNIEnv *env, jclass cls, jint event, jstring param, jint v0, jint v1)
{
	char b[512];
	str(env, param, b, sizeof b);
	log_line("commandxPaPaGO %d %s %d %d", event, b, v0, v1);
	if (event == 0)
		set_dest(b, v0, v1);
}

JNIEXPORT void JNICALL FN(updateLocationInfo)(JNIEnv *env, jclass cls, jint status)
{
	log_line("updateLocationInfo %d lat=%d lon=%d alt=%d speed=%d acc=%d angle=%d", status,
		static_int(env, cls, "latitude"), static_int(env, cls, "longitude"), static_int(env, cls, "altitude"),
		static_int(env, cls, "speedkm"), static_int(env, cls, "accuracy"), static_int(env, cls, "angle"));
}

JNIEXPORT void JNICALL FN(updateGpsSatellite)(JNIEnv *env, jclass cls, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6)
{
	log_line("updateGpsSatellite %d %d %d %d %d %d", a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jboolean JNICALL FN(isRoute)(JNIEnv *env, jclass cls)
{
	log_line("isRoute -> %s", has_dest ? "true" : "false");
	return has_dest;
}

JNIEXPORT jstring JNICALL FN(iPoiP2pGetDestNameNative)(JNIEnv *env, jclass cls)
{
	log_line("iPoiP2pGetDestNameNative -> %s", dest_name);
	return (*env)->NewStringUTF(env, dest_name);
}

JNIEXPORT jint JNICALL FN(iPoiP2pGetDestXNative)(JNIEnv *env, jclass cls) { log_line("iPoiP2pGetDestXNative -> %d", dest_x); return dest_x; }
JNIEXPORT jint JNICALL FN(iPoiP2pGetDestYNative)(JNIEnv *env, jclass cls) { log_line("iPoiP2pGetDestYNative -> %d", dest_y); return dest_y; }

JNIEXPORT jboolean JNICALL FN(iPoiP2pNewDestNative)(JNIEnv *env, jclass cls, jstring name, jstring address, jstring tel, jint x, jint y)
{
	char n[512], a[512], t[128];
	str(env, name, n, sizeof n);
	log_line("iPoiP2pNewDestNative %s|%s|%s %d %d", n, str(env, address, a, sizeof a), str(env, tel, t, sizeof t), x, y);
	set_dest(n, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(iPoiP2pSearchAddressNative)(JNIEnv *env, jclass cls, jstring city, jstring town, jstring address)
{
	char c[256], t[256], a[512];
	log_line("iPoiP2pSearchAddressNative %s|%s|%s", str(env, city, c, sizeof c), str(env, town, t, sizeof t), str(env, address, a, sizeof a));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(iPoiP2pSearchTel)(JNIEnv *env, jclass cls, jstring tel)
{
	char b[128];
	log_line("iPoiP2pSearchTel %s", str(env, tel, b, sizeof b));
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(iPoiP2pSearchPoi)(JNIEnv *env, jclass cls, jstring name)
{
	char b[512];
	log_line("iPoiP2pSearchPoi %s", str(env, name, b, sizeof b));
	return JNI_TRUE;
}

/* One colour, and a dark square where the last touch landed; rows run bottom-up. Red and blue
 * are equal, so the picture is the same whichever order the graphics library reads them in. */
JNIEXPORT void JNICALL FN(updateMap)(JNIEnv *env, jclass cls)
{
	jobject buf = (*env)->GetStaticObjectField(env, cls,
		(*env)->GetStaticFieldID(env, cls, "bmp_buffer", "Ljava/nio/ByteBuffer;"));
	unsigned char *p = (*env)->GetDirectBufferAddress(env, buf);
	int w = static_int(env, cls, "width"), h = static_int(env, cls, "height");
	if (!p || (*env)->GetDirectBufferCapacity(env, buf) < (jlong) w * h * 4)
		return;
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			unsigned char *px = p + ((size_t) (h - 1 - y) * w + x) * 4;
			int marker = touch_x >= 0 && x >= touch_x - 6 && x <= touch_x + 6 && y >= touch_y - 6 && y <= touch_y + 6;
			px[0] = marker ? 60 : 200;
			px[1] = marker ? 60 : 230;
			px[2] = marker ? 60 : 200;
			px[3] = 255;
		}
	}
}
