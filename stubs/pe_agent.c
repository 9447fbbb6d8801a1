/*
 * Stand-in for libpe_agent, the native proxy agent. The real transport (pinned TLS, token,
 * congestion control) and the server that commands the phone are not rebuilt here: this one
 * opens a plain TCP connection to the configured "server" and reports its state.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static const char *volatile state = "stopped";
static char server[300];
static int sock = -1;

/* Dials server ("host:port" or "[v6addr]:port"); returns 0 once connected. */
static int dial(void) {
  char host[300];
  snprintf(host, sizeof host, "%s", server[0] == '[' ? server + 1 : server);
  char *colon = strrchr(host, ':');
  if (!colon) return -1;
  *colon = 0;
  char *close_bracket = strrchr(host, ']');
  if (close_bracket) *close_bracket = 0;
  struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *found;
  if (!*host || getaddrinfo(host, colon + 1, &hints, &found)) return -1;
  for (struct addrinfo *a = found; a && sock < 0; a = a->ai_next) {
    sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
    if (sock >= 0 && connect(sock, a->ai_addr, a->ai_addrlen)) {
      close(sock);
      sock = -1;
    }
  }
  freeaddrinfo(found);
  return sock < 0 ? -1 : 0;
}

static void hang_up(void) {
  if (sock >= 0) close(sock);
  sock = -1;
}

JNIEXPORT void JNICALL Java_ru_syrevio_NativeAgent_start(JNIEnv *env, jclass cls, jstring json) {
  const char *config = (*env)->GetStringUTFChars(env, json, NULL);
  const char *value = strstr(config, "\"server\":\"");
  server[0] = 0;
  if (value) sscanf(value + 10, "%299[^\"]", server);
  (*env)->ReleaseStringUTFChars(env, json, config);
  state = "starting";
  hang_up();
  if (dial() == 0) {
    state = "connected";
    return;
  }
  state = "stopped";
  char message[340];
  snprintf(message, sizeof message, "cannot connect to %s", server);
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT void JNICALL Java_ru_syrevio_NativeAgent_networkChanged(JNIEnv *env, jclass cls) {
  state = "reconnecting";
  hang_up();
  if (dial() == 0) state = "connected";
}

JNIEXPORT void JNICALL Java_ru_syrevio_NativeAgent_stop(JNIEnv *env, jclass cls) {
  hang_up();
  state = "stopped";
}

JNIEXPORT jstring JNICALL Java_ru_syrevio_NativeAgent_statusJson(JNIEnv *env, jclass cls) {
  char json[40];
  snprintf(json, sizeof json, "{\"state\":\"%s\"}", state);
  return (*env)->NewStringUTF(env, json);
}
