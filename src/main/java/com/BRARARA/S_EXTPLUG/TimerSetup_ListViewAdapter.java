/*
 * Feeds the timer-setup list with a fixed set of four rows (name, repeat days, start time, end
 * time), all read from one TimeDataSet that the adapter shares with the setup screen. The screen
 * changes that object in place and then calls notifyDataSetChanged, so every redraw shows the
 * current values. Row views are reused through a ViewHolder stored in each view's tag.
 */
package com.BRARARA.S_EXTPLUG;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class TimerSetup_ListViewAdapter extends BaseAdapter {
	
	
	private int selectedPosition = -1;// 选中的位置
	
	LayoutInflater infater = null;
	Context myContext = null;
    public static final int MESSAGE_TIMER_SETUP = 11;
    
    public void setSelectedPosition(int position) {
    	selectedPosition = position;
    }
    
    public int getSelectedPosition() {
    	return selectedPosition;
    }
    
    /*
     * The data model of current timer setup.
     */
    TimerSetup.TimeDataSet currentData = null;
    public TimerSetup_ListViewAdapter(Context context, TimerSetup.TimeDataSet data) {
    	infater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	currentData = data;
    	myContext = context;
    }
    
	@Override
	public int getCount() {
		// The row count is fixed, so positions 0 to 3 are the only ones getView has to handle.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		// Builds a new row view each call, with no recycled view and no parent.
		return this.getView(position, null, null);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The flag arrives as a sign-extended byte: 0x02 through 0x40 are Monday to Saturday and 0x80
	 * is Sunday. The 0x01 bit is never read.
	 */
	private String genWeekDay(int flag) {
		String weekday = "";
		int tmpflag = 0x03;
		String[] myDaysOfWeek = new DateFormatSymbols(new Locale("en")).getShortWeekdays();
		switch (flag) {
		// -64 is byte 0xC0, the Saturday and Sunday bits together; -2 is 0xFE, all seven day bits.
		case -64:
			weekday = "Weekend";
			break;
		case -2:
			weekday = "Every day";
			break;
		case 0:
			weekday = "Never";
			break;
		default:
			tmpflag = 0x02;
			for (int i = 0; i < 7; i++) {
				if ((tmpflag & flag) != 0){
					if (weekday.length() != 0) {
						weekday += " ";
					}
					// Short weekday names are indexed from Sunday at 1, so bit i maps to index i+2
					// (Monday at 2), and Sunday wraps to index 1. For example, flag 0x06 gives
					// "Mon Tue".
					if (i < 6) {
						weekday += myDaysOfWeek[i+2];
					} else {
						weekday += myDaysOfWeek[1];
					}
				}
				tmpflag = tmpflag << 1;
			}
			break;
		}
		return weekday;
	}
	
	class ViewHolder {
		public ViewHolder(View view) {
			tx_title = (TextView)view.findViewById(R.id.tx_title);
			tx_content = (TextView)view.findViewById(R.id.tx_content);
			rl = (RelativeLayout)view.findViewById(R.id.listitem);
		}
		TextView tx_title;
		TextView tx_content;
		RelativeLayout rl;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = infater.inflate(R.layout.timer_setup_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
		   holder = (ViewHolder)convertView.getTag();
		}

		// Only the two time rows can show the selection highlight.
		if (position == selectedPosition && position >= 2) {
			convertView.setBackgroundColor(Color.GREEN);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}
		
		switch (position) {
		case 0:
			holder.tx_title.setText("Timer Name");
			holder.tx_content.setText(currentData.name);
			holder.tx_content.setTextColor(0xff1863d5);
			break;
		case 1:
			holder.tx_title.setText("Repeat");
			holder.tx_content.setText(genWeekDay(currentData.repeatflags));
			holder.tx_content.setTextColor(0xff1863d5);
			break;
		case 2: {
			holder.tx_title.setText("Start time");
			// The time format follows the device's 12- or 24-hour setting, and only the clock time
			// of the stored millis is shown.
			DateFormat df = android.text.format.DateFormat.getTimeFormat(myContext);
			Date date = new Date(currentData.startTime.toMillis(true));
			String dstr = df.format(date);
			holder.tx_content.setText(dstr);
			holder.tx_content.setTextColor(0xff1863d5);
			break;
		}

		case 3: {
			holder.tx_title.setText("End time");
			DateFormat df = android.text.format.DateFormat.getTimeFormat(myContext);
			Date date = new Date(currentData.endTime.toMillis(true));
			String dstr = df.format(date);
			holder.tx_content.setText(dstr);
			holder.tx_content.setTextColor(0xff1863d5);
			break;
		}
		}
		
		return convertView;
	}

}
