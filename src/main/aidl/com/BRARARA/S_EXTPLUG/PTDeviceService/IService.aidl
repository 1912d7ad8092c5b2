package com.BRARARA.S_EXTPLUG.PTDeviceService;

// Binder interface of BluetoothDevicesService, as the device list calls it.
interface IService {
	void startConnection(String addr);
	void stopConnection(String addr);
	void getDevices();
	void setActionCommand(int cmd);
	void setCurrentActivity();
}
