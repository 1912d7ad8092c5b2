/*
 * Shared names for the device cache: the SQLite file name and versions, the content provider
 * authority, URI match codes, the content URIs built from them, and the table and column names
 * used by the helper and the list adapters. A class that implements the interface, as the timer
 * adapter does, can use every constant without qualification.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceProvider;

import android.net.Uri;

public interface PTDBConstants {
	
	// Database
    public static final String DB_NAME = "PTDeviceCache.db3";
    public static final int DB_VERSION = 1;
    public static final int DB_UPGRADE_VERSION = 2;
	
	public static final String AUTHORITY = "com.BRARARA.S_EXTPLUG.PTDeviceProvider";
	
	// Uri Matcher
	public static final int DEVICE = 1;
	public static final int TIMER = 2;	
	public static final int DEVICE_ID = 3;
	public static final int TIMER_ID = 4;
	
	// Uri format
	public static final Uri DB_URI = Uri.parse("content://" + AUTHORITY + "/" + DB_NAME.split("[.]")[0]);
	public static final Uri DB_DEVICE_URI = Uri.parse("content://" + AUTHORITY + "/" + DB_NAME.split("[.]")[0] + "/devices");
	public static final Uri DB_TIMER_URI = Uri.parse("content://" + AUTHORITY + "/" + DB_NAME.split("[.]")[0] + "/timers");
	
	// reserved URIs for device table, appended to DB_DEVICE_URI
	public static final Uri DB_DEVICE_ACTION_ADD_URI = Uri.parse(DB_DEVICE_URI + "/insert");
	public static final Uri DB_DEVICE_ACTION_DEL_URI = Uri.parse(DB_DEVICE_URI + "/delete");
	public static final Uri DB_DEVICE_ACTION_UPDATE_URI = Uri.parse(DB_DEVICE_URI + "/update");
	
	// Table name
	public static final String TABLE_NAME = "TBL_DEVICES";
	public static final String TABLE_TIMER = "TBL_TIMERS";
	
	// Colum for TABLE_DEVICES
    public static final String COLUMN_DEVICE_ID = "_id";
    public static final String COLUMN_MAC_ADDRESS = "MAC_Addr";
    public static final String COLUMN_DEV_PID = "product_id";
    public static final String COLUMN_DEV_NAME = "device_name";
    public static final String COLUMN_DEV_NFC_OL_STATUS ="nf_outletStatus";
    public static final String COLUMN_DEV_TIMER_OL_STATUS ="timer_outletStatus";
    public static final String COLUMN_DEV_NFC_ENABLE = "nfc_enable";
    public static final String COLUMN_DEV_NFC_ACT = "nfc_act";
    public static final String COLUMN_DEV_GROUNDED = "ground_status";
    public static final String COLUMN_DEV_PROTECTED = "protect_status";
    public static final String COLUMN_DEV_RSSI = "RSSI_value";
    public static final String COLUMN_DEV_RSSI_LEVEL = "RSSI_level";
    public static final String COLUMN_DEV_PIN_ENABLE = "PIN_enable";
    public static final String COLUMN_DEV_PIN = "PIN_code";
    public static final String COLUMN_DEV_IMAGE = "custom_image";
    public static final String COLUMN_DEV_READY = "device_ready";
    
    // Colum for TABLE_TIMER
    public static final String COLUMN_TIMER_ID = "_id";
    /**
     * The schema declares no constraint on this text column, so a timer's link to its device rests
     * only on the address value written here.
     */
    public static final String COLUMN_DEVICE_MAP = "dev_Addr"; // foreginkey to table device
    public static final String COLUMN_TIMER_TAG = "timer_index";
    public static final String COLUMN_TIMER_NAME = "timer_name";
    /**
     * Weekday bit mask: bit 0 is unused and bits 1 to 7 run Monday to Sunday. WeekSetup builds it
     * and the timer adapter decodes it.
     */
    public static final String COLUMN_TIMER_REPEAT = "repeat";
    /**
     * The timer adapter reads start and stop as epoch milliseconds.
     */
    public static final String COLUMN_TIMER_START_TIME = "start";
    public static final String COLUMN_TIMER_END_TIME = "stop";
    public static final String COLUMN_TIMER_ENABLE = "enable";
}
