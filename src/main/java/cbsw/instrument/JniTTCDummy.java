/*
 * Every method ignores its arguments and returns zero while holding no state, so calls may come in
 * any order, any number of times, with any values.
 */
package cbsw.instrument;

/**
 * Dummy (no-op) version of JniTTC.
 * All methods return 0 without doing anything.
 */
public class JniTTCDummy {
    
    /**
     * Accepts any configDir, including null, and returns 0 without touching the file system.
     */
    public int init(String configDir) {
        return 0;
    }
    
    public int sendA() {
        return 0;
    }
    
    public int setTriggerSource(int src) {
        return 0;
    }
    
    public int sendBShort(int subaddr) {
        return 0;
    }
    
    public int sendBLong(int subaddr, int data1, int data2, int data3) {
        return 0;
    }
    
    /**
     * Both CSR getters return a short zero, so callers reading status bits see every bit clear.
     */
    public short getCSR1() {
        return 0;
    }
    
    public short getCSR2() {
        return 0;
    }
    
    public int setRandomRate(int rate) {
        return 0;
    }
    
    public int setBGoMode(int fifo, int mode, int command, int data1, int data2) {
        return 0;
    }
    
    /**
     * Never reads or writes csr, so a null array or one of any length returns 0 without an
     * exception.
     */
    public int getBGoCSRs(int fifo, short[] csr) {
        return 0;
    }
    
    public int setOrbit(int src) {
        return 0;
    }
    
    public int setInhibitDelay(int fifo, int delay) {
        return 0;
    }
    
    public int setInhibitDuration(int fifo, int duration) {
        return 0;
    }
    
    public int bGo(int fifo) {
        return 0;
    }
    
    public int bGoFifoReset(int fifo) {
        return 0;
    }
    
    public int queueBShort(int fifo, int subaddr) {
        return 0;
    }
    
    public int queueBLong(int fifo, int subaddr, int data1, int data2, int data3) {
        return 0;
    }
    
    public int reset() {
        return 0;
    }
    
    public int setRetransmitBGoFifo() {
        return 0;
    }
}
