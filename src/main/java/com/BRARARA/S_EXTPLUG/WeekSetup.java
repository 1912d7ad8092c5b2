/*
 * Lets the user pick repeat days. It reads a byte mask from the launching intent's "weekdata"
 * extra and shows one checkbox per day through WeekSetup_ListViewAdapter. On Back it rebuilds the
 * mask from the checkboxes and returns it under the same extra with result code 2.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class WeekSetup extends Activity {

	private static final String TAG = "weekSetup";
	private byte weekdata;
	public ListView listview;
	public Button btn_ok;
	ImageButton btn_home;
	WeekSetup_ListViewAdapter listAdapter;
	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first press event; held-key repeats are ignored.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ){
			WeekFormat();
			Intent i = new Intent();
			i.putExtra("weekdata", weekdata);
			this.setResult(2, i);
			this.finish();			
		}
		
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		listview.setOnItemClickListener(
		        new AdapterView.OnItemClickListener(){		        	
		            @Override
		            public void onItemClick(AdapterView<?> parent, View v,
		                                    int position, long id){
		            }
		      }
		    );
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 		
		setContentView(R.layout.week);		
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);  
        
        TextView title = (TextView)findViewById(R.id.titleitem);
        
        title.setText("Repeat select");
		listview=(ListView) findViewById(R.id.list);
		Intent i = this.getIntent();
		Bundle b;
		b = i.getExtras();
		// The launcher must supply a byte under "weekdata"; the cast unboxes it to the primitive
		// field.
		weekdata = (Byte)b.get("weekdata");
		listAdapter = new WeekSetup_ListViewAdapter(this,weekdata);
		listview.setAdapter(listAdapter);
		
		ImageButton home = (ImageButton)findViewById(R.id.btn_home);
		
		home.setVisibility(View.INVISIBLE);
	}

	public void WeekFormat()
	{
		byte week=0;
		for(int i=0;i< listAdapter.getCount();i++)
		{
			Boolean b = listAdapter.getFlagItem(i);
			if(b)
			{
				// Row i sets bit i+1, so Monday is 2 and Sunday is 128, which matches the timer
				// adapter's decoding; all seven checked gives 0xfe. Math.pow returns a double, and
				// 128.0 narrows through int to byte -128, bit pattern 0x80, so Monday plus Sunday
				// gives 0x82.
				week |= (byte)Math.pow(2, i + 1);
			}
		}
		// The mask is replaced wholesale, so unchecked days end up cleared.
		weekdata = week;
	}
}
