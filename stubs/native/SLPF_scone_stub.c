/*
 * Stand-in for libSLPF_scone_stub (the vendor's peer-connection core: presence login, NAT traversal,
 * relay), which can't be had here. It carries the same traffic between app instances on THIS machine
 * only: plain TCP over 127.0.0.1, no NAT traversal, no relay, no presence server, no encryption.
 *
 * Rendezvous: each initialized instance listens on 127.0.0.1:<ephemeral port> and writes the file
 * <dir>/<group_id>/<peer_id> holding "<port> <pid> <instance_id>". <dir> is the Java system property
 * nts.stub.dir (default <java.io.tmpdir>/nts-stub). A peer is online while its file exists and its
 * process lives. A client connection sends one line "<own peer_id>\n" first; the listening side then
 * hands the connection to Java through SecLibJNI.peerConnNotify. A watcher reports peers that come
 * and go through SecLibJNI.groupPeerStatusNotify.
 *
 * Only the natives Java calls are here: initializeCore, getIsLoggedin, connect, recv, send, close,
 * getInstancePeerList, terminateCore. connect and getInstancePeerList read their string arguments in
 * the order the Java callers pass them: (groupId, appKey, remotePeerId, ..).
 * Return codes are those NetworkTraversal expects: -98 already online, -99 off-line, -3 recv timeout,
 * -4 disconnected, -1 unknown id, -6 connection refused (retried by Java).
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define MAX_CONNS 1024
#define MAX_PEERS 256
#define ID_LEN 256
#define CHUNK 65536

typedef struct {
	int id;
	int fd;
	int refs;
	int closing;
} conn_t;

typedef struct {
	char id[ID_LEN];
	char instance[ID_LEN];
	int port;
} peer_t;

static JavaVM *jvm;
static jobject seclib;			/* global ref to the SecLibJNI singleton */
static jclass peerinfo_cls;
static jmethodID peerinfo_init, peer_conn_notify, group_peer_status_notify, vector_add;
static jfieldID pi_peer_id, pi_group_id, pi_peer_status, pi_network_type, pi_local_ip, pi_instance_id;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* slot = conn_id % MAX_CONNS; ids keep growing, so a stale id held by Java never names a newer connection */
static conn_t conns[MAX_CONNS];
static int next_id = 1;
static int initialized;
static volatile int stopping;
static char group_id[ID_LEN], peer_id[ID_LEN], instance_id[ID_LEN];
static char group_dir[PATH_MAX], reg_file[PATH_MAX];
static int listen_fd = -1;
static pthread_t accept_thread, watch_thread;

/* ---- helpers ---- */

static int copy_jstring(JNIEnv *env, jstring s, char *out, size_t size)
{
	const char *c;
	if (s == NULL)
		return -1;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return -1;
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return 0;
}

static int get_string_field(JNIEnv *env, jobject obj, const char *name, char *out, size_t size)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return copy_jstring(env, (jstring) (*env)->GetObjectField(env, obj, f), out, size);
}

/* A usable id names a file: not empty, no '/', not "." or "..". */
static int valid_id(const char *s)
{
	return s[0] != 0 && strchr(s, '/') == NULL && strcmp(s, ".") != 0 && strcmp(s, "..") != 0;
}

static int mkdirs(const char *path)
{
	char tmp[PATH_MAX];
	char *p;
	snprintf(tmp, sizeof(tmp), "%s", path);
	for (p = tmp + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			if (mkdir(tmp, 0700) != 0 && errno != EEXIST)
				return -1;
			*p = '/';
		}
	}
	return (mkdir(tmp, 0700) != 0 && errno != EEXIST) ? -1 : 0;
}

static void rendezvous_dir(JNIEnv *env, char *out, size_t size)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "nts.stub.dir"));
	char tmp[PATH_MAX];
	if (v != NULL && copy_jstring(env, v, out, size) == 0 && out[0] != 0)
		return;
	v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "java.io.tmpdir"));
	if (v == NULL || copy_jstring(env, v, tmp, sizeof(tmp)) != 0)
		snprintf(tmp, sizeof(tmp), "/tmp");
	snprintf(out, size, "%s/nts-stub", tmp);
}

