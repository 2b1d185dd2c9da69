/*
 * Stand-in for the Cavendish UKL1 board and its USB driver library
 * (libJniL1), which cannot be had here. A plain model of the board
 * registers, only for the natives that the Java code calls: setters store,
 * getters read back, status is idle, one line on stdout per command.
 * Built by the Maven build into target/stubs/liblibJniL1.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define N(name) Java_cbsw_instrument_JniL1_##name
#define ARGS JNIEnv *env, jobject self
#define SAY(...) (printf("JniL1 stub: " __VA_ARGS__), printf("\n"), fflush(stdout))

/* scalar register: setX stores, getX reads back */
#define REG(T, X) static T r##X; \
  JNIEXPORT void JNICALL N(set##X)(ARGS, T x) { r##X = x; } \
  JNIEXPORT T JNICALL N(get##X)(ARGS) { return r##X; }
/* per module and channel flag */
#define CHAN(X) static jboolean c##X[4][12]; \
  JNIEXPORT void JNICALL N(set##X)(ARGS, jint m, jint c, jboolean x) { c##X[m][c] = x; } \
  JNIEXPORT jboolean JNICALL N(get##X)(ARGS, jint m, jint c) { return c##X[m][c]; }
/* address array (MAC: 6, IP: 4 entries) */
#define ADDR(X, n) static jint a##X[n]; \
  JNIEXPORT void JNICALL N(set##X)(ARGS, jintArray a) { (*env)->GetIntArrayRegion(env, a, 0, n, a##X); } \
  JNIEXPORT void JNICALL N(get##X)(ARGS, jintArray a) { (*env)->SetIntArrayRegion(env, a, 0, n, a##X); }
/* idle status and counters */
#define ZERO(T, X) JNIEXPORT T JNICALL N(X)(ARGS) { return 0; }
#define ZERO_CHAN(T, X) JNIEXPORT T JNICALL N(X)(ARGS, jint m, jint c) { return 0; }
/* true while the board is open */
#define OPEN(X) JNIEXPORT jboolean JNICALL N(X)(ARGS) { return boardOpen; }

static jboolean boardOpen;
static jint ttc[256];
static jint tfcShort, tfcLong;

REG(jint, IpProtocol) REG(jint, IpVersion) REG(jint, IpType) REG(jint, IpTos) REG(jint, IpTtl)
REG(jint, GbePort) REG(jint, MepEventCount) REG(jint, PartitionId) REG(jint, L1Id)
REG(jint, LatencyCompensation) REG(jint, MaximumFragmentSize) REG(jint, TruncationHwm)
REG(jint, PulserBurstCount) REG(jint, PulserBurstInterval) REG(jint, PulserBurstDelay)
REG(jint, PulserPulseCount) REG(jint, PulserPulseInterval)
REG(jboolean, MepFixedDestination) REG(jboolean, MepTfcControl) REG(jboolean, TfcDecoderEnable)
REG(jboolean, InvertedThrottleAPolarity) REG(jboolean, InvertedThrottleBPolarity)
REG(jboolean, ThrottleAEnable) REG(jboolean, ThrottleBEnable) REG(jboolean, GbePollEnable)
REG(jboolean, GbeFixedPort) REG(jboolean, AliceMode) REG(jboolean, PulserAutoBGo)
REG(jboolean, PulserExternalTriggerEnable) REG(jboolean, PulserExternalTriggerClocked)
REG(jboolean, Poison)

CHAN(ChannelInhibit) CHAN(ChannelAliceMode) CHAN(ChannelZS) CHAN(ChannelSuppressEmpty)
CHAN(EmulatorInhibit) CHAN(EmulatorAliceMode) CHAN(EmulatorGo)

ADDR(SourceMacAddress, 6) ADDR(DestinationMacAddress, 6)
ADDR(SourceIpAddress, 4) ADDR(DestinationIpAddress, 4)

ZERO(jint, getL0MuxOccupancy) ZERO(jint, getL0MuxTfcFifoOccupancy) ZERO(jint, getMepFifoOccupancy)
ZERO(jint, getTfcFifoOccupancy) ZERO(jint, getE100RxOutCount) ZERO(jint, getE100TxOutCount)
ZERO(jboolean, isThrottleAsserted)
ZERO(jint, receiveStatus) ZERO(jint, receiveConfiguration)
ZERO_CHAN(jint, getCosynchroCount) ZERO_CHAN(jint, getClockCorrectionCount)
ZERO_CHAN(jint, getZSFifoWriteAddress) ZERO_CHAN(jint, getRxLos)
ZERO_CHAN(jboolean, getGtInhibit) ZERO_CHAN(jboolean, getRxBufferHalfFull)
ZERO_CHAN(jboolean, getRxBufferOverflow)

OPEN(isReady) OPEN(isUpDCMLocked) OPEN(isDownDCMLocked) OPEN(isTtcReady) OPEN(isRxSignalDetect)

/* one board, serial 1 */
JNIEXPORT jint JNICALL N(enumerateUSB)(ARGS, jstring partition, jintArray serials) {
  jint one = 1;
  (*env)->SetIntArrayRegion(env, serials, 0, 1, &one);
  return 1;
}

JNIEXPORT jint JNICALL N(openUSB)(ARGS, jstring partition, jint serial) {
  SAY("open serial %d -> %s", serial, serial == 1 ? "ok" : "no board");
  if (serial != 1) return -1;
  boardOpen = JNI_TRUE;
  return 0;
}

JNIEXPORT jint JNICALL N(closeUSB)(ARGS) { SAY("close"); boardOpen = JNI_FALSE; return 0; }

/* keeps the registers, so a second open finds the L1 id of the first */
JNIEXPORT jint JNICALL N(init)(ARGS) { SAY("init"); return 0; }

JNIEXPORT jint JNICALL N(sendConfiguration)(ARGS) { SAY("send configuration"); return 0; }

JNIEXPORT jint JNICALL N(sendChannelConfiguration)(ARGS, jint m, jint c) {
  SAY("send configuration of module %d channel %d", m, c);
  return 0;
}

JNIEXPORT jint JNICALL N(readTTC)(ARGS, jint address) { return ttc[address & 0xff]; }

JNIEXPORT void JNICALL N(writeTTC)(ARGS, jint address, jint x) {
  SAY("TTCrx write %d = 0x%02x", address, x);
  ttc[address & 0xff] = x;
}

/* clears the TTCrx bunch (24, 25) and event (26 to 28) counters */
JNIEXPORT jint JNICALL N(reset)(ARGS) {
  SAY("reset");
  memset(&ttc[24], 0, 5 * sizeof(jint));
  return 0;
}

JNIEXPORT jint JNICALL N(l1Reset)(ARGS) { SAY("l1 reset"); return 0; }

/* counts burst count x pulse count events in TTCrx registers 26 (low) to 28 */
JNIEXPORT jint JNICALL N(triggerPulser)(ARGS) {
  jint events = ttc[28] << 16 | ttc[27] << 8 | ttc[26];
  events += rPulserBurstCount * rPulserPulseCount;
  ttc[26] = events & 0xff;
  ttc[27] = events >> 8 & 0xff;
  ttc[28] = events >> 16 & 0xff;
  SAY("pulse, event counter %d", events & 0xffffff);
  return 0;
}

JNIEXPORT void JNICALL N(issueTfcCommand)(ARGS, jint x, jboolean strobe) {
  SAY("TFC command 0x%x (%s)", x, strobe ? "long" : "short");
  if (strobe) tfcLong = x; else tfcShort = x;
}

JNIEXPORT jint JNICALL N(getTfcBShort)(ARGS) { return tfcShort; }

JNIEXPORT jint JNICALL N(getTfcBLong)(ARGS) { return tfcLong; }
