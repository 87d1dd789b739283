/*
 * Shows a swipeable full-screen pager over an array of photo strings passed in the "photos" extra,
 * starting at "position". The header reads index/total, with " @owner" added in surf mode, where
 * the delete button is hidden. Deleting rewrites the photos array and rebuilds the adapter, whose
 * pages read that field. The current array goes back as the result from the back button, from Back
 * on the first photo, or after deleting the last photo. The grid button opens Photos to pick a
 * position to jump to, and a tap on a page toggles the header and footer bars with a fade.
 */
package com.evdatec.heights;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdatec.heights.fragment.PhotoPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Photo extends FragmentActivity {
	
	/**
	 * The pager widget, which handles animation and allows swiping horizontally between photos.
	 */
	private ViewPager viewPager;
	
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	ScreenSlidePagerAdapter adapter;
	
	
	/**
	 * Passed to every page; a tap shows the bars when the footer is invisible and hides them
	 * otherwise.
	 */
	PhotoPager.PhotoPagerCallback photoPagerCallback = 
		new PhotoPager.PhotoPagerCallback() {
			
			@Override
			public void onViewClick() {
				
				RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.footerBar);
				
				if(bottomBar.getVisibility() == View.INVISIBLE) {
					showFooterBar();
				} else {
					hideFooterBar();
				}
				
			}
		};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme_NoTitleBar);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);
        
        photos = getIntent().getStringArrayExtra("photos");
        
        // Finishes at once with no photos; when this passes, the photos extra was present, so
        // getExtras further down is non-null.
        if(photos == null || photos.length == 0) {
        	finish();
        	return;
        }
        
        int position = getIntent().getIntExtra("position", 0);
        
        surf = getIntent().getExtras().getBoolean("surf", false);
        owner = getIntent().getExtras().getString("owner");
        
        deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
        gridBtn = (ImageButton) findViewById(R.id.gridBtn);
        
        if(surf) {
        	deleteBtn.setVisibility(View.GONE);
        } else {
        	deleteBtn.setVisibility(View.VISIBLE);
        }
        
        curIdx = position;
        
        // Instantiate a ViewPager and a PagerAdapter.
        adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        
        viewPager = (ViewPager) findViewById(R.id.viewPager);
      
        // The adapter reads the photos field, so that field must be assigned before this.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        
        topicTV = (TextView) findViewById(R.id.topic_title);
        
        if(surf) {
        
	        // For example, the third of 7 photos from owner "x" reads "3/7 @x".
	        topicTV.setText((curIdx+1) + "/" + photos.length + " @" + owner);
        } else {
        	
        	topicTV.setText((curIdx+1) + "/" + photos.length);
        }
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// top header
				curIdx = arg0;
				
				if(surf) {
		        
			        topicTV.setText((curIdx+1) + "/" + photos.length + " @" + owner);
		        } else {
		        	
		        	topicTV.setText((curIdx+1) + "/" + photos.length);
		        }				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// do nothing
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
    }

    @Override
	public void onBackPressed() {
		// Back moves through the photos one at a time and leaves the screen only from the first
		// photo. That exit sets the same photos result that backOnClick sets.
		if (viewPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first photo, allow the system to handle the
			// Back button. This calls finish() on this activity and pops the back stack.
			setResult(RESULT_OK, new Intent().putExtra("photos", photos));
			super.onBackPressed();
		} else {
			// Otherwise, select the previous photo.
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}	

    }       

    
	/**
	 * Any menu item closes the screen without setting the photos result that backOnClick sets.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
        return true;
	}

	/**
	 * Pages are built on demand from the activity's photos field, so after remove replaces that
	 * array a new adapter is set to rebuild the pages.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			PhotoPager fragment = new PhotoPager(photos[position], surf, photoPagerCallback);
			
			return fragment;
		}

		@Override
		public int getCount() {
			return photos.length;
		}



	    /**
	     * Copies the array to a list, removes the first entry equal to the string at position, and
	     * stores the shorter array back in the activity field.
	     */
	    public void remove(int position) {
	        List<String> list = new ArrayList<String>();
	        Collections.addAll(list, photos);
	        list.remove(photos[position]);
	        photos = list.toArray( new String[list.size()] );
	    }
		
	}
	
	ImageButton gridBtn;
	ImageButton deleteBtn;
	
	/**
	 * Returns the current, possibly shortened, photos array to the caller and closes.
	 */
	public void backOnClick(View v) {
		Intent data = new Intent();
    	data.putExtra("photos", photos);
        
		setResult(RESULT_OK, data);
		
		finish();
	}
	
	/**
	 * Static, so it is shared by every instance of this activity; onCreate, page changes, deletion
	 * and grid results keep it equal to the shown page.
	 */
	private static int curIdx = 0;
	String [] photos;
	
	/**
	 * Removes the shown photo and moves the index to the photo before it, or keeps it at 0. With 3
	 * photos at index 2, two remain and the header reads "2/2"; deleting the only photo empties
	 * the array, sets it as the result and finishes. The header omits the owner because this
	 * button is only visible outside surf mode.
	 */
	public void deleteOnClick(View v) {
		if(curIdx >=0 && curIdx < adapter.getCount()) {
			
			adapter.remove(curIdx);
			
			if(curIdx > 0) {
				curIdx--;
			}
			
			// A fresh adapter is set because the pager would otherwise keep pages made from the
			// old array.
			adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());  
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(curIdx);
			
			topicTV.setText((curIdx+1) + "/" + photos.length);
			
			if(adapter.getCount() == 0) {
				Intent data = new Intent();
				
	        	data.putExtra("photos", photos);
	            
	        	setResult(RESULT_OK, data);				
				
				finish();
			}			
			
			
		}
	}
	
	public void gridOnClick(View v) {
		Intent intent = new Intent(this, Photos.class);
		
		intent.putExtra("surf", surf);
		intent.putExtra("photos", photos);
		
		// Request code 10 is the one matched in onActivityResult.
		startActivityForResult(intent,10);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK) {
        	switch(requestCode) {
        	
        		case 10:
        			int position = data.getExtras().getInt("position", -1);
        			
        			// -1 means no position came back, so the current page is kept.
        			if(position != -1) {
        				curIdx = position;
        				viewPager.setCurrentItem(position);
        			}
        			
        			break;
        	}
        }
	}	
	
	/**
	 * Read from the "surf" extra; true hides deletion and adds the owner to the header.
	 */
	private boolean surf = false;
	TextView topicTV;
	
	
	/**
	 * Acts only when the footer is visible and takes the header to be in the same state. One
	 * fade-out drives both bars; their visibility is set at once, and the started animation makes
	 * the change fade over 500 ms instead of snapping.
	 */
	private void hideFooterBar() {
		
		RelativeLayout footerBar = (RelativeLayout) findViewById(R.id.footerBar);
		
		if(footerBar.getVisibility() == View.VISIBLE) {
			
			RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.headerBar);
			
	    	AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
	    	fadeOut.setDuration(500L);
	    	fadeOut.setRepeatCount(0);

	        footerBar.setAnimation(fadeOut);
	        headerBar.setAnimation(fadeOut);
	        fadeOut.startNow();
	        
	        footerBar.setVisibility(View.INVISIBLE);
	        headerBar.setVisibility(View.INVISIBLE);
		}
		
	}
	
    /**
     * Mirror of hideFooterBar: when the footer is not visible, both bars fade in over 500 ms and
     * become visible.
     */
    private void showFooterBar() {
    	
		RelativeLayout footerBar = (RelativeLayout) findViewById(R.id.footerBar);
		
		if(footerBar.getVisibility() != View.VISIBLE) {
			
			RelativeLayout headerBar = (RelativeLayout) findViewById(R.id.headerBar);
	    	AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
	    	fadeIn.setDuration(500L);
	    	fadeIn.setRepeatCount(0);

	        footerBar.setAnimation(fadeIn);
	        headerBar.setAnimation(fadeIn);
	        fadeIn.startNow();
	        
	        footerBar.setVisibility(View.VISIBLE);
	        headerBar.setVisibility(View.VISIBLE);
		}
		
    }	
    
    /**
     * Owner shown in the surf-mode header, read from the "owner" extra.
     */
    private String owner;
}
