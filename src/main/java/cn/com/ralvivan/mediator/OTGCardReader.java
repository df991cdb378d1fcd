/*
 * Final class that implements IOTGCardReader by delegating to an instance of a class loaded
 * through SdkLoader. That instance is constructed reflectively with the given Handler and Context.
 * Every interface method forwards to it, and the server address and port setters also feed a
 * private SdkUpdateLauncher, which receives the context at construction. registerOTGCard is the
 * only synchronized method. Construction errors are only printed, so impl must have been built
 * before anything else is used.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public final class OTGCardReader implements IOTGCardReader {

	private IOTGCardReader impl;
	private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OTGCardReader(Handler handler, Context mContext) {
		// The implementation is loaded from the updatable SDK
		Class cls = SdkLoader.getInstance().loadClassOf(mContext, IOTGCardReader.class);
		try {
			// Needs a public (Handler, Context) constructor on the loaded class. On any caught
			// exception impl stays null.
			impl = (IOTGCardReader)cls.getConstructor(Handler.class,Context.class).newInstance(handler,mContext);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		sdkLauncher.setContext(mContext);
	}
	
	/**
	 * Static nested enum of three read states, reachable as OTGCardReader.READER_STATUS.
	 */
	public static enum READER_STATUS{
		READ_START,
		READ_SUCCESS,
		READ_FAILED
	};
	/**
	 * 注册OTG USB设备
	 * */
	@Override
	public synchronized boolean registerOTGCard() {
		// Synchronized on this proxy, so concurrent registrations through one instance run one at
		// a time. The other forwarded calls take no lock.
		return impl.registerOTGCard();
	}
	
	@Override
	public void readCard() {
		impl.readCard();
	}

	@Override
	public String getApplicationPath() {
		return impl.getApplicationPath();
	}

	@Override
	public String getCardInfo() {

		return impl.getCardInfo();
	}

	@Override
	public int getServerPort() {
		return impl.getServerPort();
	}

	@Override
	public void setServerPort(int serverPort) {
		impl.setServerPort(serverPort);
		// Keeps the launcher's port equal to the one given to impl.
		sdkLauncher.setServerPort(serverPort);
	}

	@Override
	public String getServerAddress() {
		return impl.getServerAddress();
	}

	@Override
	public void setServerAddress(String serverAddress) {
		impl.setServerAddress(serverAddress);
		sdkLauncher.setServerAddress(serverAddress);
	}

	@Override
	public String readCard_Sync() {
		// Blocking variant of readCard that returns impl's result string.
		return impl.readCard_Sync();
	}

	@Override
	public void setKey(String strkey) {
		impl.setKey(strkey);
	}
	@Override
	public int readSimICCID(byte[] iccid) {
		return impl.readSimICCID(iccid);
	}

	@Override
	public boolean writeSimCard(String imsi, String smsNo) {
		return impl.writeSimCard(imsi, smsNo);
	}

	@Override
	public String TransmitCard(String sAPDU) {
		return impl.TransmitCard(sAPDU);
	}

	@Override
	public boolean SimInit() {
		return impl.SimInit();
	}

	@Override
	public String getSerialNumber() {
		return impl.getSerialNumber();
	}
	@Override
	public void OnDestroy() {
		impl.OnDestroy();
	}
}
