/*
 * Mutable holder pairing a fixed 256-byte buffer with a separate length count.
 */
package android_serialport_api;

public class SerialResult{
	
	public byte buffer[] = new byte[256];	
	public int length;
}
