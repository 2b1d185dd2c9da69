/*
 * Declares the Java side of a JNI binding in which every method is native, backed by a library
 * that the static initializer loads once when the class is initialized. The class has no Java
 * fields, so any state kept between calls can only live in the native code, and a caller works
 * through an instance of this class. The members cover opening and closing a USB link,
 * whole-configuration send and receive, TTC register access, one setter or getter per setting,
 * per-channel accessors indexed by module and channel, and status and counter queries. Each int
 * result comes back from native code unchanged and is not interpreted on the Java side.
 */
package cbsw.instrument;

/**
 * The native methods are instance methods, so each JNI function receives this object as its first
 * argument. Their C symbol names are derived from the package, class and method names, so renaming
 * or moving this class breaks linking unless the native library changes with it.
 */
public class JniL1 {

    static {
        // System.loadLibrary maps the name through System.mapLibraryName before searching
        // java.library.path, so the file name it looks for depends on the platform. If the library
        // is not found, an UnsatisfiedLinkError propagates from class initialization, and any
        // later use of the class fails with NoClassDefFoundError.
        System.loadLibrary("libJniL1");
    }

    // enumerate the USB devices
    public native int enumerateUSB(String partition, int[]deviceNames);

    // open the USB connection to the device
    public native int openUSB(String partition, int serial);

    // close the USB connection to the device
    public native int closeUSB();

    // initialize
    public native int init();

    // update status
    public native int receiveStatus();

    // update configuration
    public native int receiveConfiguration();

    // transmit configuration
    public native int sendConfiguration();

    // transmit configuration of one channel
    public native int sendChannelConfiguration(int module, int channel);

    // TTC register access
    public native int readTTC(int address);

    /**
     * Takes the same address argument as readTTC but returns nothing, so the Java side gets no
     * status back from the write, and any check of the register's value needs a separate readTTC
     * call.
     */
    public native void writeTTC(int address, int x);

    // software reset
    public native int reset();

    // soft trigger 
    public native int triggerPulser();

    // layer 1 reset
    public native int l1Reset();

    /**
     * The int array is passed to native code as a reference, so that code works on the caller's
     * own elements. No length is checked in Java, so the caller must supply an array of the size
     * the native side expects.
     */
    public native void setSourceMacAddress(int[] m6);

    public native void setDestinationMacAddress(int[] m6);

    public native void setSourceIpAddress(int[] ip);

    public native void setDestinationIpAddress(int[] ip);

    /**
     * Integer settings accept any int value; no range check happens in Java, so a value outside
     * the valid range reaches the native code unchanged.
     */
    public native void setIpProtocol(int x);

    public native void setIpVersion(int x);

    public native void setIpType(int x);

    public native void setIpTos(int x);

    public native void setIpTtl(int x);

    /**
     * The address getters return void and take an array, so the only way a result can reach the
     * caller is by being written into that array. The caller therefore allocates it before the
     * call.
     */
    public native void getSourceMacAddress(int[] m6);

    public native void getDestinationMacAddress(int[] m6);

    public native void getSourceIpAddress(int[] ip);

    public native void getDestinationIpAddress(int[] ip);

    /**
     * Scalar getters hand back their value as the return value, unlike the array-based address
     * getters above.
     */
    public native int getIpProtocol();

    public native int getIpVersion();

    public native int getIpType();

    public native int getIpTos();

    public native int getIpTtl();

    /**
     * Each flag is set with its own call, and there is no batching in Java, so every setting
     * crosses the JNI boundary separately.
     */
    public native void setMepFixedDestination(boolean x);

    public native void setMepTfcControl(boolean x);

    public native void setTfcDecoderEnable(boolean x);

    public native void setInvertedThrottleAPolarity(boolean x);

    public native void setInvertedThrottleBPolarity(boolean x);

    public native void setThrottleAEnable(boolean x);

    public native void setThrottleBEnable(boolean x);

    public native void setGbePollEnable(boolean x);

    public native void setGbeFixedPort(boolean x);

    public native void setGbePort(int x);

    public native void setMepEventCount(int x);

    public native void setPartitionId(int x);

    public native void setL1Id(int x);

    public native void setLatencyCompensation(int x);

    public native void setIngressInhibit(int x);

    public native void setMaximumFragmentSize(int x);

    public native void setTruncationHwm(int x);

    public native void setAliceMode(boolean x);

    public native void setPulserBurstCount(int x);

    public native void setPulserBurstInterval(int x);

    public native void setPulserBurstDelay(int x);

    public native void setPulserPulseCount(int x);

    public native void setPulserPulseInterval(int x);

    /**
     * Boolean setters and the matching getters further down share the same name stems.
     */
    public native void setPulserGo(boolean x);

    public native void setPulserBGo(boolean x);

    public native void setPulserBMode(int mode);

    public native void setPulserAutoBGo(boolean x);

    public native void setPulserTrigger(boolean x);

    public native void setPulserExternalTriggerEnable(boolean x);

    public native void setPulserExternalTriggerClocked(boolean x);

    public native void setPoison(boolean x);

    // transmit TFC command
    public native void issueTfcCommand(int x, boolean strobe);

    // set TTC interface data
    public native void setTtcData(int x);

    // get TTC interface data
    public native int getTtcData();

    /**
     * Per-channel accessors address a channel by the pair (module, channel), which is passed
     * through unchecked. The same indexing applies to every method below that takes these two
     * arguments.
     */
    public native void setChannelInhibit(int module, int channel, boolean x);

