/*
 * Stand-in for libSLPF_scone_proxy (the vendor's per-device proxy daemon that holds the presence and
 * relay link of the peer-connection core), which can't be had here. It listens on a loopback port
 * (the one ProxyConfig asks for, 9050 by default, or a free one if that is taken) and reports it
 * through getProxyConfig, so NTSCProxyService runs as it would. It relays nothing: the stand-in for
 * libSLPF_scone_stub needs no proxy, so a connection to the port is accepted and closed at once.
 * Only the natives NTSCProxyService calls are here: startProxy_i, stopProxy, getProxyConfig,
 * getProxyStatus, networkChanged. A successful start calls back ProxyLibJNI.presConnNotify.
 */
#include <jni.h>
#include <errno.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int status;			/* 0 stopped, 1 running */
static int listen_fd = -1;
static pthread_t accept_thread;
static jchar port, network_type, loglevel;
static char logpath[1024];

static void *accept_loop(void *arg)
{
	int fd;
	for (;;) {
		fd = accept(listen_fd, NULL, NULL);
		if (fd >= 0)
			close(fd);
		else if (errno != EINTR && errno != ECONNABORTED)
			break;
	}
	return NULL;
}

static int bind_loopback(int fd, unsigned short p)
{
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	addr.sin_port = htons(p);
	return bind(fd, (struct sockaddr *) &addr, sizeof(addr));
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_proxy_ProxyLibJNI_startProxy_1i(JNIEnv *env, jobject thiz, jobject config)
{
	jclass cls;
	jstring path;
	jmethodID notify;
	struct sockaddr_in addr;
	socklen_t len = sizeof(addr);
	int one = 1, fd;

	if (config == NULL)
		return -1;
	pthread_mutex_lock(&lock);
	if (status != 0) {
		pthread_mutex_unlock(&lock);
		return -2;
	}
	cls = (*env)->GetObjectClass(env, config);
	port = (*env)->GetCharField(env, config, (*env)->GetFieldID(env, cls, "bindport_instance", "C"));
	network_type = (*env)->GetCharField(env, config, (*env)->GetFieldID(env, cls, "network_type", "C"));
	loglevel = (*env)->GetCharField(env, config, (*env)->GetFieldID(env, cls, "loglevel", "C"));
	path = (jstring) (*env)->GetObjectField(env, config, (*env)->GetFieldID(env, cls, "logpath", "Ljava/lang/String;"));
	logpath[0] = 0;
	if (path != NULL) {
		const char *c = (*env)->GetStringUTFChars(env, path, NULL);
		if (c != NULL) {
			snprintf(logpath, sizeof(logpath), "%s", c);
			(*env)->ReleaseStringUTFChars(env, path, c);
		}
	}
	fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	if (fd < 0 || (bind_loopback(fd, port) != 0 && bind_loopback(fd, 0) != 0) || listen(fd, 16) != 0
	    || getsockname(fd, (struct sockaddr *) &addr, &len) != 0) {
		if (fd >= 0)
			close(fd);
		pthread_mutex_unlock(&lock);
		return -3;
	}
	listen_fd = fd;
	port = ntohs(addr.sin_port);
	if (pthread_create(&accept_thread, NULL, accept_loop, NULL) != 0) {
		close(listen_fd);
		listen_fd = -1;
		pthread_mutex_unlock(&lock);
		return -4;
	}
	status = 1;
	pthread_mutex_unlock(&lock);

	notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "presConnNotify", "()V");
	if (notify != NULL)
		(*env)->CallVoidMethod(env, thiz, notify);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	return 0;
}

JNIEXPORT void JNICALL Java_com_solvalor_seclib_proxy_ProxyLibJNI_stopProxy(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	if (status != 0) {
		shutdown(listen_fd, SHUT_RDWR);
		pthread_join(accept_thread, NULL);
		close(listen_fd);
		listen_fd = -1;
		status = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_com_solvalor_seclib_proxy_ProxyLibJNI_getProxyConfig(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->FindClass(env, "com/solvalor/seclib/proxy/ProxyConfig");
	jobject config;
	if (cls == NULL)
		return NULL;
	config = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (config == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	(*env)->SetCharField(env, config, (*env)->GetFieldID(env, cls, "bindport_instance", "C"), status != 0 ? port : 0);
	(*env)->SetCharField(env, config, (*env)->GetFieldID(env, cls, "network_type", "C"), network_type);
	(*env)->SetCharField(env, config, (*env)->GetFieldID(env, cls, "loglevel", "C"), loglevel);
	(*env)->SetObjectField(env, config, (*env)->GetFieldID(env, cls, "logpath", "Ljava/lang/String;"), (*env)->NewStringUTF(env, logpath));
	pthread_mutex_unlock(&lock);
	return config;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_proxy_ProxyLibJNI_getProxyStatus(JNIEnv *env, jobject thiz)
{
	return status;
}

JNIEXPORT void JNICALL Java_com_solvalor_seclib_proxy_ProxyLibJNI_networkChanged(JNIEnv *env, jobject thiz, jchar type)
{
	pthread_mutex_lock(&lock);
	network_type = type;
	pthread_mutex_unlock(&lock);
}