/* Reads a registration file; 0 if it names a live process. */
static int read_peer(const char *dir, const char *id, peer_t *p)
{
	char path[PATH_MAX];
	FILE *f;
	long pid = 0;
	int n;
	snprintf(path, sizeof(path), "%s/%s", dir, id);
	f = fopen(path, "r");
	if (f == NULL)
		return -1;
	p->instance[0] = 0;
	n = fscanf(f, "%d %ld %255s", &p->port, &pid, p->instance);
	fclose(f);
	if (n < 2 || p->port <= 0 || pid <= 0)
		return -1;
	if (kill((pid_t) pid, 0) != 0 && errno == ESRCH)
		return -1;
	snprintf(p->id, sizeof(p->id), "%s", id);
	return 0;
}

static int list_peers(peer_t *peers, int max)
{
	DIR *d = opendir(group_dir);
	struct dirent *e;
	int n = 0;
	if (d == NULL)
		return -1;
	while (n < max && (e = readdir(d)) != NULL) {
		if (e->d_name[0] == '.')
			continue;
		if (read_peer(group_dir, e->d_name, &peers[n]) == 0)
			n++;
	}
	closedir(d);
	return n;
}

static jobject new_peer_info(JNIEnv *env, const char *id, const char *instance, short status)
{
	jobject pi = (*env)->NewObject(env, peerinfo_cls, peerinfo_init);
	if (pi == NULL)
		return NULL;
	(*env)->SetObjectField(env, pi, pi_peer_id, (*env)->NewStringUTF(env, id));
	(*env)->SetObjectField(env, pi, pi_group_id, (*env)->NewStringUTF(env, group_id));
	(*env)->SetObjectField(env, pi, pi_instance_id, (*env)->NewStringUTF(env, instance));
	/* empty local_ip keeps the traffic on this connection path instead of a LAN address */
	(*env)->SetObjectField(env, pi, pi_local_ip, (*env)->NewStringUTF(env, ""));
	(*env)->SetShortField(env, pi, pi_peer_status, status);
	(*env)->SetShortField(env, pi, pi_network_type, (jshort) (status ? 0 : -1));
	return pi;
}

/* ---- connection table ---- */

