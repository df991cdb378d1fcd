package cn.com.ralvivan.sdkdefault.helper;

import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;

/**
 * Logs what ends a device thread instead of letting it take the process down.
 */
public class ErrHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e("SENTER.DEVICE_LOG", thread.getName() + " ended: " + ex);
	}
}
