/*
 * Supplies a one-row list for a single device setting, chosen by settingField: the device name as
 * text or the PIN_enable flag as a toggle. Each getView call queries the provider row for the
 * device address and fills either a newly inflated or a recycled row through its view holder, so
 * notifyDataSetChanged always shows current provider values. Toggle clicks go through
 * ItemCheck_Change to the registered EventListener. setSettingField must be called before the
 * adapter is attached, because the default field of 0 gives a count of 0.
 */
package com.BRARARA.S_EXTPLUG;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

public class Setting_ListViewAdapter extends BaseAdapter implements PTDBConstants{
	public interface EventListener{
		public void buttonChangedListener(View view, boolean checkState);
	}
	
	public final static int DEVICE_INFO_FIELD = 1;	
	public final static int DEVICE_PIN_FIELD = 2;
		
	private EventListener eventListener = null;
	private String currentAddress=null;
	/**
	 * 0 matches neither field constant, so the list stays empty until setSettingField is called.
	 */
	private int settingField = 0;
	
	LayoutInflater infater = null;
	private Context myContext;
	
	public Setting_ListViewAdapter(Context context, String devAddr){
		infater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myContext=context;
		currentAddress=devAddr;
	}
	
	public void setSettingField(int field){
		settingField = field;
	}
	
	public void setButtonOnChengedListener(EventListener listener){
		eventListener = listener;		
	}
	
	@Override
	public int getCount() {
		int cnt = 0;
		// Each known field shows exactly one row; any other value gives 0 rows, which keeps
		// getView from running with a null listView.
		switch( settingField )
		{
			case DEVICE_INFO_FIELD:				
				cnt = 1;
				break;
				
			case DEVICE_PIN_FIELD:				
				cnt = 1;
				break;	
				
			default:				
		}		
		
		return cnt;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		View listView = null;
		String columnName;
		// The provider is queried on every getView call and only the first row is read.
		Cursor c = myContext.getContentResolver().query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);		
		c.moveToNext();
		/* setup view */		
		if(contentView==null)
		{
			// A fresh row is inflated and its holder is stored in the tag so a recycled view can
			// skip findViewById.
			switch( settingField )
			{
				case DEVICE_INFO_FIELD:
					columnName = "device_name";
					listView = infater.inflate(R.layout.string_item, null);
					stringViewHolder stringHolder = new stringViewHolder(listView);
					stringHolder.tv_2.setText(c.getString(c.getColumnIndex(columnName)));
					listView.setTag(stringHolder);					
					break;
					
				case DEVICE_PIN_FIELD:
					columnName = "PIN_enable";
					listView = infater.inflate(R.layout.toggle_item, null);
					toggleViewHolder toggleHolder = new toggleViewHolder( listView );
					toggleHolder.btn_switch.setChecked(c.getInt(c.getColumnIndex(columnName)) == 1 ? true : false);
					// The click listener is attached only if setButtonOnChengedListener ran before
					// this view was built.
					if(eventListener != null)
						toggleHolder.btn_switch.setOnClickListener(new ItemCheck_Change());
					listView.setTag(toggleHolder);
									
					break;
					
				default:					
			}
		} 
		else			
		{
			// A recycled row reuses the holder from its tag, and the value is always rebound from
			// the new query.
			switch( settingField )
			{
				case DEVICE_INFO_FIELD:
					columnName = "device_name";
					listView = contentView;					
					stringViewHolder stringHolder = (stringViewHolder) contentView.getTag();
					stringHolder.tv_2.setText(c.getString(c.getColumnIndex(columnName)));
					contentView.setTag(stringHolder);
					break;

				case DEVICE_PIN_FIELD:
					columnName = "PIN_enable";
					listView = contentView;
					toggleViewHolder toggleHolder = (toggleViewHolder) contentView.getTag();
					toggleHolder.btn_switch.setChecked(c.getInt(c.getColumnIndex(columnName)) == 1 ? true : false);
					if(eventListener != null)
						toggleHolder.btn_switch.setOnClickListener(new ItemCheck_Change());
					contentView.setTag(toggleHolder);				
					break;
					
				default:					
			}			
		}
		
		listView.setBackgroundColor(Color.WHITE);	
		c.close();
		
		return listView;
	}
	
	/**
	 * OnClickListener fires after the ToggleButton has flipped, so isChecked already gives the new
	 * state.
	 */
	class ItemCheck_Change implements View.OnClickListener{
		@Override
		public void onClick(View v){
			ToggleButton btn = (ToggleButton)v;
			if(eventListener != null)
				eventListener.buttonChangedListener(btn, btn.isChecked());						
		}
	}
	
	private class toggleViewHolder {
		ToggleButton btn_switch;
		TextView tv_1;
		
		toggleViewHolder(View view){			
			btn_switch = (ToggleButton)view.findViewById(R.id.btn_switch);
			tv_1 = (TextView)view.findViewById(R.id.tv_1);
			tv_1.setText("Enable");
		}		
	}
	
	private class stringViewHolder {
		TextView tv_1, tv_2;		
		
		stringViewHolder( View view )
		{
			tv_1 = (TextView)view.findViewById( R.id.tv_1 );			
			tv_2 = (TextView)view.findViewById( R.id.tv_2 );			
			tv_1.setText("Name");
			// tv_2 starts as "Computer", and getView replaces it with device_name right after
			// construction.
			tv_2.setText("Computer");
		}
	}
}
