/*
 * Lists the device rows stored behind a content provider in a ListView. Each row shows a product
 * image chosen by product id, the device name, its MAC address, its connection status and an
 * accessory icon. getCount and getView each run the same query, sorted by device_ready descending,
 * and close the cursor before they return, so no cursor stays open between calls. ViewHolder
 * caches each row's child views through the row tag. setEditMode sets the shared isEditing flag
 * and repaints the rows on screen, while getView reads the same flag for rows drawn later.
 */
package com.BRARARA.S_EXTPLUG;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BRARARA.S_EXTPLUG.PTDeviceProvider.PTDBConstants;

import java.util.ArrayList;
import java.util.List;

public class Main_ListViewAdapter extends BaseAdapter {

	/**
	 * Indexed by product_id minus one, so index 0 holds product_a and index 1 holds product_b.
	 */
	private List<Drawable> productImages;

	LayoutInflater infater = null;
	/**
	 * Shared by getCount and getView; each call reassigns it and closes it before returning.
	 */
	private Cursor lc;
	private Context mainContext;
	private ListView devlistView;
	private boolean isEditing;

	public Main_ListViewAdapter(Context context, ListView devicelistView) {

		infater = (LayoutInflater) (context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mainContext = context;
		productImages = new ArrayList<Drawable>();
		productImages.add(context.getResources().getDrawable(
				R.drawable.product_a));
		productImages.add(context.getResources().getDrawable(
				R.drawable.product_b));
		lc = null;

		devlistView = devicelistView;
	}

	@Override
	public int getCount() {
		int dbSize = 0;
		ContentResolver cr = mainContext.getContentResolver();

		// Sorting device_ready descending places rows with a nonzero status before rows with 0.
		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, "*");
		lc = cr.query(u, null, null, null,
				"device_ready DESC");
		dbSize = lc.getCount();
		lc.close();
		return dbSize;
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
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// A recycled row already carries its ViewHolder in the tag set here, so the findViewById
		// lookups run only once per inflated row.
		if (view == null) {
			view = infater.inflate(R.layout.device_list, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContentResolver cr = mainContext.getContentResolver();

		Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, "*");
		// Repeats the query and sort order of getCount so that index addresses the same row order
		// that was counted.
		lc = cr.query(u, null, null, null,
				"device_ready DESC");

		// The index comes from getCount on an earlier query; if rows change between the two
		// queries the position can point past the end, and the row is left as it is.
		if (!lc.moveToPosition(index)) {
			lc.close();
			return view;
		}

		// product ids start at 1
		int prodId = lc.getInt(lc
				.getColumnIndex("product_id"));
		// For example, product_id 2 selects index 1, the product_b image.
		holder.iv_device.setImageDrawable(productImages.get(prodId - 1));

		String nameObtained = lc.getString(
				lc.getColumnIndex("device_name")).toString()
				.trim();

		// A name that is empty or only whitespace shows "S-ExtPlug"; any other name is shown as
		// stored, without trimming.
		if ("".equals(nameObtained)) {
			holder.tx_devicename.setText("S-ExtPlug");
		} else {
			holder.tx_devicename.setText(lc.getString(lc
					.getColumnIndex("device_name")));
		}

		holder.tx_devicename.setTextColor(0xff1863d5);

		holder.tx_mac.setText("Address : "
				+ lc.getString(lc
						.getColumnIndex("MAC_Addr")));

		holder.tx_mac.setTextColor(0xff646464);

		int status = lc
				.getInt(lc.getColumnIndex("device_ready"));

		// Any nonzero device_ready counts as connected and is shown in green; 0 is shown in red.
		holder.tx_status.setText((status == 0) ? "Disconnected" : "Connected");

		if (status == 0)
			holder.tx_status.setTextColor(0xffff0000);
		else
			holder.tx_status.setTextColor(0xff00ff00);

		// Uses the current isEditing value, so rows that scroll into view after setEditMode show
		// the matching icon.
		holder.accessoryView
				.setImageResource(isEditing ? R.drawable.edit : R.drawable.arrow);

		lc.close();
		return view;
	}

	public void setEditMode(boolean editMode) {
		isEditing = editMode;
		// Only the visible rows exist as children, and rows off screen get the new icon from
		// getView when they are drawn.
		int topPos = devlistView.getFirstVisiblePosition();
		int bottomPos = devlistView.getLastVisiblePosition();

		// One animation instance is shared by all visible rows, so their icons fade in together
		// over 250 ms.
		AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setDuration(250L);

		// For example, a first visible position of 5 and a last of 9 give 5 rows, which are
		// children 0 to 4.
		int totalRows = (bottomPos - topPos) + 1;
		for (int i = 0; i < totalRows; i++) {
			// child indices are relative to the first visible row
			View row = devlistView.getChildAt(i);
			ViewHolder holder = (ViewHolder) row.getTag();
			holder.accessoryView
					.setImageResource(isEditing ? R.drawable.edit
							: R.drawable.arrow);
			holder.accessoryView.setAnimation(fadeIn);
		}
	}

	public class ViewHolder {

		ImageView iv_device;
		TextView tx_devicename;
		TextView tx_mac;
		TextView tx_status;
		RelativeLayout rl_itemlist;
		ImageView accessoryView;

		/**
		 * Finds each child view once, when a row is first inflated.
		 */
		public ViewHolder(View base) {

			iv_device = (ImageView) base.findViewById(R.id.iv_device);
			tx_devicename = (TextView) base.findViewById(R.id.tx_devicename);
			tx_mac = (TextView) base.findViewById(R.id.tx_mac);
			tx_status = (TextView) base.findViewById(R.id.tx_status);
			rl_itemlist = (RelativeLayout) base.findViewById(R.id.listitem);

			accessoryView = (ImageView) base.findViewById(R.id.accessoryView);
		}
	}
	
	public void update(String mac_addr) {
		
		devlistView.getChildAt(1);
	}
}
