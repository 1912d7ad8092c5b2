/*
 * Runs the control page for a single power-outlet device, identified by the MAC address passed in
 * the "device address" extra. onCreate looks up the device's product_id, picks one of two layouts
 * and binds the toggle buttons that exist for that product; product 1 leaves the ground, surge,
 * second-outlet and timer-status fields null. onResume and setModeString read the device row and
 * its timers through the content resolver and show each outlet's mode and on/off state. Click
 * listeners write changes back to the provider and broadcast a "SendCommand" intent carrying an
 * o_update Uri. A "data updated" receiver matches incoming Uris against uriMatcher and refreshes
 * only the affected views, or returns to the device list when the device is removed or no longer
 * ready.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;
import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDevicesConstants;

public class MainPage extends Activity implements PTDBConstants, PTDevicesConstants {
    // Debugging
    private static final String TAG = "DetailView"; private static final boolean D = true;
    
    /**
     * Status and mode toggles bound in onCreate; for product 1, iv_ground, iv_protect,
     * btn_TimerInstant and tv_timer_status stay null, so every later use of them is null-checked.
     */
    ToggleButton iv_ground,iv_protect,btn_NFInstant,btn_timer_Enter,btn_TimerInstant,tv_power_status,tv_timer_status,btn_nfc_Enter;
    /**
     * tView is the custom title bar text, looked up in onCreate and again in onResume before the
     * device name is written to it.
     */
    LinearLayout layout; int pid;TextView tView;

    
    
    //Database URI Matcher settings
    private static final UriMatcher uriMatcher;
    //Database connection interface
    private ContentResolver myContent = null;

    //Current activity device info
    private String currentAddr = null;  
 
    //Select device button
    Button btn; 
    
    //Block multiple device list start
    private boolean startingDeviceList = false;
    
 
    //URI template settings
    static {
        // Each pattern maps a changed-data Uri to the code that the receiver switches on; '*'
        // matches any single path segment and '#' only a numeric one. Codes 1 and 7 get the same
        // handling in the receiver, so a numeric timer id gives the same refresh whichever of the
        // two it matches.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        //  update nfc_status
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/nfc_enable/i_update",0); 
        //  update timers status
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timers/*/i_update",1);
        //  update timer status
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/devices/update/*/timer_outletStatus",2);
        //  update disconnect status
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/device_ready/i_update",3);
        //  update protect status
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/protect_status/i_update",4);
        //  update ground status
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/ground_status/i_update",5);       
        //  delete the device
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/i_delete",6);
        //  update a single timer
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timers/#/i_update",7);
        
        // Code 8: the timer outlet's on/off state changed.
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/timer_outletStatus/i_update",8);
        
        // Code 9: the NR outlet's on/off state changed.
        uriMatcher.addURI("com.BRARARA.S_EXTPLUG.PTDeviceProvider","PTDeviceCache/*/nf_outletStatus/i_update",9);
    }
   


    //Broadcast message
    private void postMessage(Uri uri){
        // Sends the changed-data Uri, whose last segment is o_update and whose previous segment
        // names the column, to whatever listens for "SendCommand".
        Intent i = new Intent(); 
        i.setAction("SendCommand"); 
        // Limits delivery to this app's own package.
        i.setPackage(getPackageName());
        i.putExtra("Uri",uri);
        this.sendBroadcast(i);
    }
    

	/**
	 * Works out and shows the mode of one outlet from the device row and all its timers.
	 * timer_status is true if any timer has enable == 1. For OUTLET_NFC, NFC takes precedence;
	 * otherwise timers give Timer Control only for product 1, so nfc_enable=0 with one enabled
	 * timer gives Timer Control on product 1 but Instant on product 2. For OUTLET_TIMER, only
	 * product 2 is updated, choosing Timer Control when any timer is enabled and Instant
	 * otherwise.
	 */
	@SuppressWarnings("deprecation")
	private void setModeString(int outletNo){
		Uri u = Uri.withAppendedPath(DB_URI, currentAddr);  
        Cursor dc = myContent.query(u,null,null,null,null), tc;
        // Both cursors are opened before the device row is checked, so every exit path below
        // closes both of them.
        u = Uri.withAppendedPath(u, "timers/*");
        tc = myContent.query(u,null,null,null,null);
        int modeNo = OUTLET_MODE_INSTANT;
        boolean nfc_status = false, timer_status = false;
        	if(dc.moveToNext()){
        		if(dc.getInt(dc.getColumnIndex("nfc_enable")) == 1)  {nfc_status =true;}// NFC status from DB
        		while(tc.moveToNext()){
        			if(tc.getInt(tc.getColumnIndex("enable")) == 1){
        				timer_status =true;
        			}
        		}
        		switch(outletNo){
        		case OUTLET_NFC:
        			if(nfc_status)     {modeNo = OUTLET_MODE_NFCONTROL;}
        		    else if(timer_status && 
        		    		dc.getInt(dc.getColumnIndex("product_id"))==1)     {modeNo = OUTLET_MODE_TIMER;}
        			switch(modeNo){
        				case OUTLET_MODE_INSTANT:
        					//Instant Mode
        					tv_power_status.setTextOn("Instant");
        		        	// A ToggleButton shows textOn or textOff depending on its checked
        		        	// state; setting both to the same label keeps the mode name visible
        		        	// whatever the outlet's on/off state, and setText refreshes the shown
        		        	// text at once.
        		        	tv_power_status.setTextOff("Instant");
        					tv_power_status.setText("Instant");
        					btn_NFInstant.setChecked(true);
        					// The ctrl_0x panels mark the selected mode: the chosen panel gets
        					// control_select_bg and the others in the same outlet's group are
        					// cleared to transparent.
        					findViewById(R.id.ctrl_03).setBackgroundResource( R.drawable.control_select_bg);
        					findViewById(R.id.ctrl_01).setBackgroundColor(Color.TRANSPARENT);
        					btn_nfc_Enter.setChecked(false);
        					// The timer button and the ctrl_02 panel belong to the first outlet
        					// only on product 1; on product 2 they belong to the second outlet and
        					// are set by the OUTLET_TIMER branch instead.
        					if(dc.getInt(dc.getColumnIndex("product_id"))==1){
        						btn_timer_Enter.setChecked(false);
        						findViewById(R.id.ctrl_02).setBackgroundColor(Color.TRANSPARENT);
        					}
        					// Returns right after closing, so the close at the end of the method
        					// is not reached twice.
        					dc.close();tc.close();return;
        				case OUTLET_MODE_NFCONTROL:
        					//NR-Control Mode
        					tv_power_status.setTextOn("NRControl");
        		        	tv_power_status.setTextOff("NRControl");
        					tv_power_status.setText("NRControl");
        					btn_NFInstant.setChecked(false);
        					btn_nfc_Enter.setChecked(true);
        					findViewById(R.id.ctrl_01).setBackgroundResource( R.drawable.control_select_bg);
        					findViewById(R.id.ctrl_03).setBackgroundColor(Color.TRANSPARENT);
        					if(dc.getInt(dc.getColumnIndex("product_id"))==1){
        						btn_timer_Enter.setChecked(false);
        						findViewById(R.id.ctrl_02).setBackgroundColor(Color.TRANSPARENT);
        					}
        					dc.close();tc.close();return;
        				case OUTLET_MODE_TIMER:
        					//Timer Control Mode
        					tv_power_status.setTextOn("Timer Control");
        		        	tv_power_status.setTextOff("Timer Control");
        					tv_power_status.setText("Timer Control");
        					btn_NFInstant.setChecked(false);
        					btn_nfc_Enter.setChecked(false);
        					if(dc.getInt(dc.getColumnIndex("product_id"))==1){
        						btn_timer_Enter.setChecked(true);
        						findViewById(R.id.ctrl_02).setBackgroundResource( R.drawable.control_select_bg);
        					}
        					findViewById(R.id.ctrl_01).setBackgroundColor(Color.TRANSPARENT);
        					findViewById(R.id.ctrl_03).setBackgroundColor(Color.TRANSPARENT);
        					dc.close();tc.close();return;
        			}
        			break;
        		case OUTLET_TIMER:
        			// For other products outlet 1 is left unchanged; NR-Control mode cannot happen here,
        			// so only Instant and Timer Control apply.
        			if(dc.getInt(dc.getColumnIndex("product_id")) == 2){
        				// Any enabled timer puts the second outlet into Timer Control; otherwise
        				// it stays Instant.
        				if(timer_status){ modeNo = OUTLET_MODE_TIMER;}
        				switch(modeNo){
    					case OUTLET_MODE_INSTANT:
    						//Instant Mode
    						
    						tv_timer_status.setTextOn("Instant");
    			        	tv_timer_status.setTextOff("Instant");
    						tv_timer_status.setText("Instant");
    						btn_timer_Enter.setChecked(false);
    						btn_TimerInstant.setChecked(true);
    						findViewById(R.id.ctrl_04).setBackgroundResource( R.drawable.control_select_bg);
    						findViewById(R.id.ctrl_02).setBackgroundColor(Color.TRANSPARENT);
    						
    						break;
    					case OUTLET_MODE_TIMER:
    						//Timer Control Mode
    						tv_timer_status.setTextOn("Timer Control");
    			        	tv_timer_status.setTextOff("Timer Control");
    						tv_timer_status.setText("Timer Control");
    						btn_timer_Enter.setChecked(true);
    						btn_TimerInstant.setChecked(false);
    						findViewById(R.id.ctrl_02).setBackgroundResource(R.drawable.control_select_bg);
    						findViewById(R.id.ctrl_04).setBackgroundColor(Color.TRANSPARENT);
     						break;
    					default:break;
    					}
        			}
        			break;
        		}
        		
        		// Reached after the OUTLET_TIMER branch, and for any outletNo matching neither
        		// case.
        		dc.close();tc.close();		
        	
        		
        		
           } 
        	else {dc.close();tc.close();}
    }
	
    @Override
    public void onStop(){
    	super.onStop();
    }
    //Finalize
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(controlMessageReceiver);
    	myContent = null; currentAddr = null;
    }
    
     
    //Page refresh hook
    @SuppressWarnings("deprecation")
	@Override
    public void onResume(){
    	// Reloads the whole device row every time the page comes to the front, for example on
    	// return from TimerList, then refreshes outlet states, both modes, the ground and surge
    	// indicators and the title.
    	super.onResume();
    	Uri u = Uri.withAppendedPath(DB_URI, currentAddr);  
        Cursor c = myContent.query(u,null,null,null,null);
         if(!c.moveToNext()){
        	c.close(); 
        }else{
        	// tv_timer_status is null on product 1, which has no second outlet status.
        	if(tv_timer_status!=null){tv_timer_status.setChecked( (c.getInt(c.getColumnIndex("timer_outletStatus")) == 1)   );}
            tv_power_status.setChecked((c.getInt(c.getColumnIndex("nf_outletStatus")) == 1));
            
            // The OUTLET_TIMER call changes nothing unless product_id is 2.
            setModeString(OUTLET_NFC);setModeString(OUTLET_TIMER);
    	   
            updateGround((c.getInt(c.getColumnIndex("ground_status"))==1));
            updateSurge(((c.getInt(c.getColumnIndex("protect_status"))==1)));
            
            
            tView=(TextView) findViewById(R.id.titleitem);
            // A device name that is empty after trimming falls back to the default title
            // "S-ExtPlug".
            if("".equals( c.getString(c.getColumnIndex("device_name")).toString().trim() )){tView.setText("S-ExtPlug");}else{
        	 tView.setText(c.getString(c.getColumnIndex("device_name")));
            }
            c.close();
        }
    	
    }
    
    //Message receiver
    private BroadcastReceiver controlMessageReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The changed-data Uri arrives as the "Uri" extra of a "data updated" broadcast.
            if(intent.getAction().equals("data updated")){
                Uri recUri = intent.getParcelableExtra("Uri");
                // In the matched patterns the path is PTDeviceCache/<address>/..., so segment 1 is
                // the device address; updates for other devices are ignored.
                String changedAddress = recUri.getPathSegments().get(1);
                if(changedAddress.equals(currentAddr)){
                    if(D)Log.d(TAG,"Changed Uri ==> " + recUri);
                    int i=0;
                    for(String s : recUri.getPathSegments()){
                        if(D)Log.d(TAG,"Path Segment " + i++ + " ==> " + s);
                    }
                    switch(uriMatcher.match(recUri)){
                    // NFC enable changed: only the first outlet's mode depends on it.
                    case 0:
                    	setModeString(OUTLET_NFC);
                    	break;
                    case 1:
                    // Timer changes can alter both outlets: on product 1 timers drive the first
                    // outlet's mode, on product 2 the second's.
                    case 7:
                    	setModeString(OUTLET_TIMER);setModeString(OUTLET_NFC);
                        break;                 
                    case 3:
                    	// disconnect from device list
                    	if(!startingDeviceList){
                        	startingDeviceList = true;
                        	Uri u = Uri.withAppendedPath(DB_URI, changedAddress);
                        	Cursor c = myContent.query(u,null,null,null,null);
                        	 // With no row left for the device, the page just closes without
                        	 // opening the list.
                        	 if(!c.moveToNext()){
                        		c.close(); 
                        		finish();
                        		break;
                        	 }
                            if(c.getInt(c.getColumnIndex("device_ready")) == 0){
                            	if(D)Log.d(TAG,"Device"+currentAddr+" Miss!");
                               	Intent ii = new Intent(MainPage.this,DeviceListActivity.class);
                            	// CLEAR_TOP with SINGLE_TOP brings an existing device list to the
                            	// front and clears the activities above it, instead of stacking a
                            	// new list.
                            	ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            	startActivity(ii);
                                finish();
                                Toast.makeText(MainPage.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
                            }   
                            c.close();
                    	}
                        break;
                    case 4:
					    //update surge status
                    	{Uri u = Uri.withAppendedPath(DB_URI, changedAddress);
                    	Cursor c = myContent.query(u,null,null,null,null);
                    	// An empty result means the device row is gone; the view is left as it is.
                    	if(c.getCount() == 0){
                    		c.close(); 
                    		break;
                    	}
                        c.moveToNext();
                        updateSurge(c.getInt(c.getColumnIndex("protect_status")) == 1);
                            
                        c.close();}
						break;
                    case 5:
                        //update ground status
                    	{Uri u = Uri.withAppendedPath(DB_URI, changedAddress);  
                    	Cursor c = myContent.query(u,null,null,null,null);
                    	 if(c.getCount() == 0){
                     		c.close(); 
                     		break;
                     	 }
                         c.moveToNext();
                         updateGround((c.getInt(c.getColumnIndex("ground_status"))==1));
                        c.close(); }
                        break;
                    case 6:// finish and back to device list
                    	if(D)Log.d(TAG,"Device remove!");
                    	if(!startingDeviceList){
                        	startingDeviceList = true;
                        	Intent ii = new Intent(MainPage.this,DeviceListActivity.class);
                            ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(ii); 
                            finish();
                            Toast.makeText(MainPage.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
                    	}
                        break;
                    // On product 1 the timer outlet state affects the first outlet's mode display;
                    // on other products it belongs to the second outlet.
                    case 8:
                    	Uri du = Uri.withAppendedPath(DB_URI, changedAddress);  
                    	Cursor dc = myContent.query(du,null,null,null,null);
                    	if(dc.getCount() == 0){
                    		dc.close(); 
                    		break;
                    	}
                    	dc.moveToNext();
                    	if(tv_timer_status!=null){tv_timer_status.setChecked(dc.getInt(dc.getColumnIndex("timer_outletStatus"))==1);}                    	   
                    	if(dc.getInt(dc.getColumnIndex("product_id"))==1){ //For timer panel
                    		setModeString(OUTLET_NFC);                    		
                    	}else{
                        	setModeString(OUTLET_TIMER);            	
                    	}
                    	dc.close();
                    	break;
                    case 9:
                    	Uri u2 = Uri.withAppendedPath(DB_URI, changedAddress);
                    	Cursor c2 = myContent.query(u2,null,null,null,null);
                    	if(c2.getCount() == 0){
                    		c2.close(); 
                    		break;
                    	}
                    	c2.moveToNext();
                    	// Shows the NR outlet's on/off state, with 1 meaning checked.
                    	tv_power_status.setChecked(c2.getInt(c2.getColumnIndex("nf_outletStatus"))==1 );
                    	c2.close();
                    	break;
                    }
                }
            }
        }
        
    };
    
    
    //Bottom help button listener
    private OnClickListener btnHomeClicked = new OnClickListener(){
        @Override 
        public void onClick(View v){
    		Intent intent = new Intent(MainPage.this, HelpView.class);
    		startActivity(intent);
        }
    };
    
    //Back button listener
    private OnClickListener btnBackButtonClicked = new OnClickListener(){ 
        @Override
        public void onClick(View v){

        }
    };



    //Timer enable button listener
    private OnClickListener btnTimerInstantClicked = new OnClickListener(){
        @Override
        public void onClick(View v){

        	// Used for the second outlet, whose button exists only on non-product-1 layouts. It
        	// disables every timer of the device, flips timer_outletStatus (1 becomes 0, 0 becomes
        	// 1), broadcasts the change and redraws the second outlet's mode.
        	Uri du = Uri.withAppendedPath(DB_URI, currentAddr);  
        	Cursor dc = myContent.query(du,null,null,null,null);
        	Uri tu = Uri.withAppendedPath(du, "timers/*");
        	if(!dc.moveToNext()){
        		dc.close();
        	}else{
        	 boolean flag = (dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1);
        	 ContentValues cv = new ContentValues();
        	 cv.put("enable", 0);
             // Timers are disabled before the mode is redrawn, so setModeString finds no enabled
             // timer and shows Instant.
             myContent.update(tu, cv, null, null);
             cv.clear();
        	 cv.put("timer_outletStatus",(flag ? 0 : 1));
             myContent.update(du, cv, null, null);
          
             postMessage(Uri.withAppendedPath(DB_URI, currentAddr + "/"+"timer_outletStatus"+"/" +"o_update"));
                	  	setModeString(OUTLET_TIMER);
             dc.close();
        	}
        }};
    
    //Instant power button listener
    private OnClickListener btnNFCInstantButtonClicked = new OnClickListener(){
        @Override
        public void onClick(View v){
        		// Switches the first outlet to Instant and flips its power: nfc_enable is cleared
        		// and nf_outletStatus toggled in one update, and on product 1 all timers are
        		// disabled first, since there they also drive this outlet.
        		Uri du = Uri.withAppendedPath(DB_URI, currentAddr);  
            	Cursor dc = myContent.query(du,null,null,null,null);
            	Uri tu = Uri.withAppendedPath(du, "timers/*");
            	if(!dc.moveToNext()){
            		dc.close();
            	}else{
            	 boolean flag = (dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1);
            	 ContentValues cv = new ContentValues();
            	 
            	 if( ( dc.getInt(dc.getColumnIndex("product_id")) == 1)){
            		cv.put("enable", 0);
            		 myContent.update(tu, cv, null,null);
            		 cv.clear();
            	 }
                 cv.put("nfc_enable", 0);
                 cv.put("nf_outletStatus", (flag ? 0 : 1));
                 myContent.update(du, cv, null, null);
                 postMessage(Uri.withAppendedPath(DB_URI, currentAddr + "/"+"nfc_enable"+"/" +"o_update"));                              
            	 // Blocks the calling thread for 50 ms, so the nfc_enable broadcast goes out at
            	 // least that long before the nf_outletStatus one.
            	 try{
                	 Thread.sleep(50L);
                 }catch(InterruptedException e){
                	e.printStackTrace();  
                 }
            	 postMessage(Uri.withAppendedPath(DB_URI, currentAddr + "/"+"nf_outletStatus"+"/" +"o_update"));
            	 setModeString(OUTLET_NFC); 
            	 dc.close();
            	}
            
        } 
    };
    
    
    //Set Management-tab settings
    private OnClickListener btnTimerEnterButtonClicked = new OnClickListener(){
        @Override
        public void onClick(View v){
        	// Opens the timer list for this device; the page refreshes itself in onResume on
        	// return.
        	Intent intent = new Intent(MainPage.this, TimerList.class);
        	intent.putExtra("device address", currentAddr); startActivity(intent);
        	// A click has already toggled the ToggleButton before this listener runs; flipping it
        	// back keeps the display unchanged until setModeString sets it from the data.
        	btn_timer_Enter.setChecked(!btn_timer_Enter.isChecked());
        }
    };
    
  //Set NFC-Control-tab settings
    private OnClickListener btnNFControlButtonClicked = new OnClickListener(){
        @Override
        public void onClick(View v){
        	// Toggles NR-Control for the first outlet: on product 1 all timers are disabled first,
        	// then nfc_enable is flipped (1 becomes 0, 0 becomes 1), broadcast, and the mode
        	// redrawn.
        	Uri tu = Uri.withAppendedPath(Uri.withAppendedPath(DB_URI, currentAddr) , "timers/*");
        	ContentValues cv = new ContentValues();
        	
        	// Uses the product id stored by onCreate, not a fresh read of the device row.
        	if(PTGlobalVar.currentPID == 1){
        		 cv.put("enable", 0);
                 myContent.update(tu, cv, null, null);
             cv.clear();
        	}
        	
        	
        	
        	Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, currentAddr),null,null,null,null);
            c.moveToNext();
        	
        	cv.put("nfc_enable",(c.getInt(c.getColumnIndex("nfc_enable")) == 1 ? 0 : 1));
        	myContent.update(Uri.withAppendedPath(DB_URI, currentAddr), cv, null, null);
        	postMessage(Uri.withAppendedPath(DB_URI, currentAddr + "/"+"nfc_enable"+"/" +"o_update")); 
        	c.close();
        	setModeString(OUTLET_NFC); 
          	
        }
    };

    

    //Create Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
    	// Returning false keeps the options menu from being shown.
    	return false;
    	
    }
    
    /**
     * Chooses the layout by product id; values other than 1 and 2 set no content view.
     */
    private void setMainContentView(int i){
    	switch(i){
    		case 1:setContentView(R.layout.grid_layout1);break;
    		case 2:setContentView(R.layout.grid_layout2);break;
    	}
    	
    }
    
    //Create page method
    @Override    
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);         
        myContent = this.getContentResolver();
        // The launching intent must carry the device MAC address under "device address".
        currentAddr = (String)this.getIntent().getExtras().get("device address");
        // Looks the device up by MAC address only to read its product_id, which is kept in the
        // static PTGlobalVar.currentPID where the listeners read it later.
        Cursor c = myContent.query(DB_DEVICE_URI, null, "MAC_Addr= ?", new String[]{currentAddr}, null);
        c.moveToNext();
        PTGlobalVar.currentPID = c.getInt(c.getColumnIndex("product_id"));
        c.close();
        // Android requires window features to be requested before setContentView, which
        // setMainContentView calls next.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setMainContentView(PTGlobalVar.currentPID); 
        // The custom title layout is applied after the content view, and its add and edit buttons
        // are then hidden.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.activity_test_title_bar);        
        Button backButton = ((Button) findViewById(R.id.addbutton));
        backButton.setVisibility(View.INVISIBLE);
        Button editButton = ((Button) findViewById(R.id.editButton));
        editButton.setVisibility(View.INVISIBLE);
        
        tView=(TextView) findViewById(R.id.titleitem);
        // Registered for the whole life of the page; onDestroy unregisters it.
        registerReceiver(controlMessageReceiver, new IntentFilter("data updated"));
        
        /*************Set toggle buttons by product type*********************/
        if(PTGlobalVar.currentPID ==1) {   
        	// Product 1's layout has no second outlet or ground and surge indicators; the null
        	// fields make updateGround, updateSurge and onStart skip them.
        	iv_ground = null;
        	iv_protect =null;
        	btn_TimerInstant =null;
        	tv_timer_status = null;
        	
        	tv_power_status=(ToggleButton) findViewById(R.id.tv_power_status);
        	// Status toggles are display-only; their checked state comes from the database, not
        	// from taps.
        	tv_power_status.setEnabled(false);
        	btn_NFInstant=(ToggleButton) findViewById(R.id.btn_power); 
        	btn_nfc_Enter=(ToggleButton) findViewById(R.id.btn_nfc);                 
        	btn_timer_Enter=(ToggleButton) findViewById(R.id.btn_timer);
        	
        }
        else{
        	iv_ground=(ToggleButton) findViewById(R.id.iv_ground);
        	iv_protect=(ToggleButton) findViewById(R.id.iv_protect);
        	iv_ground.setEnabled(false);
        	iv_protect.setEnabled(false);
        	tv_timer_status=(ToggleButton) findViewById(R.id.tv_timer_status);
        	tv_power_status=(ToggleButton) findViewById(R.id.tv_power_status);
        	tv_timer_status.setEnabled(false);
        	tv_power_status.setEnabled(false);
        	btn_NFInstant=(ToggleButton) findViewById(R.id.btn_power); 
        	btn_nfc_Enter=(ToggleButton) findViewById(R.id.btn_nfc);                 
        	btn_timer_Enter=(ToggleButton) findViewById(R.id.btn_timer);
        	btn_TimerInstant=(ToggleButton) findViewById(R.id.btn_timer_enable);
        }	
        
    }
    
    //Button listener
     
        @Override
        protected void onStart() { 
            // Runs after onCreate has bound the buttons; the second-outlet button is wired only
            // when it exists.
            super.onStart(); 
            if(btn_TimerInstant!=null){btn_TimerInstant.setOnClickListener(btnTimerInstantClicked);} 
            btn_timer_Enter.setOnClickListener(btnTimerEnterButtonClicked);
            btn_nfc_Enter.setOnClickListener(btnNFControlButtonClicked);
            btn_NFInstant.setOnClickListener(btnNFCInstantButtonClicked);
            ImageButton home = (ImageButton) findViewById(R.id.btn_home);
            home.setBackgroundResource(android.R.drawable.ic_dialog_info);
            // The help button uses the listener held in PTGlobalVar.
            home.setOnClickListener(PTGlobalVar.helpEnterButton);
        } 
        /**
         * Does nothing on product 1, where iv_ground is null; updateSurge below follows the same
         * rule for iv_protect.
         */
        private void updateGround(Boolean flg){
			if (iv_ground!=null){
        	iv_ground.setChecked(flg);}
        }
        private void updateSurge(Boolean flg){
        	if (iv_protect!=null){
        	iv_protect.setChecked(flg);}
		}
}
