/*
 * Runs a one-time full-screen introduction of three swipeable pages held in memory and served to a
 * ViewPager. The button on the last page stores a "shown" flag in private preferences, opens
 * WaitActivity and closes this screen. Page-change callbacks do nothing here.
 */
package com.elriza.yhb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

public class GuideActivity extends PermissionActivity {

	/**
	 * The preference file and key under which the guide records that it has been seen.
	 */
	private static final String PREF_NAME = "my_pref";
	private static final String GUIDE_KEY = "guide_activity";
	private ViewPager viewPager;

	private ArrayList<View> pageViews;
	private ImageView indicator;
	private ImageView[] dots;
	private ViewGroup rootView,dotsContainer;

	/**
	 * The flag is written before WaitActivity starts, and finish() takes the guide off the back
	 * stack so Back does not return to it.
	 */
	private View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			markGuideShown();
			Intent intent = new Intent();
			intent.setClass(GuideActivity.this, WaitActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);

		//将要分页显示的View装入数组中
		LayoutInflater mLi = getLayoutInflater();
		pageViews = new ArrayList<View>();


		pageViews.add(mLi.inflate(R.layout.viewpager_page1, null));
		pageViews.add(mLi.inflate(R.layout.viewpager_page2, null));
		pageViews.add(mLi.inflate(R.layout.viewpager_page3, null));

		//小点的图片
		dots = new ImageView[pageViews.size()];

		// A second copy of activity_guide is inflated, and the pager is taken from this copy.
		rootView = (ViewGroup) mLi.inflate(R.layout.activity_guide, null);
		viewPager = (ViewPager) rootView.findViewById(R.id.guidePages);
		// This replaces the earlier setContentView, so the pager that receives the adapter is the
		// one actually on screen.
		setContentView(rootView);

		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	//把pref中的GUIDE_KEY设为"false"
	private void markGuideShown(){
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(GUIDE_KEY, "false");
		// commit() writes synchronously, so the flag is stored before the next activity is
		// started.
		editor.commit();
	}

	/**
	 * Serves the same three views built in onCreate; pages are added and removed but never
	 * re-inflated.
	 */
	class GuidePagerAdapter extends PagerAdapter
	{

		//从viewpager中移除一个View
		@Override
		public void destroyItem(View container, int position, Object object) {
			 ((ViewPager)container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		//把一个View添加到viewpager中
		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(pageViews.get(position));


			// 最后一页给关闭界面按钮设置点击事件
			if ( position == 2 ) {
				// Position 2 is the last of the three pages added in onCreate. The lookup runs
				// after that page is attached, so the container can find its button.
				Button button = (Button) container.findViewById(R.id.btn_close_guide);
				button.setOnClickListener(finishClickListener);
			}

			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity test is
			// enough.
			return arg0 == arg1;
		}


		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state across recreation.
			return null;
		}


	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int i) {

		}

		//当前页面被滑动时调用
		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageSelected(int position) {
		}
	}
}
