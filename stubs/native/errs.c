/* Stand-in for the native library errs (not rebuilt); see README.
 *
 * HttpServer: a small local HTTP server for media files. startup() binds 127.0.0.1 on a port
 * that the system picks, answers GET and HEAD for the files under the given folder (with byte
 * ranges, which media players ask for) on a thread of its own, and returns the port. The files
 * are served as they are stored: this stand-in decrypts nothing, and the key is not used.
 * KeyGenerator: makes no key; it returns null, so the book's files are read as they are.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <pthread.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <netinet/in.h>
#include <arpa/inet.h>

typedef struct {
    char *base;
    int fd;
    int running;
    pthread_t thread;
} Server;

typedef struct { Server *server; int fd; } Client;

static const char *content_type(const char *path)
{
    static const char *types[][2] = {
        { ".mp3", "audio/mpeg" }, { ".m4a", "audio/mp4" }, { ".aac", "audio/aac" }, { ".wav", "audio/wav" },
        { ".ogg", "audio/ogg" }, { ".mp4", "video/mp4" }, { ".m4v", "video/mp4" }, { ".webm", "video/webm" },
        { ".html", "text/html" }, { ".htm", "text/html" }, { ".css", "text/css" }, { ".js", "application/javascript" },
        { ".png", "image/png" }, { ".jpg", "image/jpeg" }, { ".jpeg", "image/jpeg" }, { ".gif", "image/gif" },
        { ".json", "application/json" }, { ".txt", "text/plain" }, { NULL, NULL } };
    const char *dot = strrchr(path, '.');
    for (int i = 0; dot && types[i][0]; i++) if (strcasecmp(dot, types[i][0]) == 0) return types[i][1];
    return "application/octet-stream";
}

static void url_decode(char *s)
{
    char *o = s;
    for (; *s; s++) {
        if (*s == '%' && s[1] && s[2]) {
            char hex[3] = { s[1], s[2], 0 };
            *o++ = (char)strtol(hex, NULL, 16);
            s += 2;
        } else {
            *o++ = (*s == '+') ? ' ' : *s;
        }
    }
    *o = 0;
}

static void send_all(int fd, const char *buf, size_t n)
{
    while (n > 0) {
        ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
        if (w <= 0) return;
        buf += w; n -= (size_t)w;
    }
}

static void send_status(int fd, const char *status)
{
    char head[256];
    int n = snprintf(head, sizeof(head), "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    send_all(fd, head, (size_t)n);
}

/* Answers one request on the connection, then closes it. */
static void *serve_client(void *arg)
{
    Client *c = arg;
    char req[8192];
    int n = 0;
    while (n < (int)sizeof(req) - 1) {
        ssize_t r = recv(c->fd, req + n, sizeof(req) - 1 - n, 0);
        if (r <= 0) break;
        n += (int)r;
        req[n] = 0;
        if (strstr(req, "\r\n\r\n")) break;
    }
    req[n] = 0;
    char method[8] = "", target[4096] = "";
    if (sscanf(req, "%7s %4095s", method, target) != 2) {
        send_status(c->fd, "400 Bad Request");
    } else if (strcmp(method, "GET") != 0 && strcmp(method, "HEAD") != 0) {
        send_status(c->fd, "405 Method Not Allowed");
    } else {
        char *q = strchr(target, '?');
        if (q) *q = 0;
        url_decode(target);
        if (strstr(target, "..")) {
            send_status(c->fd, "403 Forbidden");
        } else {
            char path[8192];
            snprintf(path, sizeof(path), "%s/%s", c->server->base, target[0] == '/' ? target + 1 : target);
            struct stat st;
            FILE *f = (stat(path, &st) == 0 && S_ISREG(st.st_mode)) ? fopen(path, "rb") : NULL;
            if (!f) {
                send_status(c->fd, "404 Not Found");
            } else {
                long long size = st.st_size, from = 0, to = size - 1;
                int partial = 0;
                const char *range = strcasestr(req, "\r\nRange: bytes=");
                if (range && size > 0) {
                    range += strlen("\r\nRange: bytes=");
                    if (*range == '-') { from = size - atoll(range + 1); if (from < 0) from = 0; }
                    else {
                        from = atoll(range);
                        const char *dash = strchr(range, '-');
                        if (dash && dash[1] >= '0' && dash[1] <= '9') to = atoll(dash + 1);
                    }
                    if (to >= size) to = size - 1;
                    partial = 1;
                }
                if (partial && from > to) {
                    send_status(c->fd, "416 Range Not Satisfiable");
                } else {
                    char head[512];
                    int hn = partial
                        ? snprintf(head, sizeof(head), "HTTP/1.1 206 Partial Content\r\nContent-Type: %s\r\nContent-Length: %lld\r\n"
                                   "Content-Range: bytes %lld-%lld/%lld\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n",
                                   content_type(path), to - from + 1, from, to, size)
                        : snprintf(head, sizeof(head), "HTTP/1.1 200 OK\r\nContent-Type: %s\r\nContent-Length: %lld\r\n"
                                   "Accept-Ranges: bytes\r\nConnection: close\r\n\r\n", content_type(path), size);
                    send_all(c->fd, head, (size_t)hn);
                    if (strcmp(method, "GET") == 0 && size > 0) {
                        char buf[65536];
                        long long left = to - from + 1;
                        fseek(f, (long)from, SEEK_SET);
                        while (left > 0) {
                            size_t r = fread(buf, 1, left < (long long)sizeof(buf) ? (size_t)left : sizeof(buf), f);
                            if (r == 0) break;
                            send_all(c->fd, buf, r);
                            left -= (long long)r;
                        }
                    }
                }
                fclose(f);
            }
        }
    }
    close(c->fd);
    free(c);
    return NULL;
}

