/*
 * Declares the native entry points of a USB device library loaded when the class is initialised.
 * GPIOControl calls openCBUSB, closeChimaera, getStatus, requestPIOWrite and requestClockBurst,
 * and treats 0 from openCBUSB as success.
 */
package cbsw.instrument;

public class JCBUSBXpress
	{
	static
		{
		// The JVM maps the name to a platform file; if none is found, class initialisation fails
		// with UnsatisfiedLinkError.
		System.loadLibrary("libJCbUsbXp");
		}
	
	public native int openCBUSB(int nDeviceIndex);
	public native int closeCBUSB();
	public native int openChimaera(int nDeviceIndex);
	public native int closeChimaera();
	/**
	 * Fills the caller's arrays; GPIOControl passes lengths 3, 2, 4, 2 and 2.
	 */
	public native int getStatus(
			byte [] dioIn,
			short []adc,
			short [] parityErrors,
			int [] counters,
			byte [] rxFlags);
	public native int getBufferCount();	
	public native int setReadStartAddress(int address);
	public native int readPacket(int [] packets);
	public native int requestPackets(byte numberOfPackets);
	public native int requestPIOWrite(byte dioOutbits0_005_Set1,
			byte dioOutbits0_809_Set1,
			byte dioOutbits1_013_Set1);
	public native int requestClockBurst(int n,int lowTime);
	public native int requestConfiguration(byte inp_rx_AB,
			byte inp_rx_CD,														   
			byte not_DCBus,
			byte not_DCSpare);
	public native int reset();
	}
