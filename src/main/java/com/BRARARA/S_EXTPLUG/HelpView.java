/*
 * Shows a swipeable set of help images chosen by the "class short name" extra, which names the
 * calling activity. The device list, settings, timer list and timer setup each map to a fixed
 * image array. The main page maps by PTGlobalVar.currentPID: 2 gives the strip images and any
 * other positive id the wall tap images. The pager adapter adds ImageViews up to a global limit,
 * then reuses existing children, and detaches each page's drawable when the page is removed.
 */
package com.BRARARA.S_EXTPLUG;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelpView extends Activity {
	
	private static final String TAG = "HelpViewActivity";
	private static final boolean D = true;
	private static final int[] WallTapMainPageHelpContent = {	R.drawable.info_wall_tap_01, R.drawable.info_wall_tap_02,
																R.drawable.info_wall_tap_09, R.drawable.info_wall_tap_10};
	private static final int[] StripMainPageHelpContent = {	R.drawable.info_strip_01, R.drawable.info_strip_02,
															R.drawable.info_strip_09, R.drawable.info_strip_10};

	private static final int[] SettingActivityHelpContent = {	R.drawable.info_wall_tap_07, R.drawable.info_wall_tap_08};
	private static final int[] TimerListActivityHelpContent = {	R.drawable.info_wall_tap_04, R.drawable.info_wall_tap_05,
																R.drawable.info_wall_tap_06};
	private LinearLayout container = null;
	private HorizontalScrollView mScrollView = null;

	int Page = 0;

	ViewPager mPageView = null;
	
	
	private ImageView loadPage(int PageID) {
		return null;
	}

		
	
	@Override
    public void onDestroy() {
    	super.onDestroy();

    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.info);
    	this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
    	((TextView)findViewById(R.id.titleitem)).setText("Information");

		// The name is compared with the simple class names below; a name that matches none leaves
		// the pager without an adapter.
		String LocalActivityName =  (String) getIntent().getExtras().get("class short name");
		
		mPageView = (ViewPager) findViewById(R.id.vPager);
		if (LocalActivityName.contentEquals(DeviceListActivity.class.getSimpleName())) {
			mPageView.setAdapter(new HelpViewPagesAdapter(WallTapMainPageHelpContent));
			if (D) Log.d (TAG, "got DeviceListActivity");
		} else if (LocalActivityName.contentEquals(MainPage.class.getSimpleName())) {
			
    		// A currentPID of -1, as set when the device list starts, or 0 sets no adapter, so the
    		// pager stays empty.
    		if (PTGlobalVar.currentPID > 0) {
    			switch (PTGlobalVar.currentPID) {
    			case 1:
    		        mPageView.setAdapter(new HelpViewPagesAdapter(WallTapMainPageHelpContent));
    				break;
    			case 2:
    		        mPageView.setAdapter(new HelpViewPagesAdapter(StripMainPageHelpContent));
    				break;
    			default:
    		        mPageView.setAdapter(new HelpViewPagesAdapter(WallTapMainPageHelpContent));
    				break;
    			}
			}
    			
			if (D) Log.d (TAG, "got MainPage");
		} else if (LocalActivityName.contentEquals(Setting.class.getSimpleName())) {
			mPageView.setAdapter(new HelpViewPagesAdapter(SettingActivityHelpContent));
			if (D) Log.d (TAG, "got Setting");
		} else if (LocalActivityName.contentEquals(TimerList.class.getSimpleName())) {
			mPageView.setAdapter(new HelpViewPagesAdapter(TimerListActivityHelpContent));
			if (D) Log.d (TAG, "got TimerList");
		} else if (LocalActivityName.contentEquals(TimerSetup.class.getSimpleName())) {
			mPageView.setAdapter(new HelpViewPagesAdapter(TimerListActivityHelpContent));
			if (D) Log.d (TAG, "got TimerSetup");
		}
		
		mPageView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	
	
	/**
	 * Only the int[] constructor is used here; getCount then returns the array length, for example
	 * 4 pages for the wall tap main page.
	 */
	class HelpViewPagesAdapter extends PagerAdapter {
		//   常用PagerAdapter就一下四个方法
		private List<ImageView> mViewList;
		private int[] imgArray;
		private ImageView preImgView;
		
		public HelpViewPagesAdapter(List<ImageView> mViewList){
			this.mViewList = mViewList;
			this.imgArray = null;
		}

		public HelpViewPagesAdapter(int[] imgIDlist){
			this.mViewList = new ArrayList<ImageView>();
			this.imgArray = imgIDlist;
		}
		
		/**
		 *	获得页卡的个数
		 */
		@Override
		public int getCount() {
			return (imgArray != null) ? imgArray.length : mViewList.size();
		}

		/**
		 * 判断对象是否生成界面
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity is enough because instantiateItem returns the ImageView itself as the page
			// key.
			return (view == object);
		}
		
		/** 
		 * 	初始换position位置的界面 (每次只需要新增一个，其余重复使用)
		 */
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
        	ImageView newImgView;
        	
        	// A page's view leaves the pager in destroyItem, so each live page gets a view of its own.
        	if(container.getChildCount() < PTGlobalVar.MAX_HELP_VIEWS){
        		   newImgView = new ImageView(HelpView.this);
				   newImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);	//auto adjust size to fit view
				   container.addView(newImgView);
			} else {
				newImgView =  (ImageView) container.getChildAt(position % PTGlobalVar.MAX_HELP_VIEWS );
			}

        	newImgView.setImageResource(imgArray[position]);
			// Scaling to 0.9 leaves a margin around each image inside its page.
			newImgView.setScaleX(0.9f);
    		newImgView.setScaleY(0.9f);

        	return newImgView;
    	}
		
		/**
		 *	Releases the drawable callback of the page's view and takes the view out of the pager
		 */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	ImageView myImgView = (ImageView) object;
        	// Clearing the callback stops the drawable from holding a reference to the view being
        	// removed.
        	myImgView.getDrawable().setCallback(null);
        	container.removeView(myImgView);
        }

	}
	
}
