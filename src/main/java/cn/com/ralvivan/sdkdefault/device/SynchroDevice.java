/*
 * Declares write, which NFCCard implements by sending bytes and returning the tag's response.
 */
package cn.com.ralvivan.sdkdefault.device;

public interface SynchroDevice {
	
	public byte[] write(byte[] data);

}
