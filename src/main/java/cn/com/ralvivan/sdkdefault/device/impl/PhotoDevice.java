/*
 * Adds no members to SocketDevice; all behaviour is inherited from it.
 */
package cn.com.ralvivan.sdkdefault.device.impl;

public class PhotoDevice extends SocketDevice {

}
