/*
 * Holds shared constants: broadcast action strings, one-byte command codes for device requests,
 * and integer codes for outlet modes and status. Interface fields are implicitly public, static
 * and final, so the explicit modifiers change nothing.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceProvider;

public interface PTDevicesConstants {


	// SERVICE ACTION BROADCAST KEY
	static final String ACTIONS_SEND = "SendCommand";
	/**
	 * Intent actions are matched by exact text, so the spaces in these values are part of the key.
	 */
	public static final String ACTIONS_UPDATED = "data updated";

	static final String ACTIONS_REFRESH = "refresh device status";

	// ************* Device Command *******************

	static final byte GET_REMOTE_POWER = 0x02;
	/**
	 * Paired GET and SET codes sit next to each other, but which one is lower varies:
	 * SET_PIN_ENABLE is 0x0E while GET_PIN_ENABLE is 0x0F.
	 */
	static final byte SET_REMOTE_POWER = 0x01;

	static final byte GET_REMOTE_TIMER = 4;
	static final byte SET_REMOTE_TIMER = 3;
	static final byte RESET_REMOTE_TIMER = 5;

	static final byte GET_REMOTE_RTC = 10;
	static final byte SET_REMOTE_RTC = 9;

	static final byte REPORT_MASTER_LOW_BAT = 0x08;

	static final byte SET_REMOTE_TIMER_OFFSET = 6;
	static final byte SYNC = 0x0B;

	static final byte GET_NEAR_FIELD = 0x0D;
	static final byte SET_NEAR_FIELD = 0x0C;

	static final byte SET_PIN_ENABLE = 0x0E;
	static final byte GET_PIN_ENABLE = 0x0F;

	static final byte SET_PIN = 0x10;
	static final byte GET_PIN = 0x11;
	static final byte REMOTE_ECHO = 0x07;

	static final byte GET_ALL_STATUS = 0x12;

	static final byte SET_DIM_LEVEL = 0x13;

	static final byte GET_PID = 0x15;

	static final byte GET_PROTECTION_STATUS = 0x16;

	static final byte SET_DEVICE_NAME = 0x17;
	static final byte GET_DEVICE_NAME = 0x18;

	static final byte SET_DELETE_TIMER = 0x19;

	static final byte SET_TIMER_OUTLET_ST = 0x21;
	static final byte GET_TIMER_OUTLET_ST = 0x22;

	static final byte SET_ADD_TIMER = 0x20;

	static final byte GET_DISABLE_TIMERS = 0x23;
	static final byte GET_ENABLE_TIMERS = 0x24;

	static final byte SET_RSSI_ACT = 0x27;
	/**
	 * 0x025 is the same value as 0x25; a leading zero has no effect in a hex literal.
	 */
	static final byte GET_RSSI_DATA = 0x025;

	// ************** Outlet Status **********************
	static final int OUTLET_MODE_NFCONTROL = 0x01;
	/**
	 * NFC is 1 as a mode but 0 as an OUTLET_ value, so the two groups are not interchangeable.
	 */
	static final int OUTLET_MODE_INSTANT = 0x00;
	static final int OUTLET_MODE_TIMER = 0x02;

	static final int OUTLET_NFC = 0x00;
	static final int OUTLET_TIMER = 0x01;

}
