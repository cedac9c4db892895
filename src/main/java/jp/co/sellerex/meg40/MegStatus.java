/*
 * Holds the device status decoded from SD packets: three flags and two numbers. Getters are public
 * while setters are package-private, so only code in this package writes it. MessageHandlerTest
 * shows bits 0x01, 0x20 and 0x80 setting the three flags.
 */
package jp.co.sellerex.meg40;

public class MegStatus {
	private boolean lcdStatus;
	private boolean lrMode;
	private boolean voltageStatus;
	private int autoSleepValue;
	private int brightnessValue;

	public boolean getLCDStatus() {
		return lcdStatus;
	}

	void setLCDStatus(boolean lcdStatus) {
		this.lcdStatus = lcdStatus;
	}

	public boolean getLRmode() {
		return lrMode;
	}

	void setLRmode(boolean lrMode) {
		this.lrMode = lrMode;
	}

	public boolean getVoltageStatus() {
		return voltageStatus;
	}

	void setVoltageStatus(boolean voltageStatus) {
		this.voltageStatus = voltageStatus;
	}

	public int getAutoSleepValue() {
		return autoSleepValue;
	}

	void setAutoSleepValue(int autoSleepValue) {
		this.autoSleepValue = autoSleepValue;
	}

	public int getBrightnessValue() {
		return brightnessValue;
	}

	void setBrightnessValue(int brightnessValue) {
		this.brightnessValue = brightnessValue;
	}
}
