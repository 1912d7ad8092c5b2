/*
 * An Application subclass that holds process-wide static values: intent extra keys, the current
 * product id and MAC, and a limit on help views. helpEnterButton is one shared click listener that
 * any screen can attach. It opens HelpView and passes the simple class name of the clicked view's
 * context, so the help screen can tell which screen called it.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class PTGlobalVar extends Application 
{
	public static final String KEY_DEVICE_MAC_ADDRESS = "device address";
	public static final String KEY_DEVICE_NAME = "device name";
	public static final String KEY_CLASS_SHORT_NAME = "class short name";
	public static int currentPID;
	public static String currentMAC = null;
	public static final int MAX_HELP_VIEWS = 4;

	// --------------------------------------------------------------------------------------------
	// --Help related functions
	//

	public static View.OnClickListener helpEnterButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Context cc = v.getContext();
			Intent i = new Intent(cc, HelpView.class);
			i.putExtra(KEY_CLASS_SHORT_NAME, cc.getClass().getSimpleName());
			cc.startActivity(i);
		}
	};
}
