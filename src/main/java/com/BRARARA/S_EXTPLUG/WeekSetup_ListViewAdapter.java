/*
 * Adapter for the seven repeat-day checkboxes. The constructor unpacks a byte mask into seven
 * Boolean flags, Monday first and Sunday last, and each checkbox click writes straight into its
 * row's flag object. WeekSetup reads the flags back with getFlagItem when it builds the result, so
 * the current choices live in the flag objects, not in weekdata.
 */
package com.BRARARA.S_EXTPLUG;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeekSetup_ListViewAdapter extends BaseAdapter
{
	private List<weekDayFlags> flags = null;
	LayoutInflater infater = null;
	private byte weekdata;
	
	private class weekDayFlags
	{
		Boolean flag;
	}
	public static final int MESSAGE_TIMER_SETUP = 11;
	
	public WeekSetup_ListViewAdapter(Context context, byte apps)
	{
		infater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		weekdata =apps;
		this.flags = new ArrayList<weekDayFlags>();
		for(int i=0;i<7;i++)
		{
			weekDayFlags f = new weekDayFlags();
			// Row i tests bit i+1. The byte is sign-extended to int before the AND, but 2<<6 is
			// 128 and a set top bit still yields 0x80 there, so Sunday decodes correctly. For
			// example, 0xc0 marks rows 5 and 6, Saturday and Sunday.
			f.flag = ((weekdata&(2<<i)) != 0)?true:false;
			
			flags.add(f); 
		}
	}
	
	@Override
	public int getCount() {
		
		return flags.size();
	}
	@Override
	public Object getItem(int position) {

		return flags.get(position);
	}
	/**
	 * Returns the live flag, including any changes made by checkbox clicks.
	 */
	public Boolean getFlagItem(int position) {

		return flags.get(position).flag;
	}

	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	class ItemCheck_Change implements View.OnClickListener
	{
		private weekDayFlags wf;
		/**
		 * Holds the same object stored in flags, so a click updates the adapter's state directly.
		 */
		ItemCheck_Change(weekDayFlags flg)
		{
			wf = flg;
		}
		@Override
		public void onClick(View v)
		{
			CheckBox cb = (CheckBox)v;
			wf.flag = cb.isChecked();
		}
	}
	class ViewHolder {
		TextView tx_title;				//week day title
		CheckBox ck_en;					//enable check
		RelativeLayout rl;
		
		public  ViewHolder(View view)
		{
			tx_title = (TextView) view.findViewById(R.id.tx_title);
			ck_en = (CheckBox) view.findViewById(R.id.ck_en);			
			rl = (RelativeLayout) view.findViewById(R.id.listitem);
		}
	}
	
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		 
		View view;
		ViewHolder holder;

		if (convertview == null) {
			view = infater.inflate( R.layout.week_list , null);
			holder = new ViewHolder(view);			
			view.setTag(holder);
		} else {
			view = convertview;
			holder = (ViewHolder) view.getTag();
		}
		
		Locale l = new Locale("en");
		String[] weekDayName =
				new DateFormatSymbols(l).getWeekdays( );
					
		// getWeekdays puts Sunday at index 1 and Monday at 2, so rows 0 to 5 shift by two (Monday
		// to Saturday) and row 6 takes index 1, Sunday.
		if(position < 6)
			holder.tx_title.setText(weekDayName[position + 2]);
		else {
			holder.tx_title.setText(weekDayName[1]);
		}
		weekDayFlags f =  (weekDayFlags) getItem(position);
		holder.ck_en.setChecked(f.flag);
		// A new listener is set on every bind, so a recycled checkbox updates the flag of the row
		// it now shows.
		holder.ck_en.setOnClickListener(new ItemCheck_Change(f));
		
		view.setBackgroundColor(Color.WHITE);
		return view;
	}	
}
