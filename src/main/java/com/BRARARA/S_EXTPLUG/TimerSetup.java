package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

public class TimerSetup extends Activity implements PTDBConstants{
	private static final String TAG = "TimerSetupActivity";
	private static final boolean D = true;
	/*
	 * UI objects
	 */
    public ListView listview;
    Button saveButton;
    TimerSetup_ListViewAdapter listAdapter;
    /*
     * Check mode of this activity is create a new timer or modify a certain timer.
     */
    String editmode = null;
    String currentAddr = null;
    /*
     * Start and end of the timer on a single day.
     */
    public class TimeStEt {
    	int startTime;
    	int endTime;
    	boolean enable = false;
    }
    /*
     * Time duration description for the timer.
     */
    private static final int dayCount = 8;
    /**
     * Returns eight slots, all zero by default. With flag 0 only slot 0 is filled. Otherwise bits
     * 0x02 to 0x80 stand for days one to seven, each shifted forward by its day offset from today.
     * A day six days ahead is also copied one day back into slot 7, so that a span wrapping past
     * midnight from yesterday can still meet today.
     */
    private TimeStEt[] weekDuration(int flag, int startTime, int endTime) {
    	// One day in milliseconds. The int products reach 6 * 86400000 = 518400000, which stays
    	// below the int limit, but the epoch millis passed in as int are already truncated.
    	int oneDayTime = 86400000;
    	TimeStEt[] timelist = new TimeStEt[dayCount];
    	for (int i = 0; i < dayCount; i++) {
    		timelist[i] = new TimeStEt();
    	}
    	int tmpflag = 0x03;
    	if (flag == 0) {
    		timelist[0].startTime = startTime;
    		timelist[0].endTime = endTime;
    		return timelist;
    	} else {
    		tmpflag = 0x02;
    		for (int i = 0; i < 7; i++) {
    			if ((tmpflag & flag) != 0) {
    				// Bit i+1 maps to weekday i+1 in the 0 to 6 range of Time.weekDay, so bit 0x02
    				// with i = 0 gives weekday 1.
    				int offset = weekOffset(i+1);
    				timelist[i].startTime = startTime + oneDayTime * offset;
    				timelist[i].endTime = endTime + oneDayTime * offset;
    				if (6 == offset) {
    					timelist[dayCount - 1].startTime = startTime - oneDayTime;
    					timelist[dayCount - 1].endTime = endTime - oneDayTime;
    				}
    			}
    			tmpflag = tmpflag << 1;
    		}
    		return timelist;
    	}
    }
    /*
     * Compare the time duration of two timers.
     */
    private boolean compareRepeart(TimeStEt[] tslist1, TimeStEt[] tslist2)
    {
    	boolean overlap = false;
    	for (int i = 0; i < dayCount; i++)
    	{
    		for (int j = 0; j < dayCount; j++)
    		{
    			// A zero start marks an unused slot and is never compared, so a real span starting
    			// at exactly zero would be skipped as well.
    			if (tslist1[i].startTime == 0 || tslist2[j].startTime == 0)
    				continue;
    			// Closed intervals: spans that only touch, where one ends at the same moment the
    			// other starts, count as overlapping.
    			if (tslist1[i].startTime <= tslist2[j].endTime && tslist1[i].endTime >= tslist2[j].startTime)
    			{
    				overlap = true;
    				// Only the inner loop is left. The outer loop keeps running, but the result is
    				// already true.
    				break;
    			}
    		}
    	}
		return overlap;
    }
    /*
     * Post the broadcast to notify controller to communication with Extension plug,
     * the requirement to proceed according to the data update in content provider
     * 
     */
    private void postMessage(Uri uri) {
    	Intent intent = new Intent();
    	intent.setAction("SendCommand");
    	intent.putExtra("Uri", uri);
    	sendBroadcast(intent);
    }
    /*
     * The time duration information for the timer.
     */
    public class TimeDataSet {
    	Time startTime;
    	Time endTime;
    	byte repeatflags = 0;
    	boolean enable = false;
    	int tag;
    	String name = null;
    }
    TimeDataSet setupdata = null;
    /*
     * The index of this timer, which will fill according to Intent from caller
     */
    int currentTag = 0;
    int selectionPos = 0;
    /*
     * Calculate the offset from today to a certain week day, which measured in the unit of day.
     * 
     */
    private int weekOffset(int week)
    {
    	int currDayOfWeek;
        int offsetweek;
        Time mTime;

        mTime = new Time();
        mTime.setToNow();
        currDayOfWeek = mTime.weekDay;

        if (currDayOfWeek <= week) {
            offsetweek = week - currDayOfWeek;
        } else {
            offsetweek = week + 7 - currDayOfWeek;
        }
        return offsetweek;
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * Set window feature
         * This activity shall show window title
         */
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.timersetup);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
    	((TextView)findViewById(R.id.titleitem)).setText("Timer Setting");
    	Button addAction = (Button)findViewById(R.id.addbutton);
    	addAction.setVisibility(View.INVISIBLE);
    	saveButton = (Button)findViewById(R.id.editButton);
    	saveButton.setBackgroundResource(android.R.drawable.ic_menu_save);
    	// Needs the "edit mode", "timer tag" and "device address" extras. With no extras at all,
    	// getExtras() returns null and onCreate throws.
    	editmode = getIntent().getExtras().getString("edit mode");
    	currentTag = getIntent().getExtras().getInt("timer tag");
    	currentAddr = getIntent().getExtras().getString("device address");
    	setupdata = new TimeDataSet();
    	/*
    	 * The initial value will different according different editmode,
    	 * 1. New timer: start time and end time will initailized to current system time, and the end
    	 * time is five minutes later than start time. The name is the default "New Timer" and the
    	 * repeat flag is zero, which means one time action.
    	 * 2. Modify existed timer: we will retrieved the timer setting from content provider, according
    	 * to its index.
    	 */
    	if (editmode.equals("new"))
    	{
    		Time mtime = new Time();
    		mtime.setToNow();
    		setupdata.startTime = new Time();
    		setupdata.endTime   = new Time();
    		setupdata.startTime.hour = mtime.hour;
    		setupdata.startTime.minute = mtime.minute;
    		// End defaults to five minutes after now. Near 23:58 the hour and minute wrap to 00:03
    		// of the next day, but only hour and minute are copied back.
    		mtime.set(mtime.toMillis(true) + 5 * 60000);
    		setupdata.endTime.hour = mtime.hour;
    		setupdata.endTime.minute = mtime.minute;
    		setupdata.enable = false;
    		setupdata.tag = currentTag;
    		setupdata.name = "New Timer";
    		setupdata.repeatflags = 0;
    	}
    	else
    	{
    		ContentResolver content = getContentResolver();
    		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, currentAddr+"/timers/"+currentTag);
    		Cursor cursor = content.query(u, null, null, null, null);
    		// Assumes the row exists. An empty cursor makes the following getInt calls fail.
    		cursor.moveToNext();
    		setupdata.startTime = new Time();
    		setupdata.endTime   = new Time();
    		// Start and stop are read as epoch millis.
    		setupdata.startTime.set(cursor.getLong(cursor.getColumnIndex("start")));
    		setupdata.endTime.set(cursor.getLong(cursor.getColumnIndex("stop")));
    		setupdata.enable = cursor.getInt(cursor.getColumnIndex("enable")) == 1 ? true:false;
    		setupdata.tag = cursor.getInt(cursor.getColumnIndex("timer_index"));
    		// The byte cast keeps the low eight bits, so a repeat value with bit 0x80 set becomes
    		// negative. genWeekDay depends on this for its -64 and -2 cases.
    		setupdata.repeatflags = (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
    		setupdata.name = cursor.getString(cursor.getColumnIndex("timer_name"));
    		cursor.close();
    	}
    	/*
    	 * The list view will show current setting fields of this timer.
    	 */
    	listview = (ListView) findViewById(R.id.list);
    	listAdapter = new TimerSetup_ListViewAdapter(this, setupdata);
    	listview.setAdapter(listAdapter);
		/*
		 * Set help button for this activity.
		 */
		ImageButton homebutton = (ImageButton)findViewById(R.id.btn_home);
		homebutton.setBackgroundResource(android.R.drawable.ic_dialog_info);
		homebutton.setOnClickListener(PTGlobalVar.helpEnterButton);
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	selectionPos = 0;
    	listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final Time ttime;
				switch (position) {
				case 0:
					Intent intent = new Intent(TimerSetup.this, TimerNameEdit.class);
					intent.putExtra("namedata", setupdata.name);
					startActivityForResult(intent, 1);
					ttime = null;
					break;
				case 1:
					Intent intent2 = new Intent(TimerSetup.this, WeekSetup.class);
					intent2.putExtra("weekdata", setupdata.repeatflags);
					startActivityForResult(intent2, 0);
					ttime = null;
					break;
				case 2:
					ttime = setupdata.startTime;
					break;
				case 3:
					ttime = setupdata.endTime;
					break;
				default:
					ttime = null;
					break;
				}
				// Rows 0 and 1 open separate activities, and only rows 2 and 3 get a time picker.
				// ttime is non-null exactly for those rows, which the dialog below depends on.
				if (position < 2)
					return;
				AlertDialog timePicker = new TimePickerDialog(TimerSetup.this, new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						switch (position) {
						case 2:
							setupdata.startTime.hour = hourOfDay;
							setupdata.startTime.minute = minute;
							// When a new start reaches or passes the end, the end is pushed to
							// start plus five minutes, so the pair stays ordered on the clock
							// face.
							if (setupdata.startTime.toMillis(true) >= setupdata.endTime.toMillis(true)) {
								Time ttime = new Time();
								ttime.set(setupdata.startTime.toMillis(true) + 5 * 60000);
								setupdata.endTime.hour = ttime.hour;
								setupdata.endTime.minute = ttime.minute;
							}
							break;
						case 3:
							setupdata.endTime.hour = hourOfDay;
							setupdata.endTime.minute = minute;
							break;
						}
						listAdapter.notifyDataSetChanged();					
					}				
				}, ttime.hour, ttime.minute, DateFormat.is24HourFormat(TimerSetup.this));
				timePicker.setTitle(position == 2 ? "Start time" : "End time");
				timePicker.show();
			}
    	});
    	saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				/*
				 * If the start time is later than end time, the end time is moved to the next day,
				 * and the timer is saved on the same press.
				 */
				if (setupdata.startTime.toMillis(true) > setupdata.endTime.toMillis(true))
				{
					Time etime = new Time();
					etime.set(setupdata.endTime.toMillis(true) + 24*60*60000);
					setupdata.endTime.year = etime.year;
					setupdata.endTime.month = etime.month;
					setupdata.endTime.monthDay = etime.monthDay;
					setupdata.endTime.hour = etime.hour;
					setupdata.endTime.minute = etime.minute;
				}
				if (setupdata.startTime.toMillis(true) != setupdata.endTime.toMillis(true)) 
				{
					/*
					 * Check whether the duration is overlapped with other timer.
					 * The entry of this timer itself is skipped.
					 * The enable option does not cared here.
					 */
					ContentResolver cr = getContentResolver();
					Cursor cursor = null;
					Uri qu = Uri.withAppendedPath(PTDBConstants.DB_URI, currentAddr+"/timers/*");
					cursor = cr.query(qu, null, null, null, null);
					while(cursor.moveToNext()){
						// The timer being edited is skipped, so it is not compared with its own
						// stored row.
						if (cursor.getInt(cursor.getColumnIndex("timer_index")) == setupdata.tag) {
							continue;
						}
						// Masked through byte the same way as on load, so this value uses the same
						// signed form that weekDuration receives.
						int repeat = (byte)cursor.getInt(cursor.getColumnIndex("repeat"));
						int stTms = cursor.getInt(cursor.getColumnIndex("start"));
						int edTms = cursor.getInt(cursor.getColumnIndex("stop"));
						/*
						 * Build time duration for this timer according to repeat flag that is possible to cover
						 * more than one day.
						 */
						if (stTms > edTms)
							edTms += 24*60*60000;
						// Casting epoch millis to int truncates them. Both sides of the comparison
						// are truncated the same way.
						int setupstTms = (int) setupdata.startTime.toMillis(true);
						int setuped = (int) setupdata.endTime.toMillis(true);
						if (setupstTms > setuped)
							setuped += 24*60*60000;
						compareRepeart(weekDuration(setupdata.repeatflags, setupstTms, setuped),
								weekDuration(repeat, stTms, edTms));
						if (compareRepeart(weekDuration(setupdata.repeatflags, setupstTms, setuped),
								weekDuration(repeat, stTms, edTms)) == true)
						{
							Toast.makeText(getApplicationContext(), "The action time overlap other timers", Toast.LENGTH_SHORT).show();
							cursor.close();
							return;
						}
					}
					cursor.close();
					ContentValues cv = new ContentValues();
					int repeat = setupdata.repeatflags & 0xFF;
					cv.put("dev_Addr", currentAddr);
					cv.put("timer_index", setupdata.tag);
					cv.put("timer_name", setupdata.name);
					cv.put("repeat", repeat);
					cv.put("start", setupdata.startTime.toMillis(true));
					// Both branches store the same value.
					if (setupdata.startTime.toMillis(true) > setupdata.endTime.toMillis(true)) {
						cv.put("stop", setupdata.endTime.toMillis(true));
					} else {
						cv.put("stop", setupdata.endTime.toMillis(true));
					}
					// A new timer is inserted under the wildcard path and an edited timer is
					// updated by its tag. In both cases a broadcast follows, with an o_insert or
					// o_update suffix, so the controller pushes the change to the device.
					if (editmode.equals("new"))
					{
						Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, currentAddr+"/timers/*");
						cr.insert(u, cv);
						/*
						 * Notify controller to update the remote device
						 */
						Uri notifyUri = Uri.withAppendedPath(DB_URI, currentAddr+"/timers/"+
			    				setupdata.tag+"/o_insert");				
						postMessage(notifyUri);
					} else {
						Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, currentAddr+"/timers/"+currentTag);
						cr.update(u, cv, null, null);
						/*
						 * Notify controller to update the remote device
						 */
						Uri notifyUri = Uri.withAppendedPath(DB_URI, currentAddr+"/timers/"+
			    				setupdata.tag+"/o_update");
						postMessage(notifyUri);
					}
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "The start time should be less than end time", Toast.LENGTH_SHORT).show();
				}
			}    		
    	});
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
         * Receive the modification of timer name or repeat flags. 
         */
        switch (resultCode) {
        case 1:
        	// A blank or all-whitespace name is ignored and the previous name is kept.
        	String mname = new String(data.getExtras().getByteArray("namedata")).trim();
        	if (!mname.equals("")) {
        		setupdata.name = mname;
        	}
        	break;
        case 2:
        	setupdata.repeatflags = data.getExtras().getByte("weekdata");
        	break;
        }
        listAdapter.notifyDataSetChanged();
    }
}
