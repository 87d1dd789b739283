/*
 * Wraps the Universal Image Loader singleton. config() sets it up from the application instance
 * and must run before the loader displays images. getOptions() lazily builds one display-options
 * object and reuses it for every caller.
 */
package com.evdatec.heights.util;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.evdatec.heights.MainApplication;

public class UniversalImageLoader {
	public static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	static{
		  if (imageLoader == null) {
			    imageLoader = ImageLoader.getInstance();
			  }
			 
	}
    
	/**
	 * The disk cache lives in the app cache directory under MD5-hashed file names. Loader threads
	 * run below normal priority, and the most recently queued request is served first.
	 */
	public static void config () {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MainApplication.getInstance())
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.diskCache(new UnlimitedDiscCache(MainApplication.getInstance().getCacheDir()))
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50 * 1024 * 1024) // 50 Mb
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		imageLoader.init(config);
	}
	

	
	public static DisplayImageOptions getOptions () {
		
		// Built on the first call and reused afterward. Images are cached on disk but not in
		// memory, and are scaled to exactly the target size.
		if(options == null){
			options = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
		}
		return options;
	}
	
	

}
