/*
 * Shows the cached accessory list from the device content provider, starts and binds the Bluetooth
 * devices service, and decides what a tapped row does from its state. A row whose device is not
 * ready asks the service to connect by MAC; a ready row opens the detail page, or the settings
 * page in edit mode, after an optional PIN check. Both navigation paths store the row's MAC and
 * product id in PTGlobalVar, which onStart clears and HelpView reads. A "data updated" broadcast
 * carrying a provider Uri drives list refreshes and swaps the list with the "no device" view when
 * the list is empty.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;
import com.BRARARA.S_EXTPLUG.PTDeviceService.BluetoothDevicesService;
import com.BRARARA.S_EXTPLUG.PTDeviceService.IService;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends Activity implements PTDBConstants{

    // Debugging
    private static final String TAG = "DeviceListActivity";
    /**
     * D gates the debug logging in the broadcast receiver.
     */
    private static final boolean D = true;
    
    ContentResolver DeviceListContent;
    
    // Member fields
    Main_ListViewAdapter listViewAdapter;
	private Button btn_refresh;
	
	/**
	 * Maps a changed provider Uri to the code the receiver switches on, where "*" matches one path
	 * segment. Codes 0 to 2 refresh the list; code 3, a device name update, matches but falls to
	 * the receiver's default and does nothing.
	 */
	private static final UriMatcher   uriMatcher;
	static{
	     uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	       
	     uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", 0);
	     uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider", "PTDeviceCache/*/i_delete", 1);
	     uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider", "PTDeviceCache/*/i_insert", 2);
	     uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider", "PTDeviceCache/*/device_name/o_update", 3);
	    }
	/**
	 * Toggled by the edit button and reset on each resume; it picks the settings page over the
	 * detail page on a tap, including after a PIN check.
	 */
	private boolean isEditMode = false;
	private Dialog logoDialog ; 
		
	int timerResumer = 0;
	private Button btn;
	/**
	 * True while the refresh button may send; cleared on each send and set back by a timer 2000 ms
	 * later.
	 */
	boolean refreshTimeout = true;
	
    /**
     * Broadcasts the "refresh device status" action; this activity only sends it and does not
     * listen for it.
     */
    private void postRefreshMessage(){
    	
    	Intent i = new Intent();
		i.setAction("refresh device status");
		sendBroadcast(i);
		
    }
    
	/**
	 * Stays null until the binding connects and again after a disconnect, so every caller must
	 * check it, as the row click does.
	 */
	IService mService = null;
    boolean mBound;
    private ServiceConnection ServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IService.Stub.asInterface(service);
			mBound = true;
		}
	};

	
	 /**
	  * Undoes the binding and receiver registration made in onCreate; the service was also
	  * started, so unbinding alone does not stop it.
	  */
	 @Override
	public void onDestroy() {
		super.onDestroy();

	        
	         unbindService(ServiceConn);
	        unregisterReceiver(devicelistMessageReceiver);
	        if(logoDialog != null)
				{logoDialog.dismiss();
				logoDialog = null;}
	 }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_test_activity01);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
    	((TextView)findViewById(R.id.titleitem)).setText("Accessories");
    	btn_refresh = (Button) findViewById(R.id.Refreshbutton);
    	
        Button btn_add = (Button) findViewById(R.id.addbutton);
    	btn_add.setVisibility(View.INVISIBLE);
    	btn_refresh.setBackgroundResource(R.drawable.refresh_press);
    	isEditMode = false;    
    	Button btn = (Button) findViewById(R.id.editButton);
    	btn.setBackgroundResource(R.drawable.dev_edit_sel);
    	btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isEditMode = !isEditMode;
				
				listViewAdapter.setEditMode(isEditMode);
			}
		});
        //---------------------------------------------------
        // Get local Bluetooth adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // The enable prompt is started without asking for a result, so the list keeps loading
        // whatever the user answers.
        if(!mBluetoothAdapter.isEnabled())
        {
        	Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	startActivity(i);
        }    
        
        //----------------------------------------------------
    	Intent i = new Intent(this, BluetoothDevicesService.class);
        
        // Starting the service as well as binding it keeps it running after onDestroy unbinds.
        startService(i);
        bindService(i, ServiceConn, BIND_AUTO_CREATE);

        DeviceListContent = this.getContentResolver();
        //  Already paired and found device listView
        ListView devicelist = (ListView) findViewById(R.id.deviceList);
        devicelist.setSmoothScrollbarEnabled(true);
        listViewAdapter = new Main_ListViewAdapter(this, devicelist);
        devicelist.setAdapter(listViewAdapter);
        

		devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) 
			{
				Main_ListViewAdapter.ViewHolder holder = (Main_ListViewAdapter.ViewHolder) view.getTag();
				String pre = "address : ";
				String addr = "00:00:00:00:00:00";
				// The MAC is read back from the row text: it starts with "address : " (10
				// characters), so substring(10, 27) takes the 17 characters of a MAC in
				// xx:xx:xx:xx:xx:xx form.
				String macString = holder.tx_mac.getText().toString().substring(pre.length(), pre.length()+addr.length());

				Uri row_uri = Uri.withAppendedPath(DB_URI, macString);
				// The row Uri is DB_URI with the MAC appended, so at most one device row is
				// expected; if none matches, nothing happens but closing the cursor.
				Cursor c = getContentResolver().query(row_uri, null, null, null, null);
				if(c.moveToNext())
				{
					boolean readyFlag = (c.getInt( c.getColumnIndex("device_ready")) == 0) ? false : true;
					
					
					// An unready device is not opened; the service is asked to connect instead,
					// and the row is redrawn when a device_ready update Uri is broadcast.
					if(!readyFlag)
					{
						try {
							if(mService != null)
								{
									mService.startConnection(c.getString(c.getColumnIndex("MAC_Addr"))); 	
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						c.close();
					}
					else
					{
						boolean PIN_enable = (c.getInt(c.getColumnIndex("PIN_enable")) == 1);
						// With a PIN the cursor is passed to the dialog still open, because the Ok
						// handler reads PIN_code from it and closes it there.
						if(PIN_enable)
						{
							PopupPinCheckDialog(c);
							
						}else
						{
							if(isEditMode)
							{
								EntryDeviceSettingView(c);
								c.close();
							}else
							{
								EntryDetailView(c);
								c.close();
							}
						}
					}


				}
				else c.close();
			}
		  }); 
		
		
		// Registered here and unregistered in onDestroy, so updates keep arriving while another
		// activity is in front.
		this.registerReceiver(devicelistMessageReceiver, new IntentFilter("data updated")); 
		
		// Shows the logo dialog for 3 seconds, since popupLogo multiplies showtime by 1000.
		popupLogo(this, 3);
		
		
		// Swaps the list for the "no device" view when the adapter has no rows; the receiver
		// repeats this check after each delete and insert.
		if(listViewAdapter.getCount() <= 0)
		{
			View listV = findViewById(R.id.deviceList);
			View noDev = findViewById(R.id.no_device);
			listV.setVisibility(View.INVISIBLE);
			noDev.setVisibility(View.VISIBLE);
					
		}else
		{
			View listV = findViewById(R.id.deviceList);
			View noDev = findViewById(R.id.no_device);
			listV.setVisibility(View.VISIBLE);
			noDev.setVisibility(View.INVISIBLE);
			
		}
    }
    
    private BroadcastReceiver devicelistMessageReceiver =
            new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context mContext, Intent mIntent) {
			    	if(mIntent.getAction().equals("data updated"))
			    	{
			    		// The Uri extra names the provider row that changed and is matched against
			    		// the patterns registered in the static block.
			    		Uri tempUri = mIntent.getParcelableExtra("Uri") ;
			    		if(D) Log.d(TAG, "Changed Uri ==> " + tempUri);
			    		
			    		switch(uriMatcher.match(tempUri))
			    		{
			    		case 0:	// something ready, list need update
			    			if(D) Log.d(TAG, "Ready be set!");
			    			listViewAdapter.notifyDataSetChanged();
			    			break;
			    		case 1:	// something delete, list need update
			    			if(D) Log.d(TAG, "Remove device!");
			    			// After a delete the adapter's current count decides whether the empty
			    			// placeholder replaces the list.
			    			if(listViewAdapter.getCount() <= 0)
			    			{
			    				View listV = findViewById(R.id.deviceList);
			    				View noDev = findViewById(R.id.no_device);
			    				listV.setVisibility(View.INVISIBLE);
			    				noDev.setVisibility(View.VISIBLE);
			    						
			    			}else
			    			{
			    				View listV = findViewById(R.id.deviceList);
			    				View noDev = findViewById(R.id.no_device);
			    				listV.setVisibility(View.VISIBLE);
			    				noDev.setVisibility(View.INVISIBLE);
			    				
			    			}
			    			listViewAdapter.notifyDataSetChanged();
			    			break;
			    			
			    		case 2:	// found new device and inserted into DB, list need update
			    			if(D) Log.d(TAG, "Insert new!");
			    			if(listViewAdapter.getCount() <= 0)
			    			{
			    				View listV = findViewById(R.id.deviceList);
			    				View noDev = findViewById(R.id.no_device);
			    				listV.setVisibility(View.INVISIBLE);
			    				noDev.setVisibility(View.VISIBLE);
			    						
			    			}else
			    			{
			    				View listV = findViewById(R.id.deviceList);
			    				View noDev = findViewById(R.id.no_device);
			    				listV.setVisibility(View.VISIBLE);
			    				noDev.setVisibility(View.INVISIBLE);
			    				
			    			}
			    			listViewAdapter.notifyDataSetChanged();
			    			break;
			    			default:
			    				break;
			    		}
			    	}
			    }
	};

	@Override
	protected void onStart() {
		
		super.onStart();
		
		// clean the notification
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
	    // Opening the list clears all notifications this app has posted.
	    notificationManager.cancelAll();
	    
	    // The listener is set again on each start, replacing the previous one.
	    btn_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks within 2000 ms of the last send are ignored: clicks at 0 s, 1 s and 2.5 s
				// send two refreshes.
				if(refreshTimeout)
				{
					postRefreshMessage();
					refreshTimeout = false;
					Timer refreshTimer = new Timer();
					TimerTask RefreshTimeoutTask = new TimerTask(){
						@Override
						public void run(){
							refreshTimeout = true;
						}
					};
					refreshTimer.schedule(RefreshTimeoutTask, 2000);
				}
			}
		});
	    
	    ImageButton helpBtn = (ImageButton) findViewById(R.id.btn_home);
		helpBtn.setBackgroundResource(android.R.drawable.ic_dialog_info);
		helpBtn.setOnClickListener(PTGlobalVar.helpEnterButton);
		
		// Returning to the list clears the selected device, so currentPID stays -1 until a row is
		// opened again.
		PTGlobalVar.currentPID = -1;
		PTGlobalVar.currentMAC = null;

	}

	@Override
	protected void onStop() {
		super.onStop();

	
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resuming reloads the rows and leaves edit mode, so a return from a child page always
		// starts in normal mode.
		listViewAdapter.notifyDataSetChanged();
		isEditMode = false;
		listViewAdapter.setEditMode(isEditMode);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning false keeps the options menu from showing.
		return false;
	}


	/**
	 * Reads the row from a cursor the caller still owns, and sets the globals the next page and
	 * HelpView use; a product_id of 2 selects the strip help pages.
	 */
	private void EntryDetailView(Cursor c) 
	{
		Intent i = new Intent(this, MainPage.class);
		
		i.putExtra("device address", c.getString(c.getColumnIndex("MAC_Addr")));
		PTGlobalVar.currentMAC = c.getString(c.getColumnIndex("MAC_Addr"));
		PTGlobalVar.currentPID = c.getInt(c.getColumnIndex("product_id"));
		startActivity(i);	
	}
	
	private void EntryDeviceSettingView(Cursor c) 
	{
		Intent intent = new Intent(this, Setting.class);
		
		intent.putExtra("device address", c.getString(c.getColumnIndex("MAC_Addr")));
		PTGlobalVar.currentMAC = c.getString(c.getColumnIndex("MAC_Addr"));
		PTGlobalVar.currentPID = c.getInt(c.getColumnIndex("product_id"));
		startActivity(intent);
	}

	private void PopupPinCheckDialog(Cursor dataCursor)
	{
		
    	LayoutInflater factory = LayoutInflater.from(DeviceListActivity.this);
    	
        final View textEntryView = factory.inflate(R.layout.pincheck, null);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
        
        builder.setCancelable(false);
		builder.setTitle("Request Pin Code");
		builder.setMessage("Please input:");
		builder.setView(textEntryView);
		builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								final Cursor deviceCursor = dataCursor;
								EditText te = (EditText)textEntryView.findViewById(R.id.pinEdit);
								// The stored PIN is a blob whose first four bytes are formatted as
								// decimal numbers and joined: {1,2,3,4} gives "1234" and
								// {12,0,0,5} gives "12005". The typed text must match exactly, and
								// the cursor is closed on either outcome, so a wrong PIN needs a
								// new tap.
								byte[] pin = deviceCursor.getBlob(deviceCursor.getColumnIndex("PIN_code"));
								String pin_str = String.format("%d%d%d%d", pin[0],pin[1],pin[2],pin[3]);
								if(pin_str.equals(te.getText().toString()))
								{
									dialog.dismiss();
									if(isEditMode)
									{
										EntryDeviceSettingView(deviceCursor);
									}else
									{
										EntryDetailView(deviceCursor);
									}
								}
								else
								{
									Toast.makeText(DeviceListActivity.this, "PIN Code incorrect !!", Toast.LENGTH_LONG).show();;
								}
								deviceCursor.close();
								
							}

						});
        
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final Cursor deviceCursor = dataCursor;
				deviceCursor.close();
			}
		});
		builder.setNegativeButton("Cancel",null);
	    
	    AlertDialog pinCheckDialog = builder.create();
	    // Brings the soft keyboard up as soon as the dialog opens, ready for the PIN field.
	    pinCheckDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    pinCheckDialog.show();
	    
	}


	/**
	 * Replaces any logo dialog still showing, titles the new one with the app's version name, and
	 * schedules a Timer to dismiss it after showtime seconds, so a value of 3 becomes 3000 ms.
	 */
	private void popupLogo(Context mContext, int showtime) {

		String	mVersionName = null;

		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			mVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}


		if(logoDialog != null)
		{logoDialog.dismiss();
		logoDialog = null;}
		logoDialog = new Dialog(this);

		logoDialog.setContentView(R.layout.logo);
		logoDialog.setTitle(mVersionName.toString());
		logoDialog.show();
	
		
		Timer timer = new Timer();
		
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() 
			{
			    if(logoDialog != null)
			    {
			    	logoDialog.dismiss();
			    	logoDialog = null;
			    }
			    
			}
			
		};
		timer.schedule(task, showtime*1000); 
	}

}
