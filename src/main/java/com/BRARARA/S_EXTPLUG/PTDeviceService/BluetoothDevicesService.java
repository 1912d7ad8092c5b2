/*
 * Runs a long-lived Android service that keeps RFCOMM links to bonded Bluetooth plugs whose name
 * contains "S-ExtPlug" and mirrors each plug's state into a content provider. Plugs come from the
 * bonded list at start and from bond and adapter broadcasts. Each plug gets a SvcDevice: its
 * ConnectThread dials the plug, or its link arrives through the server socket, and a
 * ConnectedThread then takes over. The ConnectedThread runs a fixed handshake of clock, name, PIN,
 * PIN switch and full status, then loops over plug reports, writing rows and posting "data
 * updated" broadcasts. Row changes made by the app come back as "SendCommand" broadcasts, which
 * the command receiver turns into frames for the plug. The svcDevices list doubles as the lock
 * that guards every plug's thread fields and state.
 */
package com.BRARARA.S_EXTPLUG.PTDeviceService;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;
import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDevicesConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothDevicesService extends Service implements PTDBConstants, PTDevicesConstants
{
	private static final String TAG = "PTBluetoothDevicesService";
	private static final boolean D = true;
	private static final boolean E = true;
    private static final boolean I = true;
	/**
	 * Service name registered in the SDP record of the listening server socket.
	 */
	private static final String NAME_INSECURE = "PTBluetoothServer";
	// Only senders holding this signature permission, this app's own screens, reach the command receiver
	private static final String COMMAND_PERMISSION = "com.BRARARA.S_EXTPLUG.permission.COMMAND";

	/**
	 * Maps the o_update, o_delete and o_insert URIs carried by SendCommand broadcasts to codes 0
	 * to 9, which the command receiver switches on. The first wildcard is the plug address and,
	 * for timer URIs, the second is the timer index.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timer_outletStatus/o_update",0);

		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/nf_outletStatus/o_update",1);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/nfc_enable/o_update",2);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/device_name/o_update",3);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/PIN_enable/o_update",4);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/PIN_code/o_update",5);
		
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timers/*/o_update",6);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timers/*/o_delete",7);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timers/*/o_insert",8);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/nfc_act/o_update",9);
	}
	/**
	 * Used only for the listening server socket; outgoing dials open a fixed RFCOMM channel
	 * instead.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	// Member fields
	private Object syncToken = new Object();
	private BluetoothAdapter btAdapter = null;
	private ContentResolver myContent = null;
	/**
	 * Known plugs. Created once in the constructor and never replaced, so it serves both as the
	 * device list and as the monitor for every connect, disconnect and hand-over.
	 */
	private List<SvcDevice> svcDevices = null;

	/**
	 * Per-plug link states kept in SvcDevice.mState; write() only sends while a plug is in
	 * STATE_CONNECTED.
	 */
	public  static final int STATE_NONE = 0;       
	public   static final int STATE_LISTEN = 1;     // now listening for incoming connections
	public   static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public   static final int STATE_CONNECTED = 3;  // now connected to a remote device

	/**
	 * Accept loop task; null whenever no server runs, which is how startServeThread avoids
	 * starting a second one.
	 */
	private AsyncTask<Object, Object, Object> ServerThread;
	private BluetoothServerSocket mmServerSocket = null;
	// The command receiver runs here, so its waits for the plug keep off the main thread
	private HandlerThread commandThread;
	int count;
	
	/**
	 * Per-plug record. connect() starts nothing while either thread field is set, and each thread
	 * clears its own field when it fails or is cancelled, through connectionFailed or
	 * connectionLost.
	 */
	private class SvcDevice
	{
		BluetoothDevice btdev;
        protected int mState;
		ConnectedThread btConnectedThread;
		ConnectThread 	btConnectThread;
        public void setState(int state) {
             Log.d(TAG, btdev.getAddress() + " setState() " + mState + " -> " + state);
             mState = state;


        } 
	}
	public class TimeDataSet
	{
		byte repeatflags = 0;
		Time startTime;
		Time endTime;
		String name = null;
		boolean enable = false;
		int tag;
	}
	
	/**
	 * Unpacks one packed-BCD byte, high nibble tens and low nibble units; for example 0x45 gives
	 * 4*10+5 = 45. Used for the hour and minute bytes of timer records.
	 */
	private byte  bcd_to_num(byte num)
	{
		byte i,j;
		i = (byte)((num & 0xf0) >> 4);
		j = (byte)(num & 0x0f);
		return (byte)( (i*10) + j);
	}
	/**
	 * Packs 0 to 99 into BCD by adding 6 for every ten, which moves the tens digit into the high
	 * nibble; for example 45 gives 4*6+45 = 69 = 0x45.
	 */
	private byte asc_to_bcd(byte decimal)
	{
		return (byte) (((decimal / 10) * 6) + decimal);
	    
	}

	
	/**
	 * Counts provider rows for the plug's address; callers treat 0 as meaning no record exists
	 * yet.
	 */
	private int dbisContentDevice(BluetoothDevice dev)
	{
		Uri u = Uri.withAppendedPath(DB_URI, dev.getAddress());
		Cursor c = null;
		int cnt;
		c = myContent.query(u, null, null, null, null);
		cnt = c.getCount();
		c.close();
		return cnt;
	}
     /**
      * Acknowledgement flag shared by all plugs. A SET_NEAR_FIELD report from any connected thread
      * sets it to 1, and the command receiver polls it and resets it. It is volatile so that the
      * poll on the command thread sees the write.
      */
     volatile int   nfcEnable = 0;
	/**
	 * Creates the plug's row holding only MAC_Addr; other columns keep whatever defaults the
	 * provider gives them.
	 */
	private Uri insertNewRecord(BluetoothDevice dev)
	{
		ContentValues cv = new ContentValues();
		Uri u = Uri.withAppendedPath(DB_URI, dev.getAddress());
		cv.put("MAC_Addr", dev.getAddress());
		
		return myContent.insert(u, cv);
	}
	private int deleteRecord(BluetoothDevice device)
	{
		Uri u = Uri.withAppendedPath(DB_URI, device.getAddress());
		return myContent.delete(u, null, null);
	}
	private int updateRecord(BluetoothDevice device, ContentValues values)
	{
		Uri u = Uri.withAppendedPath(DB_URI, device.getAddress());
		return myContent.update(u, values, null, null);
	}

	/**
	 * One weekday slot in milliseconds; a startTime of 0 marks an unused slot that compareRepeart
	 * skips.
	 */
	public class TimeStEt
    { 	
		 int startTime;
		 int endTime;
    }
	
	/**
	 * Spreads one timer window over a week. A flag of 0 puts the window, as given, in slot 0 only.
	 * Otherwise bits 1 to 7 of flag select weekdays: slot i is filled when bit i+1 is set, shifted
	 * forward by weekOffset(i+1) days. Example: flag 0x06 on a Wednesday fills slot 0 with the
	 * window plus 5 days and slot 1 with the window plus 6 days.
	 */
	private TimeStEt[] weekDuration(int flag, int startTime, int endTime)
	{
		
		TimeStEt[] days = new TimeStEt[7];
		
		for(int i = 0; i < 7; i++)
		{
			days[i] = new TimeStEt();
		}
		if(flag == 0)
		{
			days[0].startTime = startTime;
			days[0].endTime = endTime;
		}
		else
		{
			
			// j walks the masks 2, 4, ... 128 in step with i, so bit 0 is never tested. Bit 7
			// pairs with weekOffset(7), which is always 7 minus today's weekday, so on a Sunday
			// that slot lands a full week ahead.
			for(int  i = 0, j = 2; i < 7; i++, j = j << 1)
			{
				if((j&flag) != 0)
				{
					int weekOffset = weekOffset(i + 1);
					// A day is 24*3600*1000 = 86,400,000 ms, so a six-day shift adds 518,400,000
					// ms.
					days[i].startTime = startTime + (weekOffset*24*3600*1000) ;
					days[i].endTime  = endTime + (weekOffset*24*3600*1000);
				}
			}
		}
		return days;
	}

	
	/**
	 *比较两个地区时间是否有冲突
	 *return 假(false)表示没有冲突
	 */
    private boolean compareRepeart(TimeStEt[] tslist1, TimeStEt[] tslist2)
    {
    	// Returns true when any pair of used slots from the two weeks intersects, with the ends
    	// included. The break only leaves the inner loop, but the flag stays set. Example: 1000 to
    	// 5000 against 5000 to 9000 counts as overlapping, since 1000 <= 9000 and 5000 >= 5000.
    	boolean overlap = false;
    	for(int i = 0; i < 7; i++)
    	{
			for(int  j = 0; j < 7; j++)
			{
				if(tslist1[i].startTime != 0 && tslist2[j].startTime != 0)
		    	{
					if((tslist1[i].startTime <= tslist2[j].endTime)&&(tslist1[i].endTime >= tslist2[j].startTime))
					{
						overlap = true;
						break;
					}
		    	}
		    }
		}
	  	
		return overlap;
    }
 
    
    /**
     * Days from today forward to weekday week, in Time numbering where Sunday is 0; the same day
     * gives 0. Example: on Friday (5), week 2 gives 2+7-5 = 4.
     */
    private int weekOffset(int week)
    {
    	int currDayOfWeek = 0;
    	int offsetweek = 0;
    	Time mTime = new Time();
    	mTime.setToNow();
        currDayOfWeek = mTime.weekDay;
    	if(currDayOfWeek <= week)
    	{
    		offsetweek = week - currDayOfWeek;
    	}
    	else
    	{
    		offsetweek = week+7 - currDayOfWeek;
    	}
        return offsetweek;
    }

    /**
     * Recognises plugs by their name alone; a null name counts as unsupported.
     */
    private boolean isSupportDevice(BluetoothDevice btd)
	{
		return (btd.getName() != null && btd.getName().contains("S-ExtPlug"));
	}
	
	/**
	 * Broadcasts "data updated" with the changed provider URI. The URI's last segment (i_insert,
	 * i_update or i_delete) tells listeners what kind of change happened.
	 */
	private void postMessage(Uri uri)
	{
		Intent i = new Intent();
		i.setAction("data updated");
		i.putExtra("Uri", uri);
		sendBroadcast(i);
	}
	/**
	 * Same broadcast with a chosen action. With "SendCommand" and an o_update URI, it loops back
	 * into myContentChangedReceiver, so a row change made here reaches the plug.
	 */
	private void postMessage(String action, Uri uri)
	{
		Intent i = new Intent();
		i.setAction(action);
		i.putExtra("Uri", uri);
		sendBroadcast(i);
	}

	
	/**
	 * Binder returned by onBind. Its calls arrive on binder threads and go through connect() or
	 * disconnect(), which lock svcDevices. Unknown addresses and command codes other than 1 and 2
	 * are ignored.
	 */
	private IService.Stub mBinder = new IService.Stub()
	{

		@Override
		public void startConnection(String addr) 
		{
			SvcDevice sd = findSvcDevice(addr);
			if(sd != null)
				connect(sd);
		}

		@Override
		public void stopConnection(String addr) 
		{
			SvcDevice sd = findSvcDevice(addr);
			if(sd != null)
				disconnect(sd);
		}
		@Override
		public void getDevices() throws RemoteException 
		{
		}
		
		@Override
		public void setActionCommand(int cmd) throws RemoteException 
		{
			switch(cmd) 
			{
			case 1: // connect all devices
				for(SvcDevice sd : svcDevices)
				{
					connect(sd);
				}
				break;
			case 2:	// disconnect all devices
				synchronized(svcDevices)
				{
					for(SvcDevice sd : svcDevices)
					{
						disconnect(sd);
					}
				}
				break;
			}
		}

		@Override
		public void setCurrentActivity() throws RemoteException 
		{
		}
	};
	
	/**
	 * Gets the default adapter and makes the device list before onCreate, because receivers and
	 * binder calls use the list as a lock.
	 */
	public BluetoothDevicesService() 
	{
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		svcDevices = new ArrayList<SvcDevice>();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		if(D)
			Log.d(TAG, "Bind be called");
		return mBinder;
	}
	
	/**
	 * Each start re-reads bonded plugs and starts the accept loop if none is running. Repeating a
	 * start reuses known plugs, and connect() and startServeThread() do nothing while their work
	 * is already running. START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		enumeratePairedDevice();
		
		startServeThread();
		
		return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		// All three receivers are unregistered before links and the accept loop are stopped, so no
		// broadcast starts new work during teardown.
		if(D)
			Log.d(TAG, "Hi !!!! I am stopping!!!!");
		unregisterReceiver(systemBTStatusReceiver);
		unregisterReceiver(myContentChangedReceiver);
		unregisterReceiver(refreshReceiver);
		commandThread.quit();
		stopAll();
		stopServeThread();
		// Emptied, not dropped: the connection threads still end after this and look their device up
		synchronized(svcDevices)
		{
			svcDevices.clear();
		}
		myContent = null;   
		super.onDestroy();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

	   // The SendCommand receiver gets a Handler on commandThread, so its onReceive runs there;
	   // refresh requests pass a null handler and run on the main thread. Both receivers require
	   // senders to hold COMMAND_PERMISSION.
	   IntentFilter ift = new IntentFilter();

        ift.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		ift.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		ift.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		ift.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(systemBTStatusReceiver, ift);
		
		myContent = getContentResolver();
		commandThread = new HandlerThread("SendCommand");
		commandThread.start();
		Handler commandHandler = new Handler(commandThread.getLooper());
		registerReceiver(myContentChangedReceiver, new IntentFilter("SendCommand"), COMMAND_PERMISSION, commandHandler);
		registerReceiver(refreshReceiver, new IntentFilter("refresh device status"), COMMAND_PERMISSION, null);
	
		startForeground(0, null);
	}
	/*
	 *enumeratePairedDevice():枚举所有的配对设备，并开启连接
	 */
	private void enumeratePairedDevice()
	{
		// Bonded devices are filtered by name, then each plug gets a SvcDevice (reused when its
		// address is already known) and a provider row. A new row is announced with i_insert. An
		// existing row gets device_ready set from whether a ConnectedThread exists and is
		// announced with i_update. connect() is called for every plug and starts nothing when a
		// thread already runs.
		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		for (BluetoothDevice bd : devices)
		{
			if(isSupportDevice(bd))
			{
				synchronized(svcDevices)
				{
					SvcDevice sd = findSvcDevice(bd.getAddress());
					if(sd == null)
					{
						if(D)
							Log.d(TAG, "Paired Device : " + bd.getAddress() + " Device Name : " + bd.getName());
						sd = new SvcDevice();
						sd.btdev = bd;
						svcDevices.add(sd);
					}
					if(dbisContentDevice(bd) == 0)
					{
						insertNewRecord(bd);
						//触发数据库insert事件
						postMessage(Uri.withAppendedPath(DB_URI, bd.getAddress() +"/i_insert" ));
					}
					else
					{
						ContentValues cv = new ContentValues();
						if(sd.btConnectedThread == null)
							cv.put("device_ready", 0);
						else 
							cv.put("device_ready", 1);
						//更新数据库设备状态
						updateRecord(bd, cv);
						//触发数据库update事件
						postMessage(Uri.withAppendedPath(DB_URI, bd.getAddress() +"/"+ "device_ready" +"/i_update" ));
					}
					connect(sd);
				}
			}
		}
	}

	
	/**
	 * Same answer as findSvcDevice(Addr) != null, taken under the list lock.
	 */
	private boolean isContains(String Addr)
	{
		synchronized(svcDevices)
		{
			for(SvcDevice d: svcDevices)
			{
				if(d.btdev.getAddress().equals(Addr))
					return true;
			}
			return false;
		}
	}
	/**
	 * Linear search by address under the list lock; returns null when the address is absent or the
	 * list was never made.
	 */
	private SvcDevice findSvcDevice(String Addr)
	{
		if(svcDevices != null) 
		{
			synchronized(svcDevices)
			{
				for(SvcDevice d: svcDevices)
				{
					if(d.btdev.getAddress().equals(Addr))
						return d;
				}
				return null;
			}
		} else return null;
	}
	
	/**
	 * Starts one AsyncTask that owns the listening socket. onPreExecute opens the socket on the
	 * calling thread and leaves mmServerSocket null if that fails. The background loop accepts
	 * links only while the adapter is enabled and hands sockets from known plugs to connected().
	 * When accept fails or the adapter turns off, it starts cancelThread, so that stopServeThread
	 * runs off the worker thread.
	 */
	public void startServeThread()
	{
		if(ServerThread == null)
		{
			ServerThread = new   AsyncTask<Object, Object,Object>()
			{
				// Started once, when the accept loop ends. It closes the socket and clears
				// ServerThread, so a later startServeThread can build a new task.
				private Thread cancelThread = new Thread(new Runnable(){

					@Override
					public void run()
					{
						 stopServeThread();
					}
				});
				@Override
				protected void onPreExecute()
				{
					BluetoothServerSocket tmp = null;
					try 
					{
						tmp = btAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, SPP_UUID);
					} catch (IOException e) 
					{
						Log.e(TAG, "Socket listen() failed", e);
					}
					mmServerSocket = tmp;
				}
				
				@Override
				protected Object doInBackground(Object... params) 
				{
					if(D)  Log.d(TAG, "BEGIN mAcceptThread" + this);  
			        BluetoothSocket socket = null;  
			 
			           // Listen to the server socket while the adapter is enabled
			           while (btAdapter.isEnabled()) 
			           {
			               try 
			               {
			                   // This is a blocking call and will only return on a
			                   // successful connection or an exception
			                   socket = mmServerSocket.accept();
			               } catch (IOException e) {
			                   Log.e(TAG, "Socket accept() failed", e);
			                   break;
			               }
			 
			               // If a connection from a known device was accepted
			               if (socket != null && isContains(socket.getRemoteDevice().getAddress())) 
			               {
			            	   synchronized(svcDevices)
			            	   {
								SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
								connected(socket, sd);
			            	   }
			               }
			           }
			           if(I) Log.i(TAG, "END mAcceptThread" + cancelThread.isAlive());
			           cancelThread.start();
					return null;
				}

				// Closes the server socket if one was opened; an IOException here is only logged.
				@Override
				protected void onCancelled() 
				{
					Log.d(TAG, "Socket cancel " + this);
					try 
					{
		                if (mmServerSocket != null) {	mmServerSocket.close();   }
		            } catch (IOException e) 
		            {
		                Log.e(TAG, "Socket close() of server failed", e);
		            }
				}
			};
			ServerThread.execute();
		}
	}
	public void stopServeThread()
	{
		if(ServerThread != null) {
			// Closing the server socket ends a blocked accept(); onCancelled runs only after it returns
			try
			{
				if (mmServerSocket != null) {	mmServerSocket.close();   }
			} catch (IOException e)
			{
				Log.e(TAG, "Socket close() of server failed", e);
			}
			// cancel(true) also interrupts the worker. ServerThread is then cleared, so
			// startServeThread builds a fresh task and socket.
			ServerThread.cancel(true);
			ServerThread = null;
		}
	}
	
	/**
	 * Tears down every plug's link while holding the list lock. Each cancel() runs
	 * connectionFailed or connectionLost on this same thread, which re-enters the lock. The field
	 * is then cleared, the state reset, and device_ready written as 0 with an i_update broadcast
	 * for each plug. The list itself is kept.
	 */
	public  void stopAllDeviceConnections()
	{
		synchronized(svcDevices)
		{
			for(SvcDevice sd:svcDevices)
			{
				if(sd.btConnectThread != null) 
				{	sd.btConnectThread.cancel(); sd.btConnectThread = null; }
				if(sd.btConnectedThread != null) 
				{	sd.btConnectedThread.cancel(); sd.btConnectedThread = null; }
				sd.setState(STATE_NONE);
				Uri u = Uri.withAppendedPath(DB_URI, sd.btdev.getAddress());
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				myContent.update(u, cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, sd.btdev.getAddress() +"/"+ "device_ready" +"/i_update" ));
				System.gc();
			}
		}
	}
	
	public void stopAll()
	{
		stopAllDeviceConnections();
		
		// Stop the server thread
		stopServeThread();
	}
	
	/**
	 * Cancels whichever thread the plug has, then spins until that field is null. cancel() runs
	 * connectionFailed or connectionLost on this same thread, and those null the field while the
	 * plug is still in svcDevices, so the spin ends once cancel returns. Holding the list lock
	 * keeps connect() on other threads from starting a new link meanwhile. Afterwards the row gets
	 * device_ready 0 and an i_update broadcast.
	 */
	public  void disconnect(SvcDevice device)
	{
		synchronized(svcDevices)
		{
			if (D) Log.d(TAG, device.btdev.getAddress() +" Disconnect");
			if (device.btConnectThread != null) 
			{ 
				device.btConnectThread.cancel(); 
				while(device.btConnectThread!=null){};
			}
			if (device.btConnectedThread != null) 
			{ 
				device.btConnectedThread.cancel(); 
				while(device.btConnectedThread!=null){};
			}
			device.setState(STATE_NONE);
			ContentValues cv = new ContentValues();
			cv.put("device_ready", 0);
			Uri u = Uri.withAppendedPath(DB_URI, device.btdev.getAddress());
			myContent.update(u, cv, null, null);
			postMessage(Uri.withAppendedPath(DB_URI, device.btdev.getAddress() +"/"+ "device_ready" +"/i_update" ));
		}
	}

	public void connect(SvcDevice device)
	{
		synchronized(svcDevices)
		{
			// Only start a connection if none is running for this device
			if(device.btConnectThread == null && device.btConnectedThread == null)
			{
				if (D)  Log.d(TAG, "connect to: " + device.btdev);
                
				// The state becomes STATE_CONNECTING while the lock is still held.
				// ConnectThread.run touches the device record only under the same lock, so its
				// hand-over cannot come before this step.
				device.btConnectThread = new ConnectThread(device.btdev);
				device.btConnectThread.start();
				device.setState(STATE_CONNECTING);
			}
		}
	}

	/**
	 * Called by ConnectThread after a successful dial and by the accept loop. A plug that already
	 * has a ConnectedThread keeps it, and the new socket is not used here.
	 */
	public void connected(BluetoothSocket socket,SvcDevice device)
	{
		synchronized(svcDevices)
		{
			if(device.btConnectedThread == null)
			{
				if (D)  Log.d(TAG, device.btdev.getAddress() +" connected....");
				device.btConnectedThread = new ConnectedThread(socket);
				device.btConnectedThread.start();
				device.setState(STATE_CONNECTED);
			}
		}

	}

	/**
	 * Sends raw bytes only when the plug is in STATE_CONNECTED and otherwise drops them without
	 * notice; it locks the service object, not svcDevices.
	 */
	public void write(SvcDevice device,byte[] out) 
	   {    
	      ConnectedThread r;   
	      synchronized (this) 
	      {   
	          if (device.mState != STATE_CONNECTED) return;  
	          r = device.btConnectedThread;   
	      }    
	      r.write(out);   
	   }

	
	/**
	 * Acts only while btConnectThread is still set. A second cancel of the same dial, or a cancel
	 * after the hand-over to connected(), changes nothing.
	 */
	private void connectionFailed(BluetoothSocket socket)
	{
		synchronized(svcDevices)
		{
			SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
			if(sd != null && sd.btConnectThread != null)
			{
				sd.btConnectThread = null;
				sd.setState(STATE_NONE);
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				Uri u = Uri.withAppendedPath(DB_URI, socket.getRemoteDevice().getAddress());
				myContent.update(u, cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, socket.getRemoteDevice().getAddress() +"/"+ "device_ready" +"/i_update" ));
			}
		}
	}

	/**
	 * Clears the ConnectedThread and the state when one is set. It writes device_ready 0 and posts
	 * i_update for any known plug, even when the field was already null.
	 */
	private void connectionLost(BluetoothSocket socket)
	{
		synchronized(svcDevices)
		{
			SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());
			if(sd != null)
			{
				if(sd.btConnectedThread != null)
				{
					sd.btConnectedThread = null;
					sd.setState(STATE_NONE);
				}
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				updateRecord(socket.getRemoteDevice(), cv);
				postMessage(Uri.withAppendedPath(DB_URI, socket.getRemoteDevice().getAddress() +"/"+ "device_ready" +"/i_update" ));
			}
		}
	}
	
	
	private class ConnectThread extends Thread 
	{
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        /**
         * Looks the device up again through the default adapter by address, then builds the socket
         * before run() starts; run() only performs the blocking connect.
         */
        @TargetApi(15)
		public ConnectThread(BluetoothDevice device) {
        	BluetoothSocket tmp = null;
        	String  address = device.getAddress();
        	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter() ;
            // Get the BluetoothDevice object
            mmDevice = btAdapter.getRemoteDevice(address); 

            // fetchUuidsWithSdp() starts an asynchronous SDP query and returns at once; nothing
            // here waits for its result.
            mmDevice.fetchUuidsWithSdp();

        	mmDevice.getUuids();
        	
            // Get a BluetoothSocket to connect with the given BluetoothDevice (RFCOMM channel 6)
            Method m = null;
			try {
				// createInsecureRfcommSocket(int) is not part of the public BluetoothDevice API,
				// so it is looked up by reflection. IllegalAccess and InvocationTarget errors are
				// only logged and leave mmSocket null.
				m = device.getClass().getMethod("createInsecureRfcommSocket",new Class[]{int.class});
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				Log.e(TAG, "Socket create() failed", e);
			}
        	
        	try
        	{
        		tmp = (BluetoothSocket) m.invoke(device,6);
        	} catch (IllegalAccessException e) {
				e.printStackTrace();
				Log.e(TAG, "Socket create() failed", e);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Log.e(TAG, "Socket create() failed", e);
			}
        	
          	
            mmSocket = tmp;
        }
 
        @Override
        public void run() 
        {
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread" + mmDevice.getAddress());
            
            
	         // Cancel discovery before connecting
            btAdapter.cancelDiscovery();
	        // syncToken is a single lock shared by every ConnectThread, so at most one plug is
	        // dialled at a time. The others wait here until the current connect() returns or
	        // fails.
	        synchronized(syncToken)
	        {
	            // Make a connection to the BluetoothSocket
	        	try
	        	{
	            mmSocket.connect();
	        	}
	        	catch (IOException e) 
	            {
	        		Log.e(TAG, "connect thread " + mmDevice.getAddress() + " connection failure", e);
	        		try 
	        		{
	                    mmSocket.close();
	                } catch (IOException e2) 
                    {
	                    Log.e(TAG, "unable to close() " + mmDevice.getAddress() + " socket during connection failure", e2);
	                }
	        		// A failed dial is finished by a separate thread that calls cancel(). cancel()
	        		// closes the socket once more and resets the plug through connectionFailed, so
	        		// a later connect() can try again.
	        		new stopThread(this).start();
	                return;
	            }
	        }
            // On success, the dial thread clears its own field and hands the socket to connected()
            // inside one lock, so no other thread sees the plug with neither thread set.
            synchronized (svcDevices) 
            {
            	SvcDevice sd = findSvcDevice(mmDevice.getAddress());
            	if(sd != null)
            	{
            		sd.btConnectThread = null;
            		connected(mmSocket,sd);
            	}
            }
        }
        
        /**
         * Closing the socket makes a blocked connect() fail. connectionFailed then resets the
         * plug, but only if this dial is still recorded for it.
         */
        public void cancel() 
        {
            try 
            {
                mmSocket.close();
            } catch (IOException e) 
            {   Log.e(TAG, "close() of connect " + mmDevice.getAddress() + " socket failed", e);            }
            connectionFailed(mmSocket);
        }
        
        /**
         * Runs cancel() on the given dial from a new thread.
         */
        private class stopThread extends  Thread
        {
        	ConnectThread thread;
			public stopThread(ConnectThread t)
			{
				thread = t;
			}
			@Override
			public void run() 
			{
				thread.cancel();
			}
			
        	
        }
    }
	
	// Thread to manage Connection and data with other device
	private class ConnectedThread extends Thread 
	{
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
    	/**
    	 * RSSI debounce counters for this link; the command receiver zeroes both when nfc_enable
    	 * is changed.
    	 */
    	public int outRangeCnt;
    	public int inRangeCnt;
		/**
		 * Stream errors are only logged and leave the stream fields null.
		 */
		public ConnectedThread(BluetoothSocket socket)
		{
			Log.d(TAG, "create ConnectedThread: " + socket.getRemoteDevice().getAddress() );
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try 
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) 
			{
				Log.e(TAG, "temp sockets not created", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			inRangeCnt = 0;
			outRangeCnt = 0;
		}

		
		@Override
		public void run() 
		{
			// The handshake order is fixed: clock, name, PIN code, PIN switch, then full status.
			// Each step writes one request and reads until its reply, and any IOException hands
			// the link to killSelf, which cancels it and so marks the plug not ready. The i_update
			// broadcast is posted only after getAllStatus has written device_ready 1.
			byte[] buffer = new byte[4];
			if(I) Log.i(TAG, "BEGIN mConnectedThread");
			try
			{
				InitRemoteRTC();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, mmSocket.getRemoteDevice().getAddress() + " set RTC fail!!", e);
				new killSelf(this).start();
				return;
			}

			try
			{
				getDeviceName();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, mmSocket.getRemoteDevice().getAddress() + " get device name fail!!", e);
				new killSelf(this).start();
				return;
			}

			try
			{
				 getPinCode();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				new killSelf(this).start();
				return;
			}
			try
			{
				 getPinStatus();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				new killSelf(this).start();
				return;
			}

			try
			{
				getAllStatus();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, mmSocket.getRemoteDevice().getAddress() + " get all status fail!!", e);
				new killSelf(this).start();
				return;
			}
			postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "device_ready" +"/i_update" ));
			
			// Keep listening to the InputStream while connected
			try
			{
				while (true) 
				{
					try
					{
						while(mmInStream.read(buffer,0,buffer.length) <= 0) {}
					}
					catch (IOException e)
					{
						Log.e(TAG, " Connected thread stop!!", e);
						e.printStackTrace();
						new killSelf(this).start();
						return;
					}
					// Frames from the plug start cc 55, then a length byte counting the command
					// byte and what follows, then the command. Frames with any other start are
					// dropped after their four header bytes only.
					if(buffer[0] == (byte)0xcc && buffer[1] == (byte)0x55)
					{
						// Reads the length-1 bytes that follow, then overwrites the first of them
						// with the command code. realdata[0] is therefore the command, and
						// realdata[1] onward is the payload after that first byte. Example: header
						// cc 55 03 X followed by 01 05 gives realdata = {X, 05}.
						int realdatalen = buffer[2]-1;
						byte[] realdata;
						if(realdatalen > 0) realdata = new byte[realdatalen];
						else realdata = new byte[0];
						
						for(int i=0; i < realdatalen ; i++ )
							realdata[i] = (byte)mmInStream.read();
						realdata[0] = buffer[3];
						
						Uri u;
						ContentValues cv;
						switch(realdata[0])
						{
						// Only a payload byte of exactly 1 counts as on; any other value is stored
						// as 0.
						case GET_REMOTE_POWER:
							u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							cv = new ContentValues();
							cv.put("nf_outletStatus", (realdata[1] == 1 ? 1:0));
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "nf_outletStatus" +"/i_update" ));
							break;
							
						// The payload is the timer index, then the enable byte; the row is
						// addressed as timers/<index>, with the index printed as a signed decimal.
						case GET_ENABLE_TIMERS:
							u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							u = Uri.withAppendedPath( u, "timers/" + realdata[1]);
							cv = new ContentValues();
							cv.put("enable", realdata[2]);
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath( u, "i_update"  ) );
							break;
						case GET_TIMER_OUTLET_ST:
							u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							cv = new ContentValues();
							cv.put("timer_outletStatus", (realdata[1] == 1 ? 1:0));
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "timer_outletStatus" +"/i_update" ));
							break;
						
						case GET_DISABLE_TIMERS:
							u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							u = Uri.withAppendedPath(u, "timers/*");
							cv = new ContentValues();
							cv.put("enable", 0);
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath( u, "i_update"  ) );
							break;
						
						// This report is the acknowledgement the command receiver waits for after
						// sending SET_NEAR_FIELD; nothing is stored.
						case SET_NEAR_FIELD:
							 nfcEnable = 1;
							break;
			            	case GET_NEAR_FIELD:
			           	    u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
						    cv = new ContentValues();
						    cv.put("nfc_enable", (int) realdata[1]);
						    myContent.update(u, cv, null, null);
						    postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "nfc_enable" +"/i_update" ));     
			    	    	break;
						
						// Bit 0x02 of the payload is stored as ground_status and bit 0x01 as
						// protect_status; for example 0x03 sets both to 1, and 0x02 sets only
						// ground_status.
						case GET_PROTECTION_STATUS:
							u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							cv = new ContentValues();
							cv.put("ground_status", ((realdata[1] & 0x02) != 0 ? 1:0));
							cv.put("protect_status",  ((realdata[1] & 0x01) != 0 ? 1:0));
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "ground_status" +"/i_update" ));
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "protect_status" +"/i_update" ));
							break;
						case GET_RSSI_DATA:	
									// Ignored until the handshake has marked the row ready. The
									// new reading is averaged half and half with the stored value:
									// a reading of -80 against a stored -60 gives (int)(-40) +
									// (-30.0) = -70.
									Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), null, null, null, null);
									c.moveToNext();
									
									if (c.getInt(c.getColumnIndex("device_ready")) == 1) 
									{
										int   temp = realdata[1];
										int   lvalue = c.getInt(c.getColumnIndex("RSSI_value"));
										lvalue = (int) ((int) (temp * 0.5) + lvalue * 0.5);
										Log.d(TAG, "Get RSSI ==> " + lvalue);
										cv = new ContentValues();
										cv.put("RSSI_value", lvalue);
										myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);

										// Readings above -70 count as in range. inRangeCnt is
										// never made negative in this code, so the inRangeCnt >= 0
										// test holds. Each such reading therefore writes nfc_act 1
										// and posts a SendCommand, which the command receiver
										// forwards as SET_RSSI_ACT.
										if(lvalue > -70){
											outRangeCnt = 0;
											if(inRangeCnt >= 0)
											{
												cv.clear();
												cv.put("nfc_act", 1);
												myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);
												postMessage("SendCommand", Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "nfc_act" +"/o_update" ));
											}
											else  inRangeCnt =  inRangeCnt +  1;
										};
									
										// Readings below -75 count as out of range; a reading from
										// -75 to -70 changes neither counter. outRangeCnt grows by
										// one per weak reading, so the ninth weak reading since
										// the last strong one is the first to write nfc_act 0.
										// Every weak reading after that writes it again, until a
										// strong reading resets the count.
										if(lvalue < -75) {
											inRangeCnt = 0;
											if(outRangeCnt >= 8)
											{
												cv.clear();
												cv.put("nfc_act", 0);
												myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);
												postMessage("SendCommand", Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +"/"+ "nfc_act" +"/o_update" ));
											}
											else outRangeCnt =  outRangeCnt +  1;
										}
								 }
									c.close();
									break;
		             	}
					}
				}
			} 
			catch (IOException e)
			{
				Log.e(TAG, "disconnected", e);
				new killSelf(this).start();			    
			}
		}		

		/**
		 * Write errors are logged and otherwise ignored; run() ends the link when a read fails.
		 */
		public void write(byte[] buffer)
		{
			try 
			{
				mmOutStream.write(buffer);
			} catch (IOException e) 
			{	Log.e(TAG, "Exception during write", e); }
		}

		/**
		 * Closing the socket unblocks any read in run(); connectionLost then clears the plug and
		 * marks it not ready.
		 */
		public void cancel() 
		{
			try 
			{
				mmSocket.close();
			} catch (IOException e) 
			{	Log.e(TAG, "close() of connect socket failed", e); }
			connectionLost(mmSocket);
		}
		
		
		
		/**
		 * Builds a request with no payload: cc aa 03, then the code, 01 and a checksum. The
		 * checksum is the low byte of code + 1, because its own slot is still 0 while the bytes
		 * are summed. For example, code 0x10 gives cc aa 03 10 01 11.
		 */
		private void writeData(byte cmdName)
		{
			byte[] cmd = new byte[3];
			cmd[0] = cmdName;
			cmd[1] = 0x01;
			byte sum = 0;
			for(byte d : cmd)
				sum +=  d;
			cmd[cmd.length-1] = (byte) (sum&0xff);
			
			byte[] od = new byte[cmd.length + 2 + 1];
			od[0] = (byte) 0xcc;
			od[1] = (byte) 0xaa;
			od[2] = (byte)cmd.length;
			int j = 3;
			for(byte d : cmd)
				od[j++] = d;
			write(od);
		}

		/**
		 * Sends the phone's clock as cc aa 09 SET_REMOTE_RTC 01, followed by the year minus 2000,
		 * month, day, hour, minute, second and weekday, each in BCD. The length byte counts the 9
		 * bytes after it. Time.month starts at 0, hence the +1; for example, hour 23 is sent as
		 * 0x23.
		 */
		private void writeRemoteRTCData()
		{
			Time t = new Time();
			t.setToNow();
			byte[] cmd = new byte[12];
			cmd[0] = (byte) 0xCC;
			cmd[1] = (byte) 0xAA;
			cmd[3] = SET_REMOTE_RTC;
			cmd[4] = (byte) 0x01;
			cmd[5] = asc_to_bcd((byte)(t.year-2000));
			cmd[6] = asc_to_bcd((byte)(t.month+1));
			cmd[7] = asc_to_bcd((byte)t.monthDay);
			cmd[8] = asc_to_bcd((byte)t.hour);
			cmd[9] = asc_to_bcd((byte)t.minute);
			cmd[10] = asc_to_bcd((byte)t.second);
			cmd[11] = asc_to_bcd((byte)t.weekDay);
			cmd[2] = (byte) (cmd.length-3);
			write(cmd);
		}
		
		private void InitRemoteRTC() throws IOException
		{
			// Returns once a cc 55 frame carrying SET_REMOTE_RTC arrives; that frame's payload
			// bytes are not read here.
			writeRemoteRTCData();
			byte[] buf = new byte[4];
			try
			{
				while(true)
				{
					
					if(mmInStream.read(buf, 0 , buf.length) <= 0) continue;
			    	if(buf[0]  !=(byte)0xcc || buf[1] != (byte)0x55) continue;
			    	else {
			    		if(buf[3] != SET_REMOTE_RTC)
			    		{
			    			// RSSI reports are skipped, body and all, while waiting for the reply
			    			if(buf[3] != GET_RSSI_DATA) throw new IOException("RTC Initial fail");
			    			for(int i = 0; i < (buf[2]&0xff)-1; i++) mmInStream.read();
			    		}
			    		else{
			    			Log.d(TAG, mmSocket.getRemoteDevice().getAddress() + " Set Remote RTC finish");
							break;
						}
			    	}

				}
			} catch (IOException e) {
				Log.e(TAG, "read data error", e);
				throw e;
			}
		}
		
		private void getDeviceName() throws IOException
		{
			// Skips RSSI frames by their length and fails on any other reply. After the reply
			// header it reads exactly 17 more bytes, whatever the length byte says: one byte that
			// is not stored, then 16 name bytes. Every byte after the first 0x00 is stored as 0,
			// as is everything after a first name byte of 0x06. The last slot stays 0, and trim()
			// drops the padding before the name is stored.
			writeData(GET_DEVICE_NAME);
			int i,len;
			byte[] buf = new byte[4];
			while(true) 
			{
				if(mmInStream.read(buf, 0 , buf.length) <= 0) continue;
		    	if(buf[0]  !=(byte)0xcc || buf[1] != (byte)0x55) continue;
		    	else {
		    		if(buf[3] == GET_DEVICE_NAME) break;
		    		if(buf[3] != GET_RSSI_DATA) throw new IOException("get device name fail");
		    		for(i = 0; i < (buf[2]&0xff)-1; i++) mmInStream.read();
		    		}
			}
			len = (buf[2]&0xff)-1;
			byte[] indata =  new byte[17];
			
			boolean hasnullend = false;
			byte v;
			byte  id;
			id= (byte)mmInStream.read(); 

			for(i = 0 ; i < indata.length-1 ; i++ )
			{
                 v = (byte)mmInStream.read();
				
				if(hasnullend)
					indata[i] = 0x00;
				else
					indata[i] = v;
				
				if(indata[0] == 0x06)
					hasnullend = true;
				
				if(v == (byte)0x00)
					hasnullend = true;
			}
			
			String namedata = new String(indata).trim();
			ContentValues cv = new ContentValues();
			cv.put("device_name", namedata);
			
			updateRecord(mmSocket.getRemoteDevice(), cv);
			Log.d(TAG, mmSocket.getRemoteDevice().getAddress() + " get device name finish");
			return;
		}
		
		private void getPinCode() throws IOException
		{
			// Reads length-1 bytes after the header and stores bytes 1 to 4 of them as the
			// PIN_code blob, so the reply must carry at least five bytes. Example: a length byte
			// of 6 gives five bytes, of which the last four are the PIN.
			writeData(GET_PIN);
			byte[] buf = new byte[4];
			int i,len;
			
			while(true)
			{ 	 
				if(mmInStream.read (buf, 0, buf.length) <= 0) continue;
		    	if(buf[0]  !=(byte)0xcc || buf[1] != (byte)0x55) continue;
		    	else {
		    		if(buf[3] == GET_PIN) break;
		    		else if(buf[3] != GET_RSSI_DATA) {
		    		Log.d(TAG,"rendal SET_REMOTE_RTC " + String.format("%02x", buf[3]));
		    		throw new IOException("get device name fail"); }
		    		else for(i = 0; i < (buf[2]&0xff)-1; i++) mmInStream.read();
		    		}
		    	
			}

			len = (buf[2]-1)&0xff;
			byte[] indata = new byte[len];
			for(i=0;i<indata.length;i++)
					indata[i] = (byte)mmInStream.read();

			byte[] pin = new byte[4];
			System.arraycopy(indata,1,pin,0,pin.length);

			ContentValues cv = new ContentValues();
			cv.put("PIN_code", pin);

			updateRecord(mmSocket.getRemoteDevice(), cv);
			Log.d(TAG, mmSocket.getRemoteDevice().getAddress() + " get PIN Code finish");
			
			return;
		}
		
		private void getPinStatus() throws IOException
		{
			// Same framing as getPinCode; byte 1 of the body becomes PIN_enable.
			writeData(GET_PIN_ENABLE);
			byte[] buf = new byte[4];
			int i,len;
			
			while(true) 
			{ 	 
				if(mmInStream.read (buf, 0, buf.length) <= 0) continue;
		    	if(buf[0]  !=(byte)0xcc || buf[1] != (byte)0x55) continue;
		    	else {
		    		if(buf[3] == GET_PIN_ENABLE) break;
		    		if(buf[3] != GET_RSSI_DATA) throw new IOException("get device name fail");
		    		for(i = 0; i < (buf[2]&0xff)-1; i++) mmInStream.read();
		    		}
		    	
					}
			len = (buf[2]-1)&0xff;
			byte[] indata = new byte[len];
			for(i=0;i<indata.length;i++)
					indata[i] = (byte)mmInStream.read(); 
			ContentValues cv = new ContentValues();
			cv.put("PIN_enable", indata[1]);
			
			updateRecord(mmSocket.getRemoteDevice(), cv);
			Log.d(TAG, mmSocket.getRemoteDevice().getAddress() + " get PIN Code finish");
			
			return;
		}
		private  void checkTimer()
		{
			// Checks the first six timer rows pairwise, comparing each against every later row
			// that has a different timer_index. A window whose start lies after its stop crosses
			// midnight and is lengthened by 86,400,000 ms. Both windows are spread over the week
			// by weekDuration and tested with compareRepeart; a clash puts enable 0 into tc.
			ContentValues tc = new ContentValues();
			int tag_current,repeat_current, stTms_current,edTms_current;
			int repeat, stTms, edTms;
            Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
            u = Uri.withAppendedPath(u, "timers/*");
		    Cursor cursor = myContent.query(u, null, null, null, null);
		    cursor.moveToNext();
			for(int pos = 0; pos < 6; pos++)
			{
				// moveToPosition restores the outer row after the inner moveToNext loop has run
				// the cursor past the end.
				if(cursor.moveToPosition(pos))
				{
				     cursor.moveToPosition(pos);
					 tag_current = cursor.getInt(cursor.getColumnIndex("timer_index"));
				     repeat_current = (byte)cursor.getInt(cursor.getColumnIndex("repeat"));
				     stTms_current = cursor.getInt(cursor.getColumnIndex("start"));
				     edTms_current = cursor.getInt(cursor.getColumnIndex("stop"));
					 if(stTms_current > edTms_current)
					 edTms_current += 86400000;
					 while(cursor.moveToNext())
					{
					     if(cursor.getInt(cursor.getColumnIndex("timer_index")) != tag_current)
						 {
						     repeat = (byte)cursor.getInt(cursor.getColumnIndex("repeat"));
					         stTms = cursor.getInt(cursor.getColumnIndex("start"));
					         edTms = cursor.getInt(cursor.getColumnIndex("stop"));
                             if(stTms > edTms)
                        	 edTms += 86400000;
                             int setupstTms = stTms_current;
                             int setupedTms = edTms_current;
							 compareRepeart(weekDuration(repeat_current, setupstTms,setupedTms ), weekDuration(repeat, stTms, edTms));
							 if(compareRepeart(weekDuration(repeat_current, setupstTms,setupedTms ), weekDuration(repeat, stTms, edTms)))
							 tc.put("enable", 0);
						}
			     	}
			     }
			
			}
		   cursor.close();
		}
		private void getAllStatus() throws IOException
		{
			// Unlike the other handshake steps, this one reads the body of every matched frame
			// before checking its command, so RSSI frames are consumed here too. The
			// GET_ALL_STATUS body holds a byte that is not stored, product_id, nfc_enable,
			// nf_outletStatus, timer_outletStatus and the protection bits, followed by 23-byte
			// timer records.
			writeData(GET_ALL_STATUS);
			int len, i;
			byte[] buf = new byte[4];
			while(true )  
			{ 	  
				    if(mmInStream.read(buf, 0 , buf.length) <= 0) continue;
			        if(buf[0]  !=(byte)0xcc || buf[1] != (byte)0x55) continue;
			
				len = (buf[2]-1)&0xff;
				byte[] indata = new byte[len];
				for(i = 0; i < len; i++)
					indata[i] = (byte) mmInStream.read();
				 if(buf[3] == GET_ALL_STATUS){
				          ContentValues cv = new ContentValues();
				          int timerlen, timerset;
				          byte[] timerdata;
				          cv.put("product_id",indata[1]);
				          cv.put("nfc_enable",indata[2]);
				          cv.put("nf_outletStatus",indata[3]);
				          cv.put("timer_outletStatus", indata[4]);
				          cv.put("ground_status",((indata[5] & 0x02) != 0 ? 1:0));
				          cv.put("protect_status",((indata[5] & 0x01) != 0 ? 1:0));
			
				         // All stored timers of the plug are deleted first, so only the timers in
				         // this reply are re-created.
				         myContent.delete(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() + "/timers/*"), null, null);
				         // When the bytes after the six status bytes do not form whole 23-byte
				         // records, one trailing byte is left out. Example: 53 bytes leave 47, of
				         // which 46 are taken as two records; 52 bytes give 46 directly.
				         if((indata.length - 6) % 23 != 0)
		       			 timerlen = indata.length - 7;
			        	else
				   	     timerlen = indata.length - 6;
			        	if(timerlen != 0)
			        	{
			        		timerset = timerlen / 23;
			        		timerdata = new byte[timerlen];
			    			System.arraycopy(indata, 6, timerdata, 0, timerlen);
			    		    // t is not set to the current time. Only its hour and minute change
			    		    // per record, so every start and stop is in milliseconds on the date
			    		    // held by t's other fields.
			    		    Time t = new Time();
	                         boolean hasNullEnd ;
	                         byte namebuf[] = new byte[17];
			    			for(int i1 = 0; i1 < timerset; i1++ )
			    			{
			    				ContentValues tcv = new ContentValues();
			    				// Record layout: index, repeat bits, start hour and minute in BCD,
			    				// stop hour and minute in BCD, enable, then a 16-byte name that
			    				// ends at its first 0x00.
			    				int tag = timerdata[i1*23+0];
			    				tcv.put("dev_Addr",  mmSocket.getRemoteDevice().getAddress());
			    			    tcv.put("timer_index", tag);
			    			    tcv.put("repeat", timerdata[i1*23+1]);
			    			    
			    			    t.hour = bcd_to_num(timerdata[i1*23+2]);
			    			    t.minute = bcd_to_num(timerdata[i1*23+3]);
			    			    tcv.put("start", t.toMillis(false));
			    			    
			    			    t.hour = bcd_to_num(timerdata[i1*23+4]);
			    			    t.minute = bcd_to_num(timerdata[i1*23+5]);
			    			    tcv.put("stop", t.toMillis(false));
			    			    
			    			    tcv.put("enable", timerdata[i1*23+6] == 1 ? 1:0);
			    			    hasNullEnd = false;
			    			    for(int j = 0; j < 16; j++)
			    			    {
	                                 namebuf[j] = timerdata[j+7+i1*23];
			    	            		if(namebuf[j] == 0x00) 
			    	            			hasNullEnd = true;
			    	            	if(hasNullEnd)
			    	            			namebuf[j] = 0x00;
			    			    }
			    			    namebuf[namebuf.length-1] = 0;
			    			    tcv.put("timer_name", new String(namebuf).trim());
			    			    
			    			    Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
			    				u = Uri.withAppendedPath(u, "timers/"+Integer.toString(tag));
			    				Cursor timerCursor = myContent.query(u,null,null,null,null);
			    				if(timerCursor.getCount() > 0)
			    					myContent.update(u, tcv, null, null);
			    				else
			    					myContent.insert(u, tcv);
			    				timerCursor.close();
			    			}
			    			 
			    			checkTimer();
			        	}
		 
						// device_ready 1 is written together with the status values; the RSSI
						// handler and the command receiver act only once it is set.
						cv.put("device_ready", 1);
			        	updateRecord(mmSocket.getRemoteDevice(), cv);
			 
		    			Log.d(TAG, mmSocket.getRemoteDevice().getAddress() + " get all status finish");			
			
		    			 return;
	 
				 }
				 if(buf[3] != GET_RSSI_DATA) throw new IOException("get all status fail");
			 }
		}
		
		/**
		 * Calls cancel() on the given link from a new thread; the run() that found the error
		 * returns right after starting it.
		 */
		private class killSelf extends Thread
		{
			ConnectedThread thread;
			public killSelf(ConnectedThread t)
			{
				thread = t;
			}
			@Override
			public void run() 
			{
				thread.cancel();
			}
			
		}
	}
	// A refresh stays on the main thread, where the device list reads the rows that it changes
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			myContentChangedReceiver.onReceive(context, intent);
		}
	};
	BroadcastReceiver myContentChangedReceiver = new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A refresh drops every link, empties the device list and rebuilds it from the bonded
			// plugs.
			if(intent.getAction().equals("refresh device status"))
			{
				stopAllDeviceConnections();
				svcDevices.clear();
				enumeratePairedDevice();
			}
			else if(intent.getAction().equals("SendCommand"))
			{
				// A SendCommand sends nothing when the plug has no row or its device_ready is 0.
				// Otherwise the code from uriMatcher picks the command, and the current row values
				// are framed by setDeviceState.
				Uri uri = intent.getParcelableExtra("Uri");
				// For PTDeviceCache/<address>/<field>/o_update, segment 0 is PTDeviceCache and
				// segment 1 is the address; timer URIs add the index as segment 3.
				String updateAddress = uri.getPathSegments().get(1);
				ContentResolver content = getContentResolver();
				Uri u = Uri.withAppendedPath(DB_URI, updateAddress );
		        Cursor c = myContent.query(u, null, null, null, null);
		        byte[] output;
		        if(!c.moveToNext()) 
		        {
		        	c.close();
		        } 
		        else 
		        {
                   if(c.getInt(c.getColumnIndex("device_ready")) == 0) { c.close(); } 
		           else 
		           {
		        	Log.d(TAG, "Changed Uri ==> " + uri);
		        	int sw = -1;
		        	switch (uriMatcher.match(uri)) 
		        	{
						case 0:
							// Only plugs with product_id 2 get this command: timer_outletStatus 1
							// sends 0x03, and anything else sends 0x02.
							if(c.getInt(c.getColumnIndex("product_id")) == 2)
							{
								sw = c.getInt(c.getColumnIndex("timer_outletStatus")) == 1 ? 0x03:0x02;
								output = new byte[1];
								output[0] = (byte)sw;
								setDeviceState(updateAddress, SET_TIMER_OUTLET_ST, output);
							}
							break;
						case 1:
							 sw = c.getInt(c.getColumnIndex("nf_outletStatus"));
							 output = new byte[1];
							 output[0] = (byte)sw;
							 setDeviceState(updateAddress, SET_REMOTE_POWER, output);
							
							 break;
						case 2:
							// Resets this link's RSSI counters, sends the new switch value, then
							// blocks the command thread. Because nfcEnable is one flag for all
							// plugs, an acknowledgement from any plug ends the wait.
							sw = c.getInt(c.getColumnIndex("nfc_enable"));
							 SvcDevice sd = findSvcDevice(updateAddress);
							 if(sd != null) 
							 {
								 sd.btConnectedThread.outRangeCnt = 0;
								 sd.btConnectedThread.inRangeCnt = 0;
								 output = new byte[1]; 
			 					 output[0] = (byte)sw;
								 setDeviceState(updateAddress, SET_NEAR_FIELD, output);
								 int  i = 0, j = 0;
								 // Wait for the device acknowledgement, resending every 40 polls
								 while(nfcEnable == 0)
								 {
									 try
									 {
										 Thread.sleep(100);
									 } catch (InterruptedException e)
									 {
										 e.printStackTrace();
									 }
									 i++;
									 j++;
									 if(i >= 40)
									 {
										 output = new byte[1]; 
										 output[0] = (byte)sw;
										 setDeviceState(updateAddress, SET_NEAR_FIELD, output);
										 i = 0;
									 }
									 // After 120 polls of 100 ms the wait gives up at about 12
									 // seconds, with resends at about 4, 8 and 12 seconds.
									 // nfcEnable is cleared afterwards only if the acknowledgement
									 // came.
									 if(j >= 120)
									 {
										 break;
									 }
								 }
								 if(nfcEnable == 1) nfcEnable = 0; 
							 }
							break;
						case 3:
							// The name is copied into a 16-byte buffer, zero-padded when shorter.
							output = new byte[16];
		        		    byte[] nameBuff = c.getString(c.getColumnIndex("device_name")).getBytes();
		        		    
		        		    System.arraycopy(nameBuff, 0, output, 0, nameBuff.length);
		        		    setDeviceState(updateAddress, SET_DEVICE_NAME, output);
		        		    break;
						case 4:
							output = new byte[1];
							output[0] = (byte)c.getInt(c.getColumnIndex("PIN_enable"));
							
						    setDeviceState(updateAddress, SET_PIN_ENABLE, output);
						    break;
						case 5:
						    // Sends the stored blob, which is the four bytes that getPinCode
						    // saved.
						    output = c.getBlob(c.getColumnIndex("PIN_code"));
							
							setDeviceState(updateAddress, SET_PIN, output);

							break;
						case 6:
							// Re-sends one edited timer. bIn tells the plug whether the timer
							// window contains the current time. For an enabled timer, the window
							// is tested against a Time holding only today's weekday and the
							// current clock, and a repeating timer must also have today's bit set.
							// For a disabled timer, bIn reports the outlet's present state
							// instead: nf_outletStatus for product_id 1, timer_outletStatus
							// otherwise.
							Uri lu =  Uri.withAppendedPath(DB_URI,updateAddress + "/timers/"
							+ uri.getPathSegments().get(3));
							Uri du = Uri.withAppendedPath(DB_URI, updateAddress);
							Cursor lc = content.query(lu, null, null, null, null);
							Cursor dc = content.query(du, null, null, null, null);
							lc.moveToNext();
							dc.moveToNext();	
							Time t = new Time();
							t.setToNow();
							Time curTime = new Time();
							curTime.weekDay = t.weekDay;
							curTime.hour = t.hour;
							curTime.minute = t.minute;
							curTime.second = t.second;

							Time startTime = new Time();
							Time endTime = new Time();
							startTime.set(lc.getInt(lc.getColumnIndex("start")));
							endTime.set(lc.getInt(lc.getColumnIndex("stop")));
							int setupstTms = (int) startTime.toMillis(true);
							int setupedTms = (int) endTime.toMillis(true);
							// A start after the stop means the window crosses midnight, so the end
							// moves one day (86,400,000 ms) later; 22:00 to 06:00 becomes 22:00 to
							// 30:00.
							if(setupstTms > setupedTms)
							{
								setupedTms += 86400000;
							}
							byte week;
							byte repeat;
							byte  bIn;
							// Today's bit in the repeat mask: Monday to Saturday use bits 1 to 6
							// and Sunday uses bit 7, matching weekDuration; on a Tuesday this is
							// 2^2 = 4.
							week = (byte)Math.pow(2, t.weekDay == 0 ? 7:t.weekDay);
		    			    repeat = (byte)(lc.getInt(lc.getColumnIndex("repeat")) & 0xff);
							if(lc.getInt(lc.getColumnIndex("enable"))==1) 
							{
								if(repeat == 0)//不重複
								{
									bIn = (byte) ((curTime.toMillis(true) >= setupstTms && curTime.toMillis(true)  < setupedTms) ? 1 : 0);
								}
								else
								{
									bIn = (byte) (((repeat & week) != 0 && (curTime.toMillis(true) >= setupstTms && curTime.toMillis(true) < setupedTms ))? 1:0);
								}
							}
							else 
							{
								if(dc.getInt(dc.getColumnIndex("product_id")) == 1)
								{
									bIn = (byte) (dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1 ? 1 : 0);
								}
								else
								{
									bIn = (byte) (dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1 ? 1 : 0);
								}
							}
							byte nametemp[] = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
		            		byte nameBuf[] = new byte[16];
		            		System.arraycopy(nametemp, 0, nameBuf, 0, nametemp.length);
							// Payload: index, repeat, start hour and minute in BCD, stop hour and
							// minute in BCD, enable, 16 name bytes, then bIn.
							byte[]   od = new byte[24];
							od[0] = (byte)lc.getInt(lc.getColumnIndex("timer_index"));
							od[1] = (byte)lc.getInt(lc.getColumnIndex("repeat"));

							od[2] = asc_to_bcd((byte)startTime.hour); od[3] = asc_to_bcd((byte)startTime.minute);
							od[4] = asc_to_bcd((byte)endTime.hour); od[5] = asc_to_bcd((byte)endTime.minute);
							
							od[6] = (byte)lc.getInt(lc.getColumnIndex("enable"));
							od[7] = nameBuf[0]; od[8] = nameBuf[1]; od[9] = nameBuf[2]; od[10] = nameBuf[3];
							od[11] = nameBuf[4]; od[12] = nameBuf[5]; od[13] = nameBuf[6]; od[14] = nameBuf[7];
							od[15] = nameBuf[8]; od[16] = nameBuf[9]; od[17] = nameBuf[10]; od[18] = nameBuf[11];
							od[19] = nameBuf[12]; od[20] = nameBuf[13]; od[21] = nameBuf[14]; od[22] = nameBuf[15];
							od[23] = bIn;
							setDeviceState(updateAddress, SET_REMOTE_TIMER, od);
							lc.close();
							dc.close();
							break;
							
						case 7:
							
							lu =  Uri.withAppendedPath(DB_URI,updateAddress + "/timers/*");
							// Reading the rows in timer_index order keeps their relative order.
							// Each row is rewritten through its _id URI, because its index is
							// about to change.
							lc = content.query(lu, null, null, null, "timer_index" + " ASC");
			        		int j = 1;
			        		Uri uld;
			        		// Renumber the remaining timers consecutively
			        		while(lc.moveToNext()) 
			        		{
			        			ContentValues cvs = new ContentValues();
			        			cvs.put("timer_index", j);
			        			cvs.put("dev_Addr", uri.getPathSegments().get(1));
			        			cvs.put("enable", lc.getInt(lc.getColumnIndex("enable")));
			        			cvs.put("timer_name", lc.getString(lc.getColumnIndex("timer_name")));
			        			cvs.put("repeat", lc.getInt(lc.getColumnIndex("repeat")));
			        			cvs.put("start", lc.getInt(lc.getColumnIndex("start")));
			        			cvs.put("stop", lc.getInt(lc.getColumnIndex("stop")));
			        			uld = Uri.withAppendedPath(DB_URI, uri.getPathSegments().get(1) +"/timers/" + "_id" + "/" + lc.getInt(lc.getColumnIndex("_id"))) ;
			        			content.update(uld, cvs, null, null);
			        			j++;
			        		}
			        		// The command carries the deleted index, parsed as a decimal from
			        		// segment 3, and the number of rows the query returned; for example,
			        		// deleting timer 2 when two timers remain sends {2, 2}.
			        		output = new byte[2];
			        		
			        		output[0] = Byte.valueOf(uri.getPathSegments().get(3));
			        		
			        		output[1] = (byte)lc.getCount();
			        		setDeviceState(updateAddress, SET_DELETE_TIMER, output);
			        		lu = Uri.withAppendedPath(DB_URI, uri.getPathSegments().get(1) +"/timers/i_update");
			        		postMessage(lu);
			        		lc.close();
			        	    break;
							
						case 8:
							// Sends a newly added timer with SET_ADD_TIMER, framed like an edit.
							// Here bIn compares the current time with start and stop as stored,
							// without moving the end past midnight.
							lu =  Uri.withAppendedPath(DB_URI,  updateAddress + "/timers/" + uri.getPathSegments().get(3));
							du = Uri.withAppendedPath(DB_URI,  updateAddress);
							lc = content.query(lu, null, null, null, null);
							dc = content.query(du, null, null, null, null);
							lc.moveToNext();
							dc.moveToNext();	
							t = new Time();
							t.setToNow();
							curTime = new Time();
							curTime.weekDay = t.weekDay;
							curTime.hour = t.hour;
							curTime.minute = t.minute;
							curTime.second = t.second;

							startTime = new Time();
							endTime = new Time();
							startTime.set(lc.getInt(lc.getColumnIndex("start")));
							endTime.set(lc.getInt(lc.getColumnIndex("stop")));
							week = (byte)Math.pow(2, t.weekDay == 0 ? 7:t.weekDay);
							
							if(lc.getInt(lc.getColumnIndex("enable"))==1) 
							{
								if(lc.getInt(lc.getColumnIndex("repeat")) == 0)//不重複
								{
									bIn = (byte) ((curTime.toMillis(true) >= startTime.toMillis(true) && curTime.toMillis(true)  < endTime.toMillis(true)) ? 1 : 0);
								}
								else
								{
									bIn = (byte) (((lc.getInt(lc.getColumnIndex("repeat")) & week) != 0 && (curTime.toMillis(true) >= startTime.toMillis(true) && curTime.toMillis(true) < endTime.toMillis(true) ))? 1:0);
								}
							}
							else 
							{
								if(dc.getInt(dc.getColumnIndex("product_id")) == 1)
								{
									bIn = (byte) (dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1 ? 1 : 0);
								}
								else
								{
									bIn = (byte) (dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1 ? 1 : 0);
								}
							}
							nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
		            		 nameBuf = new byte[16];
		            		System.arraycopy(nametemp, 0, nameBuf, 0, nametemp.length);
							od = new byte[24];
							od[0] = (byte)lc.getInt(lc.getColumnIndex("timer_index"));
							od[1] = (byte)lc.getInt(lc.getColumnIndex("repeat"));
							od[2] = asc_to_bcd((byte)startTime.hour); od[3] = asc_to_bcd((byte)startTime.minute);
							od[4] = asc_to_bcd((byte)endTime.hour); od[5] = asc_to_bcd((byte)endTime.minute);
							
							od[6] = (byte)lc.getInt(lc.getColumnIndex("enable"));
							od[7] = nameBuf[0]; od[8] = nameBuf[1]; od[9] = nameBuf[2]; od[10] = nameBuf[3];
							od[11] = nameBuf[4]; od[12] = nameBuf[5]; od[13] = nameBuf[6]; od[14] = nameBuf[7];
							od[15] = nameBuf[8]; od[16] = nameBuf[9]; od[17] = nameBuf[10]; od[18] = nameBuf[11];
							od[19] = nameBuf[12]; od[20] = nameBuf[13]; od[21] = nameBuf[14]; od[22] = nameBuf[15];
							od[23] = bIn;
							setDeviceState(updateAddress, SET_ADD_TIMER, od);
							lc.close();
							dc.close();
							break;
							
						case 9:
							// Byte 0 of the payload stays 0, and byte 1 carries nfc_act as set by
							// the RSSI handler.
							output = new byte[2]; 
							output[1] = (byte)c.getInt(c.getColumnIndex("nfc_act"));
						    setDeviceState(updateAddress, SET_RSSI_ACT, output);   
			 			    break;
						default:  break;
					}
		        	/*
		        	 * 資料Query中用完的Cursor記得要close()
		        	 */
		        	
		        	c.close();
		           }
		        }   
			}
		}
		
	};
	
	/**
	 * Frames a command as cc aa, a length byte, the command code and 01, then the payload. The
	 * length counts everything after the length byte, so a one-byte payload gives a 6-byte frame
	 * with length 3. With no payload, the frame is 6 bytes, its length byte is 6 and its last byte
	 * is 0. Unknown plugs are ignored, and the frame goes straight to the plug's ConnectedThread
	 * without the STATE_CONNECTED check in write().
	 */
	private void setDeviceState(String addr, int cmd, byte[] data)
	{
		SvcDevice sd = findSvcDevice(addr);
		if(sd != null)
		{
			byte[] od;
			if(data == null)
			{
				od = new byte[6];
				od[0] = (byte) 0xcc;
				od[1] = (byte) 0xaa;
				od[3] = (byte) (cmd&0xff);
				od[4] = (byte) 0x01;
				od[2] = (byte) (od.length & 0xff);
				sd.btConnectedThread.write(od);
			}
			else
			{
				od = new byte[data.length + 5];
				od[0] = (byte) 0xcc;
				od[1] = (byte) 0xaa;
				od[2] = (byte) ((od.length-3) & 0xff);
				od[3] = (byte) (cmd&0xff);
				od[4] = (byte) 0x01;
				
				System.arraycopy(data, 0, od, 5, data.length);
				sd.btConnectedThread.write(od);
			}
		}
	}
	
	/**
	 * Keeps the device list in step with the system. A plug that becomes bonded is added, given a
	 * row and dialled; one that loses its bond is disconnected and removed, and its row is deleted
	 * with an i_delete broadcast. A link drop for a known plug disconnects it. The adapter turning
	 * off stops everything and empties the list, while turning on restarts the accept loop and
	 * re-reads the bonded plugs.
	 */
	private final BroadcastReceiver systemBTStatusReceiver = new BroadcastReceiver() 
	{
	    		@Override
	    		public void onReceive(Context context, Intent intent) 
	    		{
	    			String action = intent.getAction();    			
	    			Bundle extras = intent.getExtras(); 
	    			
	    			Log.d(TAG, "" +action);
	    			if(	BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) || 
	    				BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) )
	    			{
		        		// Both actions are handled through the bond-state extra; an intent without
		        		// it reads as 0 and takes neither branch.
		        		int st = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE); 
		        		BluetoothDevice  btd = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
		        		if(st == BluetoothDevice.BOND_BONDED)
		        		{
		        			if(!isContains(btd.getAddress()))
		        			{
		        				if(isSupportDevice(btd))
		        				{
		        					if(D)
		        						Log.d(TAG, "Paired Device : " + btd.getAddress() + " Device Name : " + btd.getName());
		        					SvcDevice sd = new SvcDevice();
		        					sd.btdev = btd;
		        					synchronized(svcDevices)
		        					{
		        						svcDevices.add(sd);
		        						if(dbisContentDevice(btd) == 0)
		        						{
		        							insertNewRecord(btd);
		        							//触发数据库insert事件
		        							postMessage(Uri.withAppendedPath(DB_URI, btd.getAddress() +"/i_insert" ));
		        						}
		        						else
		        						{
		        							ContentValues cv = new ContentValues();
		        							cv.put("device_ready", 0);
		        							//更新数据库设备状态
		        							updateRecord(btd, cv);
		        							//触发数据库update事件
		        							postMessage(Uri.withAppendedPath(DB_URI, btd.getAddress() +"/"+ "device_ready" +"/i_update" ));
		        						}
		        					
		        						connect(sd);
		        					}
		        				}
		        			}
		        		}
		        		else if( st == BluetoothDevice.BOND_NONE)
		        		{
		        			if( isContains(btd.getAddress()) )
		        			{
		        				if(isSupportDevice(btd))
		        				{
		        					Log.d(TAG, "Device : " + btd.getAddress() + " Device Name : " + btd.getName() + " no paired!");
		        					synchronized(svcDevices)
		        					{
		        						SvcDevice svcD = findSvcDevice(btd.getAddress());
		        						disconnect(svcD);
		        						svcDevices.remove(svcD);
		            					deleteRecord(btd);
		            					//触发数据库delete事件
		            					postMessage(Uri.withAppendedPath(DB_URI, btd.getAddress() +"/i_delete" ));
		        					}
		        				}
		        			}
		        		}
	    			}
	    			else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action))
	    			{
	    				int st = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
	    				BluetoothDevice  btd = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
	    				
	    				if(isContains(btd.getAddress()) && st == BluetoothAdapter.STATE_DISCONNECTED)
	    				{
	    					synchronized(svcDevices)
	    					{
	    						SvcDevice sd = findSvcDevice(btd.getAddress());
	    						disconnect(sd);
	    					}
	    				}
	    			}
	    			else if(	BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)	)
	    			{
	    				int st = extras.getInt(BluetoothAdapter.EXTRA_STATE);
						if(st == BluetoothAdapter.STATE_TURNING_OFF)
						{
							synchronized (svcDevices) 
							{
								// stopAll() also closes the server socket, so the accept loop
								// ends; STATE_ON later starts a new one.
								stopAll();
								svcDevices.clear();
							}
						}
						else if(st == BluetoothAdapter.STATE_ON)
						{
							startServeThread();
							enumeratePairedDevice();
						}
	    			}  
	    		}
	};
}
