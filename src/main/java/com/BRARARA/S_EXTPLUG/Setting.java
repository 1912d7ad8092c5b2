/*
 * Shows and edits the settings of one device, whose key comes from the "device address" extra and
 * whose row is read from the content provider at DB_URI plus that address. onCreate registers a
 * receiver for "data updated" broadcasts and builds two one-row adapters. The name row opens
 * TimerNameEdit, and the PIN toggle either opens PasswActivity or clears PIN_enable directly.
 * onActivityResult writes the returned values to the provider and broadcasts a "SendCommand"
 * intent with an o_update Uri for each changed column. The receiver closes the screen when the
 * current device's row is gone, reports device_ready 0, or a delete Uri arrives.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

public class Setting extends Activity implements PTDBConstants{

	private final static boolean D = true;
	private final static String TAG = "SettingActivity";
	
	private static final int REQUEST_ENABLE_PIN = 10;
	/**
	 * Code 1 matches readiness updates and code 2 matches deletions; the "*" segment is the device
	 * address, which the receiver compares with currentAddress before matching.
	 */
	private static final UriMatcher uriMatcher;

	public ListView deviceInfo;
	public ListView pinEnable;	
	ContentResolver myContent;
	/**
	 * Static, so every Setting instance and the receiver share one address; it is set in onCreate
	 * and must be set before onStart queries the provider with it.
	 */
	static String currentAddress;
	Uri imagefileUri;
		
	ImageView productImage = null;
	
	Setting_ListViewAdapter deviceInfoAdp;
	Setting_ListViewAdapter pinEnableAdp;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", 1); 
		uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider", "PTDeviceCache/*/i_delete", 2); 
	}

    /**
     * Hands a changed-column Uri, shaped as address/column/o_update, to whatever listens for the
     * "SendCommand" action.
     */
    private void postMessage(Uri uri)
    {
    	Intent i=new Intent();
		i.setAction("SendCommand");
        i.putExtra("Uri", uri);
		sendBroadcast(i);
    }
    
	private BroadcastReceiver controlMessageReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(!intent.getAction().equals("data updated")) return;
			Uri uri=intent.getParcelableExtra("Uri");
			// For a Uri such as DB_URI/PTDeviceCache/<addr>/i_delete the segments are
			// [PTDeviceCache, <addr>, i_delete], so index 1 is the address, and updates for other
			// devices are dropped here.
			String changedAddress = uri.getPathSegments().get(1);
			if(!changedAddress.equals(currentAddress)) return;
			if(D) Log.d(TAG, "Changed Uri ==> " + uri);			
			switch(uriMatcher.match(uri))
			{
			case 1:
				String columnName;
				Uri changedURI;
				Cursor c;
				changedURI = Uri.withAppendedPath(DB_URI, changedAddress);
				c = myContent.query(changedURI, null, null, null, null);
				// No row left for the address means the device is no longer cached, so the screen
				// closes without returning to the list explicitly.
				if(c.moveToNext()==false)
				{
					c.close();

					Setting.this.finish();
				}
				else
				{
					columnName = "device_ready";
					int index = c.getColumnIndex(columnName);
					// A device_ready value of 0 means the device was lost; SINGLE_TOP plus
					// CLEAR_TOP brings back an existing DeviceListActivity and removes the
					// activities above it.
					if(c.getInt(index) == 0)
					{
						if(D) Log.d(TAG, "Device" + currentAddress + " Miss!");
						/* Device miss, back to device list view */
						Intent ii = new Intent(Setting.this, DeviceListActivity.class);
						ii.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(ii);
						Setting.this.finish();
						Toast.makeText(Setting.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
					}
					c.close();
				}
				break;
				
			// A delete Uri for this device always returns to the device list, whatever the
			// provider row holds.
			case 2:/* device remove */
				if(D) Log.d(TAG, "Device remove!");
				/* back to device list view */
				Intent ii = new Intent(Setting.this, DeviceListActivity.class);
				ii.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(ii);						
				Setting.this.finish();
				Toast.makeText(Setting.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
				break;
			}
			
		}

	};

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, 
	                                                    Intent data) 
	{ 
		ContentValues cv;
		// Branches on resultCode, not requestCode, so the returning activity chooses the branch: 1
		// is a new name, 2 is the PIN flag alone, 3 is the flag plus a PIN code.
		switch(resultCode) 
		{ 			
			case 1: 
				byte[] nameRes = data.getByteArrayExtra("namedata");
				cv = new ContentValues();
				// The bytes are decoded with the platform charset and trimmed, and trim drops
				// characters up to U+0020, so "Lamp\0\0" is stored as "Lamp".
				cv.put("device_name", new String(nameRes).trim());
				myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, currentAddress + "/" + "device_name" + "/" + "o_update"));
				// notifyDataSetChanged makes the adapter's getView query the provider again, so
				// the row shows the value just written.
				deviceInfoAdp.notifyDataSetChanged();				
				break; 
			case 2: 
				cv = new ContentValues();
				// The boolean is stored as 1 or 0, and the adapter shows the toggle as checked
				// only for 1.
				cv.put("PIN_enable", (data.getExtras().getBoolean("enableFlag") == true) ? 1 : 0);
				myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, currentAddress + "/" + "PIN_enable" + "/" + "o_update"));
				pinEnableAdp.notifyDataSetChanged();
				break;
			case 3: 
				cv = new ContentValues();
				cv.put("PIN_enable", (data.getExtras().getBoolean("enableFlag") == true) ? 1 : 0);
				cv.put("PIN_code", data.getExtras().getByteArray("pindata"));
				myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, currentAddress + "/" + "PIN_enable" + "/" + "o_update"));
				// Two columns changed, so two separate update broadcasts are sent, one per column.
				postMessage(Uri.withAppendedPath(DB_URI, currentAddress + "/" + "PIN_code" + "/" + "o_update"));
				pinEnableAdp.notifyDataSetChanged();				
				break;
			// RESULT_OK (-1) and RESULT_CANCELED (0) land here, so nothing is written for them.
			default: 				
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(controlMessageReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	
    @Override
	protected void onStart() {
		super.onStart();
		 ImageButton home = (ImageButton)findViewById(R.id.btn_home);
		 home.setBackgroundResource(android.R.drawable.ic_dialog_info);
		 home.setOnClickListener(PTGlobalVar.helpEnterButton);
		 
		 String columnName = "product_id";
		 Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, currentAddress), null ,null, null, null);
		 if(c.moveToNext()){
			 int index = c.getColumnIndex(columnName);
			 int pid = c.getInt(index);

			 // A product_id of 1 selects product_a and any other value selects product_b; with no
			 // row the image stays as it is.
			 productImage.setImageResource((pid == 1 ) ? R.drawable.product_a : R.drawable.product_b);
		 }
		 c.close();
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, or the later
		// setFeatureInt call fails.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.setting);
		// set custom title bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.activity_test_title_bar);
		TextView title_text = (TextView) findViewById(R.id.titleitem);
		title_text.setText("Device Setting");
		/* disable add and edit button */
		Button bodyBtnAdd = (Button) findViewById(R.id.addbutton);
		bodyBtnAdd.setVisibility(View.INVISIBLE);
		Button bodyBtnEdit = (Button) findViewById(R.id.editButton);
		bodyBtnEdit.setVisibility(View.INVISIBLE);
		
		//Get current device address
		currentAddress=(String)getIntent().getExtras().get("device address");
		
		myContent=getContentResolver();
		
		registerReceiver(controlMessageReceiver, new IntentFilter("data updated"));
		deviceInfo=(ListView)findViewById(R.id.list1);
		pinEnable=(ListView)findViewById(R.id.list2);

		// Both adapters read the same device row and each shows one row; the field setting picks
		// which column is displayed.
		deviceInfoAdp=new Setting_ListViewAdapter(this, currentAddress);
		deviceInfoAdp.setSettingField(Setting_ListViewAdapter.DEVICE_INFO_FIELD);

		pinEnableAdp=new Setting_ListViewAdapter(this, currentAddress);
		pinEnableAdp.setSettingField(Setting_ListViewAdapter.DEVICE_PIN_FIELD);
		
		productImage=(ImageView)findViewById(R.id.custom_Image);		
		productImage.setDrawingCacheEnabled(true);
		
		deviceInfo.setAdapter(deviceInfoAdp);
		pinEnable.setAdapter(pinEnableAdp);
		
		deviceInfo.setOnItemClickListener(
                new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id)
                    {
                    	// Reads the current name again so TimerNameEdit starts from the stored
                    	// value; its resultCode 1 is handled in onActivityResult.
                    	Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null,
                    								null,null);
                    	c.moveToNext();
                    		
                    		Intent intent = new Intent( Setting.this, TimerNameEdit.class ); 
                    		intent.putExtra( "namedata", c.getString(c.getColumnIndex("device_name")));
                    		startActivityForResult( intent,1 ); 
                    	
                        c.close();
                    }
                });
		
		pinEnableAdp.setButtonOnChengedListener(toggleButtonChanged);		
	}	
	
	/**
	 * The branch follows the stored PIN_enable value, not checkState, so the provider stays the
	 * source of truth for the toggle.
	 */
	private Setting_ListViewAdapter.EventListener toggleButtonChanged = new Setting_ListViewAdapter.EventListener(){
		@Override
		public void buttonChangedListener(View v, boolean checkState){
			ToggleButton btn = (ToggleButton) v;
			Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);				
			c.moveToNext();
			int index = c.getColumnIndex("PIN_enable");		
			if( c.getInt(index) == 0)
			{
				Intent intent = new Intent(Setting.this, PasswActivity.class);
				startActivityForResult(intent, REQUEST_ENABLE_PIN);
				// The toggle is reset to unchecked and only shows enabled once result 2 or 3
				// writes PIN_enable and getView reads it again.
				btn.setChecked(false);						
			} 
			else 
			{				
				ContentValues cv = new ContentValues();
				cv.put("PIN_enable", 0);
				myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, currentAddress + "/" + "PIN_enable" + "/" + "o_update"));
				// After PIN_enable is cleared the toggle is unchecked here too; the adapter is not
				// refreshed in this branch.
				btn.setChecked(false);
			}
			c.close();							
		}
	};
}
