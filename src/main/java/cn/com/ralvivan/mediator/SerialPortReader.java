/*
 * Implements ISerialPortReader by forwarding each call to an instance of a class obtained from
 * SdkLoader and constructed reflectively with a Handler and Context. A private SdkUpdateLauncher
 * only receives the context. Reflection failures are printed, so impl must exist before Open,
 * Close or the SIM calls are used.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public class SerialPortReader implements ISerialPortReader {

	private ISerialPortReader impl;
	private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public SerialPortReader(Handler uiHandler, Context mContext) {
		// The implementation is loaded from the updatable SDK
		Class cls = SdkLoader.getInstance().loadClassOf(mContext, ISerialPortReader.class);
		try {
			// The loaded class must expose a public (Handler, Context) constructor.
			impl = (ISerialPortReader)cls.getConstructor(Handler.class,Context.class).newInstance(uiHandler,mContext);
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

	@Override
	public boolean Open(String device) {
		// Logs with an empty tag before the device string is passed unchanged to impl.
		Log.d("", "imp OpenPort");
		return impl.Open(device);
	}
	@Override
	public void Close() {
		impl.Close();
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
	public void OnDestroy() {
		// Forwards teardown to impl. The launcher is not touched here.
		impl.OnDestroy();
	}

}