static void *accept_loop(void *arg)
{
    Server *s = arg;
    while (s->running) {
        int fd = accept(s->fd, NULL, NULL);
        if (fd < 0) {
            if (!s->running) break;
            continue;
        }
        Client *c = malloc(sizeof(Client));
        c->server = s; c->fd = fd;
        pthread_t t;
        if (pthread_create(&t, NULL, serve_client, c) == 0) pthread_detach(t);
        else { close(fd); free(c); }
    }
    return NULL;
}

static void server_stop(Server *s)
{
    if (!s->running) return;
    s->running = 0;
    shutdown(s->fd, SHUT_RDWR);
    close(s->fd);
    pthread_join(s->thread, NULL);
    s->fd = -1;
}

JNIEXPORT jlong JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeCreateHttpServer(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    Server *s = calloc(1, sizeof(Server));
    s->fd = -1;
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeDisposeHttpServer(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env; (void)thiz;
    Server *s = (Server *)(intptr_t)h;
    if (!s) return;
    server_stop(s);
    free(s->base);
    free(s);
}

JNIEXPORT void JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeShutdown(JNIEnv *env, jobject thiz, jlong h)
{
    (void)env; (void)thiz;
    if (h) server_stop((Server *)(intptr_t)h);
}

/* Serves the folder basePath; returns the port, or -1 when the server cannot start. */
JNIEXPORT jint JNICALL Java_net_jalsavo_papyrus_errs_HttpServer_nativeStartup(JNIEnv *env, jobject thiz, jlong h, jstring basePath,
    jbyteArray resFolderKey)
{
    (void)thiz; (void)resFolderKey;
    Server *s = (Server *)(intptr_t)h;
    if (!s || !basePath) return -1;
    server_stop(s);
    const char *base = (*env)->GetStringUTFChars(env, basePath, NULL);
    free(s->base);
    s->base = strdup(base);
    (*env)->ReleaseStringUTFChars(env, basePath, base);

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    addr.sin_port = 0;
    socklen_t len = sizeof(addr);
    if (bind(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0 || listen(fd, 16) < 0 ||
        getsockname(fd, (struct sockaddr *)&addr, &len) < 0) {
        close(fd);
        return -1;
    }
    s->fd = fd;
    s->running = 1;
    if (pthread_create(&s->thread, NULL, accept_loop, s) != 0) {
        s->running = 0;
        close(fd);
        s->fd = -1;
        return -1;
    }
    return ntohs(addr.sin_port);
}

JNIEXPORT jbyteArray JNICALL Java_net_jalsavo_papyrus_errs_KeyGenerator_nativeGenerateKey(JNIEnv *env, jobject thiz, jstring identifier,
    jobjectArray keys, jobjectArray values)
{
    (void)env; (void)thiz; (void)identifier; (void)keys; (void)values;
    return NULL;
}