    public native void setChannelAliceMode(int module, int channel, boolean x);

    public native void setChannelZS(int module, int channel, boolean x);

    public native void setChannelSuppressEmpty(int module, int channel, boolean x);

    public native void setEmulatorInhibit(int module, int channel, boolean x);

    public native void setEmulatorAliceMode(int module, int channel, boolean x);

    public native void setEmulatorGo(int module, int channel, boolean x);

    public native void setMaskMode(int module, int channel, boolean x);

    /**
     * The getters here mirror the per-channel setters above, name for name and with the same
     * module and channel indexing.
     */
    public native boolean getChannelInhibit(int module, int channel);

    public native boolean getChannelAliceMode(int module, int channel);

    public native boolean getChannelSuppressEmpty(int module, int channel);

    public native boolean getChannelZS(int module, int channel);

    public native boolean getEmulatorInhibit(int module, int channel);

    public native boolean getEmulatorAliceMode(int module, int channel);

    public native boolean getEmulatorGo(int module, int channel);

    public native boolean getMaskMode(int module, int channel);

    /**
     * From here on, the per-channel values have no matching setters, so Java code can only read
     * them.
     */
    public native int getZSA(int module, int channel);

    public native int getZSB(int module, int channel);

    public native int getRxLos(int module, int channel);

    public native boolean getRxBufferHalfFull(int module, int channel);

    public native boolean getRxBufferOverflow(int module, int channel);

    public native boolean getGtInhibit(int module, int channel);

    public native boolean getCosynchroError(int module, int channel);

    public native boolean getIngressBufferReady(int module, int channel);

    public native boolean getIngressBufferFull(int module, int channel);

    public native int getParityErrorCount(int module, int channel);

    public native int getIngressCount(int module, int channel);

    public native int getCosynchroCount(int module, int channel);

    public native int getClockCorrectionCount(int module, int channel);

    public native int getBufferErrorCount(int module, int channel);

    public native int getZSCount(int module, int channel);

    public native int getZSFifoReadAddress(int module, int channel);

    public native int getZSFifoWriteAddress(int module, int channel);

    public native int getL0TimeOfArrival(int module, int channel);

    public native int getTfcTimeOfArrival(int module, int channel);

    /**
     * These device-level getters take no module or channel and pair with the setters of the same
     * stem declared earlier.
     */
    public native boolean getPulserExternalTriggerEnable();

    public native boolean getPulserExternalTriggerClocked();

    public native boolean getAliceMode();

    public native boolean getPoison();

    public native boolean getInvertedThrottleAPolarity();

    public native boolean getInvertedThrottleBPolarity();

    public native boolean getThrottleAEnable();

    public native boolean getThrottleBEnable();

    public native boolean getMepFixedDestination();

    public native boolean getMepTfcControl();

    public native boolean getTfcDecoderEnable();

    public native boolean getGbePollEnable();

    public native boolean getGbeFixedPort();

    public native int getGbePort();

    public native boolean getPulserGo();

    public native boolean getPulserBGo();

    public native boolean getPulserAutoBGo();

    public native boolean getPulserTrigger();

    public native int getPulserBMode();

    public native int getMaximumFragmentSize();

    public native int getMepEventCount();

    public native int getPartitionId();

    public native int getLatencyCompensation();

    public native int getL1Id();

    public native int getIngressInhibit();

    public native int getTruncationHwm();

    public native int getPulserPulseCount();

    public native int getPulserPulseInterval();

    public native int getPulserBurstCount();

    public native int getPulserBurstInterval();

    public native int getPulserBurstDelay();

    // status
    public native boolean isReset();

    /**
     * Status queries take no arguments, unlike the per-channel status getters above. They return
     * booleans for flags and ints for addresses, occupancies and counts.
     */
    public native boolean isReady();

    public native boolean isUpDCMLocked();

    public native boolean isDownDCMLocked();

    public native boolean isDCMsLocked();

    public native boolean isTfcFifoReady();

    public native boolean isTfcFifoFull();

    public native boolean isRxSignalDetect();

    public native int getL0MuxWriteAddress();

    public native int getL0MuxReadAddress();

    public native int getL0MuxTfcFifoWriteAddress();

    public native int getL0MuxTfcFifoReadAddress();

    public native int getL0MuxOccupancy();

    public native int getL0MuxTfcFifoOccupancy();

    public native boolean isTfcFifoDataRequestAsserted();

    public native boolean isTtcReady();

    public native boolean isSpi3TxBusy();

    public native boolean isMepFifoFull();

    public native boolean isThrottleAsserted();

    public native boolean isTfcL0ResetAsserted();

    public native boolean isTfcL1ResetAsserted();

    public native int getTfcBShort();

    public native int getTpa();

    public native boolean isFragmentReady();

    public native boolean isMepReady();

    public native boolean isFragmentRequestAsserted();

    public native boolean isEventQValidAsserted();

    public native boolean isEthernetQValidAsserted();

    public native boolean isTfcSequenceErrorAsserted();

    public native int getTfcBLong();

    public native int getMepFifoOccupancy();

    public native int getTfcFifoOccupancy();

    public native int getTfcFifoInCount();

    public native int getTfcFifoOutCount();

    /**
     * Counters are returned as Java int, which is signed 32-bit, so any value of 2^31 or more that
     * the native side hands back appears negative in Java.
     */
    public native int getE100RxInCount();

    public native int getE100RxOutCount();

    public native int getE100TxInCount();

    public native int getE100TxOutCount();

}
