/*
 * Declares four switch operations that SystemCtlMSM7627 implements by writing sysfs values.
 */
package cn.com.ralvivan.porting;

public interface ISystemControl {
	void meterPoweron();

	void meterPoweroff();

	void Equidepaon();

	void Equidepaoff();
}