static int conn_add(int fd)
{
	int k, id = -1;
	pthread_mutex_lock(&lock);
	for (k = 0; k < MAX_CONNS; k++) {
		int cand = next_id + k > 0 ? next_id + k : 1;
		conn_t *c = &conns[cand % MAX_CONNS];
		if (c->fd <= 0) {
			c->id = cand;
			c->fd = fd;
			c->refs = 0;
			c->closing = 0;
			id = cand;
			next_id = cand + 1;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return id;
}

/* the live entry for id, or NULL; call with lock held */
static conn_t *conn_get(int id)
{
	conn_t *c = &conns[(unsigned) id % MAX_CONNS];
	return (id > 0 && c->fd > 0 && c->id == id && !c->closing) ? c : NULL;
}

static int conn_acquire(int id)
{
	int fd = -1;
	conn_t *c;
	pthread_mutex_lock(&lock);
	c = conn_get(id);
	if (c != NULL) {
		c->refs++;
		fd = c->fd;
	}
	pthread_mutex_unlock(&lock);
	return fd;
}

static void conn_release(int id)
{
	conn_t *c = &conns[(unsigned) id % MAX_CONNS];
	pthread_mutex_lock(&lock);
	if (--c->refs == 0 && c->closing) {
		close(c->fd);
		c->fd = 0;
	}
	pthread_mutex_unlock(&lock);
}

static int conn_close(int id)
{
	int result = -1;
	conn_t *c;
	pthread_mutex_lock(&lock);
	c = conn_get(id);
	if (c != NULL) {
		c->closing = 1;
		shutdown(c->fd, SHUT_RDWR);	/* wakes a recv waiting on it */
		if (c->refs == 0) {
			close(c->fd);
			c->fd = 0;
		}
		result = 0;
	}
	pthread_mutex_unlock(&lock);
	return result;
}

/* ---- threads ---- */

static int read_line(int fd, char *out, size_t size, int timeout_ms)
{
	size_t n = 0;
	struct pollfd p = { fd, POLLIN, 0 };
	while (n + 1 < size) {
		char c;
		if (poll(&p, 1, timeout_ms) <= 0 || read(fd, &c, 1) != 1)
			return -1;
		if (c == '\n') {
			out[n] = 0;
			return 0;
		}
		out[n++] = c;
	}
	return -1;
}

static void *accept_loop(void *arg)
{
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	while (!stopping) {
		char caller[ID_LEN];
		int id, one = 1;
		jobject pi;
		jint r;
		int fd = accept(listen_fd, NULL, NULL);
		if (fd < 0) {
			if (errno == EINTR || errno == ECONNABORTED)
				continue;
			break;
		}
		if (stopping || read_line(fd, caller, sizeof(caller), 5000) != 0 || !valid_id(caller)) {
			close(fd);
			continue;
		}
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
		id = conn_add(fd);
		if (id < 0) {
			close(fd);
			continue;
		}
		(*env)->PushLocalFrame(env, 16);
		pi = new_peer_info(env, caller, "", 1);
		r = pi == NULL ? -1 : (*env)->CallIntMethod(env, seclib, peer_conn_notify, pi, (jint) id, (jchar) 1);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
			r = -1;
		}
		(*env)->PopLocalFrame(env, NULL);
		if (r < 0)
			conn_close(id);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static int find_peer(peer_t *peers, int n, const char *id)
{
	int i;
	for (i = 0; i < n; i++)
		if (strcmp(peers[i].id, id) == 0)
			return i;
	return -1;
}

static void notify_status(JNIEnv *env, const peer_t *p, short status)
{
	jobject pi;
	(*env)->PushLocalFrame(env, 16);
	pi = new_peer_info(env, p->id, p->instance, status);
	if (pi != NULL)
		(*env)->CallIntMethod(env, seclib, group_peer_status_notify, pi);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->PopLocalFrame(env, NULL);
}

/* Polls the group folder each second and reports peers that appeared or went away. */
static void *watch_loop(void *arg)
{
	static peer_t before[MAX_PEERS], now[MAX_PEERS];
	int nbefore, nnow, i, tick;
	JNIEnv *env;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	nbefore = list_peers(before, MAX_PEERS);
	while (!stopping) {
		for (tick = 0; tick < 10 && !stopping; tick++)
			usleep(100000);
		if (stopping)
			break;
		nnow = list_peers(now, MAX_PEERS);
		if (nnow < 0 || nbefore < 0) {
			nbefore = nnow;
			continue;
		}
		for (i = 0; i < nnow; i++)
			if (find_peer(before, nbefore, now[i].id) < 0)
				notify_status(env, &now[i], 1);
		for (i = 0; i < nbefore; i++)
			if (find_peer(now, nnow, before[i].id) < 0)
				notify_status(env, &before[i], 0);
		memcpy(before, now, sizeof(peer_t) * (size_t) nnow);
		nbefore = nnow;
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* ---- natives ---- */

static int cache_ids(JNIEnv *env, jobject thiz)
{
	jclass cls, vec;
	if (seclib != NULL)
		return 0;
	cls = (*env)->FindClass(env, "com/solvalor/seclib/PeerInfo");
	vec = (*env)->FindClass(env, "java/util/Vector");
	if (cls == NULL || vec == NULL)
		return -1;
	peerinfo_init = (*env)->GetMethodID(env, cls, "<init>", "()V");
	pi_peer_id = (*env)->GetFieldID(env, cls, "peer_id", "Ljava/lang/String;");
	pi_group_id = (*env)->GetFieldID(env, cls, "group_id", "Ljava/lang/String;");
	pi_local_ip = (*env)->GetFieldID(env, cls, "local_ip", "Ljava/lang/String;");
	pi_instance_id = (*env)->GetFieldID(env, cls, "instance_id", "Ljava/lang/String;");
	pi_peer_status = (*env)->GetFieldID(env, cls, "peer_status", "S");
	pi_network_type = (*env)->GetFieldID(env, cls, "network_type", "S");
	vector_add = (*env)->GetMethodID(env, vec, "add", "(Ljava/lang/Object;)Z");
	peer_conn_notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "peerConnNotify", "(Lcom/solvalor/seclib/PeerInfo;IC)I");
	group_peer_status_notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "groupPeerStatusNotify", "(Lcom/solvalor/seclib/PeerInfo;)I");
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	peerinfo_cls = (jclass) (*env)->NewGlobalRef(env, cls);
	seclib = (*env)->NewGlobalRef(env, thiz);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_initializeCore(JNIEnv *env, jobject thiz, jobject config)
{
	char dir[PATH_MAX], tmp[PATH_MAX];
	struct sockaddr_in addr;
	socklen_t len = sizeof(addr);
	FILE *f;
	int one = 1;

	pthread_mutex_lock(&lock);
	if (initialized) {
		pthread_mutex_unlock(&lock);
		return -98;
	}
	pthread_mutex_unlock(&lock);
	if (config == NULL || cache_ids(env, thiz) != 0)
		return -7;
	if (get_string_field(env, config, "group_id", group_id, sizeof(group_id)) != 0 || !valid_id(group_id)
	    || get_string_field(env, config, "peer_id", peer_id, sizeof(peer_id)) != 0 || !valid_id(peer_id))
		return -8;
	if (get_string_field(env, config, "instance_id", instance_id, sizeof(instance_id)) != 0 || strchr(instance_id, ' ') != NULL || instance_id[0] == 0)
		snprintf(instance_id, sizeof(instance_id), "-");

	rendezvous_dir(env, dir, sizeof(dir));
	snprintf(group_dir, sizeof(group_dir), "%s/%s", dir, group_id);
	if (mkdirs(group_dir) != 0)
		return -4;

	listen_fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	addr.sin_port = 0;
	setsockopt(listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	if (listen_fd < 0 || bind(listen_fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(listen_fd, 64) != 0
	    || getsockname(listen_fd, (struct sockaddr *) &addr, &len) != 0) {
		if (listen_fd >= 0)
			close(listen_fd);
		listen_fd = -1;
		return -2;
	}

	snprintf(reg_file, sizeof(reg_file), "%s/%s", group_dir, peer_id);
	snprintf(tmp, sizeof(tmp), "%s/.%s.%ld", group_dir, peer_id, (long) getpid());
	f = fopen(tmp, "w");
	if (f == NULL || fprintf(f, "%d %ld %s\n", ntohs(addr.sin_port), (long) getpid(), instance_id) < 0 || fclose(f) != 0
	    || rename(tmp, reg_file) != 0) {
		unlink(tmp);
		close(listen_fd);
		listen_fd = -1;
		return -4;
	}

	stopping = 0;
	if (pthread_create(&accept_thread, NULL, accept_loop, NULL) != 0) {
		unlink(reg_file);
		close(listen_fd);
		listen_fd = -1;
		return -6;
	}
	if (pthread_create(&watch_thread, NULL, watch_loop, NULL) != 0) {
		stopping = 1;
		shutdown(listen_fd, SHUT_RDWR);
		pthread_join(accept_thread, NULL);
		unlink(reg_file);
		close(listen_fd);
		listen_fd = -1;
		return -6;
	}
	pthread_mutex_lock(&lock);
	initialized = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_solvalor_seclib_SecLibJNI_getIsLoggedin(JNIEnv *env, jobject thiz)
{
	return initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_solvalor_seclib_SecLibJNI_terminateCore(JNIEnv *env, jobject thiz)
{
	int i;
	pthread_mutex_lock(&lock);
	if (!initialized) {
		pthread_mutex_unlock(&lock);
		return;
	}
	initialized = 0;
	stopping = 1;
	pthread_mutex_unlock(&lock);
	unlink(reg_file);
	shutdown(listen_fd, SHUT_RDWR);		/* wakes accept */
	pthread_join(accept_thread, NULL);
	pthread_join(watch_thread, NULL);
	close(listen_fd);
	listen_fd = -1;
	for (i = 0; i < MAX_CONNS; i++)
		conn_close(conns[i].id);
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_connect(JNIEnv *env, jobject thiz, jstring group, jstring app_key, jstring remote, jobject info)
{
	char gid[ID_LEN], rid[ID_LEN], hello[ID_LEN + 1];
	struct sockaddr_in addr;
	struct pollfd p;
	peer_t peer;
	int fd, id, one = 1, err = 0;
	socklen_t elen = sizeof(err);
	jclass cls;

	if (!initialized)
		return -99;
	if (info == NULL || copy_jstring(env, group, gid, sizeof(gid)) != 0 || copy_jstring(env, remote, rid, sizeof(rid)) != 0
	    || strcmp(gid, group_id) != 0 || !valid_id(rid))
		return -1;
	if (read_peer(group_dir, rid, &peer) != 0)
		return -1;	/* not online */

	fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
	if (fd < 0)
		return -5;
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	addr.sin_port = htons((unsigned short) peer.port);
	if (connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
		if (errno != EINPROGRESS) {
			err = errno;
		} else {
			p.fd = fd;
			p.events = POLLOUT;
			p.revents = 0;
			if (poll(&p, 1, 2000) <= 0)	/* CoreConfig ctimeout_sec_tcp is 2 s */
				err = ETIMEDOUT;
			else
				getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &elen);
		}
	}
	if (err != 0) {
		close(fd);
		return -6;
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	snprintf(hello, sizeof(hello), "%s\n", peer_id);
	if (send(fd, hello, strlen(hello), MSG_NOSIGNAL) != (ssize_t) strlen(hello)) {
		close(fd);
		return -6;
	}
	id = conn_add(fd);
	if (id < 0) {
		close(fd);
		return -2;
	}
	cls = (*env)->GetObjectClass(env, info);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "conn_id", "I"), id);
	(*env)->SetCharField(env, info, (*env)->GetFieldID(env, cls, "conn_type", "C"), (jchar) 1);	/* TCP */
	(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "remote_peer_id", "Ljava/lang/String;"), remote);
	if ((*env)->ExceptionCheck(env)) {
		conn_close(id);
		return -6;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_recv(JNIEnv *env, jobject thiz, jint conn, jbyteArray buf, jint len, jint timeout_ms)
{
	char tmp[CHUNK];
	struct pollfd p;
	ssize_t n;
	int r, fd;

	if (buf == NULL || len <= 0)
		return -7;
	fd = conn_acquire(conn);
	if (fd < 0)
		return -1;
	p.fd = fd;
	p.events = POLLIN;
	p.revents = 0;
	r = poll(&p, 1, timeout_ms < 0 ? 0 : timeout_ms);
	if (r == 0) {
		conn_release(conn);
		return -3;
	}
	n = r < 0 ? -1 : read(fd, tmp, (size_t) (len < CHUNK ? len : CHUNK));
	conn_release(conn);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, (const jbyte *) tmp);
		return (jint) n;
	}
	if (n == 0 || errno == ECONNRESET || errno == EPIPE)
		return -4;
	return -5;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_send(JNIEnv *env, jobject thiz, jint conn, jbyteArray buf, jint len, jboolean secure, jint sendid)
{
	char tmp[CHUNK];
	jint done = 0;
	int fd, result = 0;

	if (buf == NULL || len <= 0 || len > (*env)->GetArrayLength(env, buf))
		return -2;
	fd = conn_acquire(conn);
	if (fd < 0)
		return -1;
	while (done < len && result == 0) {
		jint part = len - done < CHUNK ? len - done : CHUNK;
		jint off = 0;
		(*env)->GetByteArrayRegion(env, buf, done, part, (jbyte *) tmp);
		while (off < part) {
			ssize_t n = send(fd, tmp + off, (size_t) (part - off), MSG_NOSIGNAL);
			if (n < 0 && errno == EINTR)
				continue;
			if (n <= 0) {
				result = (errno == EPIPE || errno == ECONNRESET) ? -4 : -5;
				break;
			}
			off += (jint) n;
		}
		done += off;
	}
	conn_release(conn);
	return result < 0 ? result : len;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_close(JNIEnv *env, jobject thiz, jint conn, jint type)
{
	return conn_close(conn);
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_getInstancePeerList(JNIEnv *env, jobject thiz, jstring group, jstring app_key, jobject list)
{
	static peer_t peers[MAX_PEERS];
	char gid[ID_LEN];
	int n, i;

	if (!initialized)
		return -99;
	if (list == NULL || copy_jstring(env, group, gid, sizeof(gid)) != 0 || strcmp(gid, group_id) != 0)
		return -1;
	pthread_mutex_lock(&lock);
	n = list_peers(peers, MAX_PEERS);
	for (i = 0; i < n; i++) {
		jobject pi;
		(*env)->PushLocalFrame(env, 16);
		pi = new_peer_info(env, peers[i].id, peers[i].instance, 1);
		if (pi != NULL)
			(*env)->CallBooleanMethod(env, list, vector_add, pi);
		(*env)->PopLocalFrame(env, NULL);
		if (pi == NULL || (*env)->ExceptionCheck(env))
			break;
	}
	pthread_mutex_unlock(&lock);
	return n < 0 ? -2 : n;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}
