/*
 * Implements INFCardReader as a proxy over an instance of a class supplied by SdkLoader, built
 * reflectively with a (Handler, Context) constructor. Almost every call forwards to that instance.
 * Server address and port setters also update a private SdkUpdateLauncher. isNFC is the exception:
 * it calls the loaded class's isNFC by name through reflection, and if that is not possible it
 * decides locally from the intent's action. A working impl from the constructor is assumed by
 * every other method.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NFCardReader implements INFCardReader {

	private INFCardReader impl;
	private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public NFCardReader(Handler uiHandler, Context mContext) {
		// The implementation is loaded from the updatable SDK
		Class cls = SdkLoader.getInstance().loadClassOf(mContext, INFCardReader.class);
		try {
			// Exceptions from reflection are printed and swallowed, leaving impl unset.
			impl = (INFCardReader)cls.getConstructor(Handler.class,Context.class).newInstance(uiHandler,mContext);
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
	public boolean EnableSystemNFCMessage() {
		return impl.EnableSystemNFCMessage();
	}

	@Override
	public void DisableSystemNFCMessage() {
		impl.DisableSystemNFCMessage();
	}

	@Override
	public void readCardWithIntent(Intent intent) {
		// The intent is handed to impl as is. Any result comes back through the Handler given at
		// construction, or through getCardInfo.
		impl.readCardWithIntent(intent);
	}

	@Override
	public String getApplicationPath() {
		return impl.getApplicationPath();
	}

	@Override
	public void setServerAddress(String serverAddress) {
		impl.setServerAddress(serverAddress);
		// The address is mirrored into the launcher. Reads go only to impl.
		sdkLauncher.setServerAddress(serverAddress);
	}

	@Override
	public void setServerPort(int serverPort) {
		impl.setServerPort(serverPort);
		sdkLauncher.setServerPort(serverPort);
	}

	@Override
	public int getServerPort() {
		return impl.getServerPort();
	}

	@Override
	public String getServerAddress() {
		return impl.getServerAddress();
	}

	/**
	 * Prefers the loaded class's own isNFC and uses the local action match only when the class or
	 * impl is null, or when one of the caught reflection exceptions occurs.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean isNFC(Intent intent) {
		
		// This lookup passes no context. A null class or impl goes straight to the action check.
		Class cls = SdkLoader.getInstance().loadClassOf(null, INFCardReader.class);
		if(null!=cls && null!=impl)
		{
			try {
				// impl, an instance of the loaded class, is the invoke receiver.
				Method m = cls.getMethod("isNFC", Intent.class);
				// The Boolean from the reflected call is returned directly, so the fallback below
				// is skipped whenever this succeeds.
				Boolean object = (Boolean) m.invoke(impl, intent);
				return object;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			
		}
		// Fall back to checking the intent action
		String action = intent.getAction();	
		// For example, an intent whose action is ACTION_TECH_DISCOVERED gives true. Any other
		// action gives false, including a null action, because equals is called on the constants.
		return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)||NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)||NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);	
	}

	/**
	 * Three read states, declared in the order start, success, failed.
	 */
	public enum READER_STATUS
	{
		READ_START,
		READ_SUCCESS,
		READ_FAILED,
	}

	@Override
	public String getCardInfo() {
		return impl.getCardInfo();
	}

	@Override
	public String readCardWithIntent_Sync(Intent intent) {
		// Synchronous counterpart of readCardWithIntent that returns impl's string directly.
		return impl.readCardWithIntent_Sync(intent);
	}

	@Override
	public void setKey(String strkey) {
		impl.setKey(strkey);
	}
	@Override
	public void OnDestroy() {
		impl.OnDestroy();
	}
}
