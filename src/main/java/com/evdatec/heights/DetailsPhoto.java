/*
 * Shows a swipeable full-screen pager over the images of a list of HeightsObj passed in the
 * intent, treating all their images as one flat sequence. The adapter and updateTitle both find
 * the object that owns a flat page index by summing each object's image count. The image itself is
 * then picked from that object's comma-separated image list. The page-change listener stores the
 * current index in curIdx and refreshes the title, and the tap callback fades the header and
 * footer bars in or out together.
 */
package com.evdatec.heights;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.fragment.PhotoPager;

import java.util.ArrayList;

public class DetailsPhoto extends FragmentActivity {
	ViewPager viewPager;
	ImgPagerAdapter adapter;
	TextView topicTV;
	ArrayList<HeightsObj> heightsObjs;
	/**
	 * Static, so every instance of this screen shares it. It is set from the intent position and
	 * on each page change, and read by updateTitle.
	 */
	private static int curIdx = 0;
	int skip;
	ImageButton deleteBtn;
	ImageButton gridBtn;

	/**
	 * Toggles both bars, using the footer's visibility as the state for both.
	 */
	PhotoPager.PhotoPagerCallback photoPagerCallback = new PhotoPager.PhotoPagerCallback() {

		@Override
		public void onViewClick() {
			RelativeLayout footerBar = (RelativeLayout) findViewById(R.id.footerBar);
			if (footerBar.getVisibility() == View.INVISIBLE) {
				showFooterBar();
			} else {
				hideFooterBar();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme_NoTitleBar);
		super.onCreate(savedInstanceState);

		heightsObjs = this.getIntent().getParcelableArrayListExtra("heightsObjs");
		// A missing or empty list closes the screen before any layout is set.
		if(heightsObjs == null || heightsObjs.size() == 0){
			finish();
			return;
		}

		int position = this.getIntent().getIntExtra("position", 0);
		skip = getIntent().getIntExtra("skip",0);
		
		setContentView(R.layout.photo);

		deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
		gridBtn = (ImageButton)findViewById(R.id.gridBtn);
		
		deleteBtn.setVisibility(View.GONE);
		gridBtn.setVisibility(View.GONE);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		adapter = new ImgPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);

		topicTV = (TextView) findViewById(R.id.topic_title);

		// curIdx must hold the starting page before the first title update reads it.
		curIdx = position;
		viewPager.setCurrentItem(position);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				curIdx = arg0;
				updateTitle();
			}			
		});
		
		// The main thread sleeps half a second here. A worker then waits 135 ms more and posts the
		// first title update back through a handler bound to the main looper.
		try{
	  		Thread.sleep(500);
	  	}catch(InterruptedException e){
	  		e.printStackTrace();
	  	}
		
		final Handler handler = new Handler();
		Thread t = new Thread(new Runnable()
		{		  			
			public void run() {
		    	try{
		    		Thread.sleep(135);
		    	}catch(InterruptedException e){
		    	}
		    	
		    	handler.post(new Runnable(){

					@Override
					public void run() {
						updateTitle();		
					}
		    		
		    	});
		    	
			}
		});
		t.start();
	}

	// ViewPager Adapter Class
	private class ImgPagerAdapter extends FragmentStatePagerAdapter {
		public ImgPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			PhotoPager photoPager = null;
			int preCnt = 0;
			int countTemp = 0;
			for (int idx = 0; idx < heightsObjs.size(); idx++) {
				HeightsObj heightsObj = heightsObjs.get(idx);
				countTemp += heightsObj.getImgCnt();
				if (position < countTemp) {					
					photoPager = new PhotoPager(heightsObj.getImages().split(",")[position - preCnt], true, photoPagerCallback);
					break;
				}
				preCnt += heightsObj.getImgCnt();
			}

			return photoPager;
		}

		@Override
		public int getCount() {
			// Total of all image counts; it is both the pager length and the second number in the
			// title.
			int count = 0;
			for (int idx = 0; idx < heightsObjs.size(); idx++) {
				HeightsObj heightsObj = heightsObjs.get(idx);
				count += heightsObj.getImgCnt();
			}
			return count;
		}
	}

	/**
	 * Writes the overall position and total, then the position within the owning object and that
	 * object's count, then the owner. Example: with counts 3 and 2 and curIdx 4, the title is "5/5
	 * 2/2 @" plus the second object's owner name. If curIdx is past the total, the title is left
	 * unchanged.
	 */
	protected void updateTitle() {
		int idx = 0;
		int countTemp = 0;
		int count = 0;
		for (idx = 0; idx < heightsObjs.size(); idx++) {
			HeightsObj heightsObj = heightsObjs.get(idx);
			countTemp += heightsObj.getImgCnt();
			if (curIdx < countTemp) {				
				topicTV.setText((curIdx + 1) + "/" + adapter.getCount() + "   " + (curIdx - count + 1) + "/" + heightsObj.getImgCnt() + " @" + heightsObjs.get(idx).getOwnername());
				break;
			}
			count += heightsObj.getImgCnt();
		}

	}

	private void hideFooterBar() {
		RelativeLayout footerBar = (RelativeLayout) findViewById(R.id.footerBar);
		// Only a visible bar is faded out. Visibility is set right after the animation starts, so
		// the bars stay hidden once it ends.
		if (footerBar.getVisibility() == View.VISIBLE) {
			// Initialize the animation
			RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.headerBar);
			AlphaAnimation alphaAnimation = new AlphaAnimation(
					1.0f, 
					0f); // Change alpha from fully visible - invisible
			alphaAnimation.setDuration(500); // duration - half a second
			alphaAnimation.setRepeatCount(0); // No Repeat animation.
			footerBar.setAnimation(alphaAnimation);
			headerBar.setAnimation(alphaAnimation);
			alphaAnimation.startNow();
			footerBar.setVisibility(View.INVISIBLE);
			headerBar.setVisibility(View.INVISIBLE);
		}
	}

	private void showFooterBar() {
		RelativeLayout footerBar = (RelativeLayout) findViewById(R.id.footerBar);
		if (footerBar.getVisibility() != View.VISIBLE) {
			RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.headerBar);

			AlphaAnimation alphaAnimation = new AlphaAnimation(
					0f, 
					1.0f); // Change alpha from invisible - fully visible
			alphaAnimation.setDuration(500); // duration - half a second
			alphaAnimation.setRepeatCount(0); // No Repeat animation.
			footerBar.setAnimation(alphaAnimation);
			headerBar.setAnimation(alphaAnimation);
			alphaAnimation.startNow();

			footerBar.setVisibility(View.VISIBLE);
			headerBar.setVisibility(View.VISIBLE);
		}

	}

	public void backOnClick(View v) {
		finish();
	}
}
