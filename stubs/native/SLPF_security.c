/*
 * Stand-in for libSLPF_security (the vendor's AES string encryption for device ids), which can't be
 * had here. It is NOT encryption: encryptAESUrl gives the lowercase hex of the UTF-8 bytes XORed
 * with a fixed key, and decryptAESUrl reverses it. The result is deterministic, reversible, URL-safe,
 * has no ':' and never reads "ERROR", so each device id keeps its own peer id.
 * decryptAESUrl of text that is not such an encoding gives null.
 * Only the natives Java calls are here: com.sec.pcw.server.NativeCall.encryptAESUrl/decryptAESUrl.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "SLPF-security-stand-in";

static int hexval(char c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	return -1;
}

/* modified UTF-8 as GetStringUTFChars gives it: 1 to 3 byte sequences, no NUL byte */
static int valid_utf(const unsigned char *s, size_t n)
{
	size_t i = 0;
	while (i < n) {
		size_t len = s[i] < 0x80 ? 1 : (s[i] & 0xe0) == 0xc0 ? 2 : (s[i] & 0xf0) == 0xe0 ? 3 : 0;
		if (len == 0 || i + len > n)
			return 0;
		while (--len > 0)
			if ((s[++i] & 0xc0) != 0x80)
				return 0;
		i++;
	}
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_encryptAESUrl(JNIEnv *env, jclass cls, jstring plain)
{
	static const char digits[] = "0123456789abcdef";
	const size_t klen = sizeof(KEY) - 1;
	const char *in;
	char *out;
	size_t n, i;
	jstring result;

	if (plain == NULL)
		return NULL;
	in = (*env)->GetStringUTFChars(env, plain, NULL);
	if (in == NULL)
		return NULL;
	n = strlen(in);
	out = malloc(2 * n + 1);
	if (out != NULL) {
		for (i = 0; i < n; i++) {
			unsigned char b = (unsigned char) in[i] ^ (unsigned char) KEY[i % klen];
			out[2 * i] = digits[b >> 4];
			out[2 * i + 1] = digits[b & 15];
		}
		out[2 * n] = 0;
	}
	(*env)->ReleaseStringUTFChars(env, plain, in);
	if (out == NULL)
		return NULL;
	result = (*env)->NewStringUTF(env, out);
	free(out);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_decryptAESUrl(JNIEnv *env, jclass cls, jstring cipher)
{
	const size_t klen = sizeof(KEY) - 1;
	const char *in;
	char *out = NULL;
	size_t n, i;
	jstring result = NULL;

	if (cipher == NULL)
		return NULL;
	in = (*env)->GetStringUTFChars(env, cipher, NULL);
	if (in == NULL)
		return NULL;
	n = strlen(in);
	if (n % 2 == 0)
		out = malloc(n / 2 + 1);
	for (i = 0; out != NULL && i < n / 2; i++) {
		int hi = hexval(in[2 * i]), lo = hexval(in[2 * i + 1]);
		unsigned char b;
		if (hi < 0 || lo < 0) {
			free(out);
			out = NULL;
			break;
		}
		b = (unsigned char) ((hi << 4) | lo) ^ (unsigned char) KEY[i % klen];
		if (b == 0) {	/* no valid encoding holds a NUL */
			free(out);
			out = NULL;
			break;
		}
		out[i] = (char) b;
	}
	(*env)->ReleaseStringUTFChars(env, cipher, in);
	if (out != NULL && !valid_utf((unsigned char *) out, n / 2)) {
		free(out);
		out = NULL;
	}
	if (out != NULL) {
		out[n / 2] = 0;
		result = (*env)->NewStringUTF(env, out);
		free(out);
	}
	return result;
}
