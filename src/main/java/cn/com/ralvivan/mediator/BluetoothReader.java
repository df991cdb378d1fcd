/*
 * Implements IBluetoothReader as a thin proxy: the constructor asks SdkLoader for a class
 * implementing the interface and builds it reflectively, and every other method forwards to that
 * instance. The setters for server address and port also copy their values into a private
 * SdkUpdateLauncher, which gets the context at construction. Reflection errors are only printed,
 * so a usable impl must come out of the constructor before any other method is called.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public class BluetoothReader implements IBluetoothReader{


	private IBluetoothReader impl;
	private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public BluetoothReader(Handler uiHandler, Context mContext) {
		// The implementation is loaded from the updatable SDK
		Class cls = SdkLoader.getInstance().loadClassOf(mContext, IBluetoothReader.class);
		try {
			// The loaded class needs a public constructor taking exactly (Handler, Context). An
			// exception thrown inside that constructor arrives here wrapped as
			// InvocationTargetException.
			impl = (IBluetoothReader)cls.getConstructor(Handler.class,Context.class).newInstance(uiHandler,mContext);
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
		// This runs after the try whether or not impl was built, so the launcher always has the
		// context.
		sdkLauncher.setContext(mContext);
	}

	
	@Override
	public boolean registerBlueCard(String address) {
		return impl.registerBlueCard(address);
	}

	@Override
	public void readCard() {
		impl.readCard();
	}
	@Override
	public String readCard_Sync() {
		return impl.readCard_Sync();
	}
	@Override
	public String getCardInfo() {
		return impl.getCardInfo();
	}
	@Override
	public boolean unRegisterBlueCard() {
		return impl.unRegisterBlueCard();
	}
	@Override
	public String getApplicationPath() {
		return impl.getApplicationPath();
	}
	
	@Override
	public int getServerPort() {
		return impl.getServerPort();
	}
	@Override
	public void setServerPort(int serverPort) {
		// The port goes to both impl and the launcher so that they stay in step. getServerPort
		// reads only impl.
		impl.setServerPort(serverPort);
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
	public boolean isConnected() {
		return impl.isConnected();
	}

	@Override
	public void setKey(String strkey) {
		impl.setKey(strkey);
	}

	@Override
	public int readSimICCID(byte[] iccid) {
		// The caller's array is passed through as is, and the int result comes straight from impl.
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
