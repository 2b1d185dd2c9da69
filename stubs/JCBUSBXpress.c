/*
 * Stand-in for the Chimaera USB board and its CBUSBXpress driver library
 * (libJCbUsbXp), which cannot be had here. A plain model of the board, only
 * for the natives that ChimaeraControl calls: one device (index 0), PIO
 * outputs wired to the inputs, and a data buffer read from the file named
 * by the environment variable CBUSB_STUB_DATA (little-endian 32-bit words).
 * One line on stdout per command.
 * Built by the Maven build into target/stubs/liblibJCbUsbXp.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define N(name) Java_cbsw_instrument_JCBUSBXpress_##name
#define ARGS JNIEnv *env, jobject self
#define SAY(...) (printf("JCBUSBXpress stub: " __VA_ARGS__), printf("\n"), fflush(stdout))

static jbyte outputs[3];
static jbyte config[4];
static jint *words;
static jint wordCount, readPosition;

static void loadBuffer(void) {
  const char *name = getenv("CBUSB_STUB_DATA");
  FILE *f = name ? fopen(name, "rb") : NULL;
  unsigned char b[4];
  free(words);
  words = NULL;
  wordCount = readPosition = 0;
  if (!f) return;
  while (fread(b, 1, 4, f) == 4) {
    words = realloc(words, (wordCount + 1) * sizeof(jint));
    words[wordCount++] = (jint)((unsigned)b[0] | (unsigned)b[1] << 8 | (unsigned)b[2] << 16 | (unsigned)b[3] << 24);
  }
  fclose(f);
}

JNIEXPORT jint JNICALL N(openChimaera)(ARGS, jint index) {
  SAY("open device %d -> %s", index, index == 0 ? "ok" : "no device");
  if (index != 0) return -1;
  loadBuffer();
  return 0;
}

JNIEXPORT jint JNICALL N(closeChimaera)(ARGS) { SAY("close"); return 0; }

JNIEXPORT jint JNICALL N(requestPIOWrite)(ARGS, jbyte o0, jbyte o1, jbyte o2) {
  SAY("PIO write %02x %02x %02x", o0 & 0xff, o1 & 0xff, o2 & 0xff);
  outputs[0] = o0; outputs[1] = o1; outputs[2] = o2;
  return 0;
}

JNIEXPORT jint JNICALL N(requestConfiguration)(ARGS, jbyte ab, jbyte cd, jbyte dcBus, jbyte dcSpare) {
  SAY("configuration %02x %02x %02x %02x", ab & 0xff, cd & 0xff, dcBus & 0xff, dcSpare & 0xff);
  config[0] = ab; config[1] = cd; config[2] = dcBus; config[3] = dcSpare;
  return 0;
}

JNIEXPORT jint JNICALL N(reset)(ARGS) {
  int i;
  SAY("reset");
  for (i = 0; i < 3; i++) outputs[i] = 0;
  for (i = 0; i < 4; i++) config[i] = 0;
  return 0;
}

/* inputs read back the outputs; Rx inhibited flags are the low four bits of inp_rx_AB */
JNIEXPORT jint JNICALL N(getStatus)(ARGS, jbyteArray dioIn, jshortArray adc, jshortArray parityErrors,
                                    jintArray counters, jbyteArray rxFlags) {
  jshort zeros[4] = {0};
  jint count[2] = {wordCount, 0};
  jbyte flags[2] = {0, (jbyte)(config[0] & 0x0f)};
  (*env)->SetByteArrayRegion(env, dioIn, 0, 3, outputs);
  (*env)->SetShortArrayRegion(env, adc, 0, 2, zeros);
  (*env)->SetShortArrayRegion(env, parityErrors, 0, 4, zeros);
  (*env)->SetIntArrayRegion(env, counters, 0, 2, count);
  (*env)->SetByteArrayRegion(env, rxFlags, 0, 2, flags);
  return 0;
}

JNIEXPORT jint JNICALL N(getBufferCount)(ARGS) { return wordCount; }

JNIEXPORT jint JNICALL N(setReadStartAddress)(ARGS, jint address) { readPosition = address; return 0; }

/* the next 16 words of the buffer, 0 past its end */
JNIEXPORT jint JNICALL N(readPacket)(ARGS, jintArray packet) {
  jint p[16];
  int i;
  for (i = 0; i < 16; i++, readPosition++)
    p[i] = readPosition >= 0 && readPosition < wordCount ? words[readPosition] : 0;
  (*env)->SetIntArrayRegion(env, packet, 0, 16, p);
  return 0;
}
