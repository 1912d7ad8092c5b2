package com.BRARARA.S_EXTPLUG;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class Timer_list_adapter extends BaseAdapter implements PTDBConstants {
	LayoutInflater infater = null;
	
	private String currentAddress ;
	private ContentResolver myContent;
	private Context mContext;
	
	/**
	 * Callbacks the owning screen implements; index is the timer's stored timer_index value.
	 */
	public interface timerSwitchEvent
	{
		void enableButtonListener(View v,boolean enable,int index);
		void deleteButtonListener(View v, int index);
	}
	
	/**
	 * The listener is read at tap time, so one set after rows are bound still receives their taps.
	 */
	public timerSwitchEvent onClickListener;
	
	public void setTimerSwtichEvent(timerSwitchEvent e)
	{
		onClickListener = e;
	}
	
	public Timer_list_adapter(Context context, String addr) {
		infater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Address of the device whose timers are listed; it becomes a path segment of every query
		// URI.
		currentAddress = addr;
		myContent = context.getContentResolver();
		mContext = context;
	}

	@Override
	public int getCount() {
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress);
		u = Uri.withAppendedPath(u, "timers/*");
		int i=0;
		Cursor c = myContent.query(u, null, null, null, null);
		// An empty cursor gives 0; otherwise the full row count is returned, since moveToNext does
		// not change getCount.
		if( !c.moveToNext()){
			c.close();
			return 0;
		}
		i = c.getCount();
		c.close();
		return i;		
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; getView reads row data straight from the cursor.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView tv_name; 
		public TextView tv_start;
		public TextView tv_end;
		public TextView tv_week;
		Button btn_delete;
		ToggleButton btn_enable;
		
		public  ViewHolder(View view)
		{
			tv_name = (TextView) view.findViewById(R.id.tx_name);
			tv_start = (TextView) view.findViewById(R.id.tx_start);
			tv_end = (TextView) view.findViewById(R.id.tx_end);
			tv_week = (TextView) view.findViewById(R.id.tx_week);
			btn_delete = (Button)view.findViewById(R.id.btn_delete);
			btn_enable = (ToggleButton) view.findViewById(R.id.clock_onoff);
		}
	}
	
	/**
	 * Carries a timer index into the enable toggle's click and passes along the toggle's new
	 * checked state.
	 */
	class ItemCheck_Change implements View.OnClickListener
	{
		private int index;
		ItemCheck_Change(int pos)
		{
			index = pos;
		}
		@Override
		public void onClick(View v)
		{
			ToggleButton aButton =(ToggleButton)v;
			if(onClickListener !=null)
				onClickListener.enableButtonListener(v, aButton.isChecked(), index);
		}
	}
	
	class ItemButton_Click implements View.OnClickListener
	{
		private int index;
		ItemButton_Click(int pos)
		{
			index = pos;
		}

		@Override
		public void onClick(View v) {
			
			if(onClickListener != null)
			{
				onClickListener.deleteButtonListener(v,index);
			}
		}
		
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {

		View view;
		ViewHolder holder;

		// Rows are inflated once and then recycled; storing the holder as the tag means both
		// branches end with a valid holder.
		if (convertview == null) {
			view = infater.inflate(R.layout.browse_app_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertview;
			holder = (ViewHolder) view.getTag();
		}
		Locale l = new Locale("en");
		// English short names regardless of the device locale: index 1 is Sunday through index 7
		// Saturday, and index 0 is empty.
		String[] shortWeekdays =
				new DateFormatSymbols(l).getShortWeekdays( );

		Uri u = Uri.withAppendedPath(DB_URI, currentAddress  + "/timers/*");
		Cursor c = myContent.query(u, null, null, null, null);
		int i=0;
		// The cursor moves forward once per position, and if it runs out first, the last row is
		// shown. With position 2 and three rows, two moveToNext calls land on the third row. With
		// no rows, the recycled view is returned as it was.
		if( c.moveToFirst() )
		{
			while (i != position )
			{
				i++;
				if( c.moveToNext() )
				{
					continue;
				}else {
					break;
				}
			}
			
			// i is reused to hold the timer index, and the listeners below read that column again.
			i= c.getInt(c.getColumnIndex(COLUMN_TIMER_TAG));			
			holder.tv_name.setText(c.getString(c.getColumnIndex(COLUMN_TIMER_NAME)));
			holder.tv_name.setTextSize(20);
			
			// Follows the user's 12- or 24-hour setting.
			DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);
						
			// Start and stop are read as epoch milliseconds, then shown in the device's time format.
			Date date = new Date( c.getLong(c.getColumnIndex(COLUMN_TIMER_START_TIME)));	
			String TimeStr = String.format("Turn on at %s", dateFormat.format(date));
			holder.tv_start.setText(TimeStr);
			date.setTime( c.getLong(c.getColumnIndex(COLUMN_TIMER_END_TIME)));
			TimeStr = String.format("Turn off at %s", dateFormat.format(date));
			holder.tv_end.setText(TimeStr);
					
			byte weekflag = (byte)c.getInt(c.getColumnIndex(COLUMN_TIMER_REPEAT));
			
			String week = "";
			// 0xfe has all seven day bits set and 0xc0 only the top two, Saturday and Sunday; any
			// other value lists its set days.
			switch (weekflag)
			{
			case (byte) 0:				
				week = "Never";
				break;
			case (byte)0xfe:
				week ="Every day";
				break;
			case (byte)0xc0:
				week="Weekend";
				break;
			default:
				// bit 1 is Monday ... bit 7 is Sunday
				for(int flag = 2,iter = 1;iter < shortWeekdays.length;iter++)
				{
					// flag starts at 2 and doubles, so pass n tests bit n; the array has 8
					// entries, so n runs from 1 to 7.
					if( (weekflag&flag) != 0)
					{
						// Passes 1 to 6 map to shortWeekdays[n+1], Monday to Saturday, and pass 7
						// wraps to index 1, Sunday. For example, mask 0x06 sets bits 1 and 2 and
						// gives " Mon Tue" with a leading space.
						if(iter < 7)
							week = String.format(week +" %s" ,shortWeekdays[iter + 1]);
						else {							
							week = String.format(week +" %s" ,shortWeekdays[1]);
						}
					}
					flag <<= 1;
				}
			}
			
			holder.tv_week.setText(week);
			// Only a stored 1 shows the toggle as on.
			holder.btn_enable.setChecked((c.getInt(c.getColumnIndex(COLUMN_TIMER_ENABLE))==1));
			// Both listeners receive the timer index, so callbacks identify a timer by its stored
			// index rather than its row position.
			holder.btn_enable.setOnClickListener(new ItemCheck_Change(c.getInt(c.getColumnIndex(COLUMN_TIMER_TAG))));
			holder.btn_delete.setOnClickListener(new ItemButton_Click(c.getInt(c.getColumnIndex(COLUMN_TIMER_TAG))));
			// The cursor is closed on both return paths.
			c.close();
			return view;

		}
		c.close();
		return view;
	}
}
