/*
 * Collects a PIN that is typed twice and returns it to the calling activity through setResult. The
 * text watcher runs a two-step state held in bRepeat. The first four characters are saved into
 * firstPass and the field is cleared. The second entry is compared with firstPass byte by byte. A
 * match returns result code 3 with the PIN as numeric bytes, and a mismatch resets to the first
 * step. The back key returns result code 2 with enableFlag false.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class PasswActivity extends Activity {

	public EditText et_password;
	/**
	 * False while waiting for the first entry, true while waiting for the confirming entry.
	 */
	public boolean bRepeat = false;
	public byte[] firstPass;
	public byte[] secondPass;
	public TextView tv_title;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// A repeat count of 0 makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0   ) {
			Intent intent = new Intent();
			intent.putExtra("enableFlag", false);
			// Result code 2 with enableFlag false tells the caller that PIN entry was cancelled.
			setResult(2, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);          

	}
	    
	@Override
	protected void onStart() {
		super.onStart();
		
		// The title bar's home button is hidden on every start, including when this screen is
		// shown again.
		ImageButton ib = (ImageButton) findViewById(R.id.btn_home);
		ib.setVisibility(View.INVISIBLE);
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// be called after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.passw_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);
		TextView titleItem = (TextView) findViewById(R.id.titleitem);
		titleItem.setText("Pin Code");
		Button btnAdd = (Button) findViewById(R.id.addbutton);
		btnAdd.setVisibility(View.INVISIBLE);
		Button btnEdit = (Button) findViewById(R.id.editButton);
		btnEdit.setVisibility(View.INVISIBLE);
		
		
		et_password = (EditText) findViewById(R.id.et_password);
		tv_title = (TextView)findViewById(R.id.tv_title);
		et_password.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				temp = s;
			}
				
			@Override
			public void afterTextChanged(Editable s) {
				
				 // Acts once the field holds four or more characters; the setText("") calls below
				 // re-enter this method with length 0, which does nothing.
				 if (et_password.getText().length() >= 4)
				 {
					 if (bRepeat)
					 {
						 secondPass = et_password.getText().toString().getBytes();
						 
						 // Only the first four bytes are compared, so any characters after the
						 // fourth are ignored.
						 if (secondPass[0]== firstPass[0] && secondPass[1]== firstPass[1] && secondPass[2]== firstPass[2]
								 && secondPass[3]== firstPass[3])
						 {
							for (int i = 0; i < 4; i ++)
							{
								// Stores the numeric value of each of the four compared characters,
								// so "1234" yields bytes 1, 2, 3, 4 rather than character codes.
								secondPass[i]  = (byte)Character.getNumericValue(firstPass[i]);  
							}
	
							Intent intent = new Intent();
							intent.putExtra("enableFlag", true);
							intent.putExtra("pindata", secondPass);
							setResult(3, intent);
							finish(); 
						 }
						 else
						 {
							 tv_title.setText("password error");
							 bRepeat = false;
							 et_password.setText("");
							 
							 // Zeroing both entries and clearing bRepeat sends the next four
							 // characters back to the first-entry step.
							 for (int i = 0; i < 4; i ++)
							 {
								 firstPass[i] = 0;
								 secondPass[i] = 0;
							 }
						 }
					 }
					 else
					 {
						 // The bytes of the first entry become the reference for the confirming
						 // entry.
						 firstPass = et_password.getText().toString().getBytes();
						 et_password.setText("");
						 tv_title.setText("Please input password again");
						 bRepeat = true;
					 }
				 }
			}
		});
	}
}
