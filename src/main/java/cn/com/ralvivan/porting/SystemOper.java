/*
 * Lazily creates one shared SystemOper whose constructor stores a SystemCtlMSM7627 in a static
 * ISystemControl field. The meter and Equidepa calls forward to that control and do nothing if it
 * is null. ethoUp and delEth0Gateway post busybox ifconfig and route commands directly.
 */
package cn.com.ralvivan.porting;

public class SystemOper {
	private static SystemOper mSysOper = null;
	private static ISystemControl mSysCtl = null;

	/**
	 * Reads ro.product.name through SystemPropOper before installing the control, so the first
	 * getInstance call also runs a getprop shell command.
	 */
	private SystemOper() {
		if (mSysCtl == null) {
			SystemPropOper.getValueFromSysProp("ro.product.name");
			mSysCtl = new SystemCtlMSM7627();
		}
	}

	public static SystemOper getInstance() {
		if (mSysOper == null) {
			mSysOper = new SystemOper();
		}
		return mSysOper;
	}

	public void ethoUp() {
		String command = "busybox ifconfig eth0 up";
		CommunicateShell.postShellComm(command);
	}

	public void delEth0Gateway() {
		String command = "busybox route del default eth0";
		CommunicateShell.postShellComm(command);
	}

	public void meterPoweron() {
		if (mSysCtl != null) {
			mSysCtl.meterPoweron();
		}
	}

	public void meterPoweroff() {
		if (mSysCtl != null) {
			mSysCtl.meterPoweroff();
		}

	}

	public void Equidepaon() {
		if (mSysCtl != null) {
			mSysCtl.Equidepaon();
		}
	}

	public void Equidepaoff() {
		if (mSysCtl != null) {
			mSysCtl.Equidepaoff();
		}
	}
}
