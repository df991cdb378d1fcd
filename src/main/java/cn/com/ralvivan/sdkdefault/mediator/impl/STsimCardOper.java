/*
 * Contract for writing SIM card data and reading its ICCID into a buffer.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

public interface STsimCardOper {
    public boolean writeSimCard(String imsi, String smsNo);
    public int readSimICCID(byte[] iccId);
}
