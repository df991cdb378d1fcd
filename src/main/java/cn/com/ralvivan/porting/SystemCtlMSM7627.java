/*
 * Implements ISystemControl by posting shell commands through CommunicateShell that echo 1 or 0
 * into sysfs attributes: meterPoweron and meterPoweroff write xt_out_5v_en, and Equidepaon and
 * Equidepaoff write xt_gpio_cpu2. Each call posts one command and keeps no state.
 */
package cn.com.ralvivan.porting;

public class SystemCtlMSM7627 implements ISystemControl {
	private final String TAG = "SYSCTL_7627";

	@Override
	public void meterPoweron() {
		String command = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		CommunicateShell.postShellComm(command);
	}

	@Override
	public void meterPoweroff() {
		String command = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		CommunicateShell.postShellComm(command);
	}

	@Override
	public void Equidepaon() {
		String command = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		CommunicateShell.postShellComm(command);
	}

	@Override
	public void Equidepaoff() {
		String command = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		CommunicateShell.postShellComm(command);
	}
}
