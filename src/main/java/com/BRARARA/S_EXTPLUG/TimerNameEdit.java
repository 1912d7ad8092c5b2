/*
 * Lets the user edit a timer name received as the "namedata" string extra, with edits capped at 16
 * characters. The name is returned as a byte array under "namedata" with result code 1. Submitting
 * happens when Enter is released, and a name that fails the check leaves the screen open with
 * nothing returned.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class TimerNameEdit extends Activity{
	private static final boolean D = true;
	
	
	ImageButton btn_home;
	EditText et_name;
	private void endTimerNameEdit() {
		// accept only non-blank names made of single-byte characters
		if(!et_name.getText().toString().trim().equals("") && et_name.getText().toString().length()==et_name.getText().toString().getBytes().length){
			Intent i = new Intent();
			
			i.putExtra("namedata", et_name.getText().toString().getBytes());
			setResult(1, i);
			
			finish();
		} 
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public void onStart(){
		super.onStart();
		// Selecting all lets the first keystroke replace the existing name.
		et_name.selectAll();
		et_name.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				Log.d("Key Event Log", "Keyevent = " + event + "\nKeyCode = " + event.getKeyCode());
				// Only the release of Enter is consumed; every other key returns false so the
				// EditText handles it normally.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_ENTER:
						flag = true;
						endTimerNameEdit();
						break;
					}
				}
				return flag;
			}
		});
		
		et_name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("Input Char", "Char : " + s + "\nCount : " + count);
				// a name must not start with a space
				if (et_name.length() == 1 && s.charAt(0) == ' ' ) {
		            et_name.setText("");
		        }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		
		
		// The home button is unused on this screen and is hidden.
		btn_home = (ImageButton)findViewById(R.id.btn_home);
	
		btn_home.setVisibility(View.INVISIBLE);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.timer_name_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		TextView tView = (TextView)findViewById(R.id.titleitem);
		tView.setText("Name Edit");
		
		Button addButton = (Button)findViewById(R.id.addbutton);
		Button editButton = (Button)findViewById(R.id.editButton);
		
		addButton.setVisibility(View.INVISIBLE);
		editButton.setVisibility(View.INVISIBLE);
		et_name = (EditText) findViewById(R.id.et_name);
		btn_home = (ImageButton)findViewById(R.id.btn_home);
		
		
		Intent i = getIntent();
		et_name.setText(i.getStringExtra("namedata"));
		et_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filter = new InputFilter[1]; 
		// Edits are capped at 16 characters.
		filter[0] = new InputFilter.LengthFilter(16);
		et_name.setFilters(filter);
	}
}
