package com.evdatec.heights.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.evdatec.heights.R;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.UniversalImageLoader;

import java.net.URLEncoder;

public class PhotoPager extends Fragment implements View.OnClickListener {

	private String uri;
	private boolean surf;
	private PhotoPagerCallback callBack;
	private static final String BUNDLE_URL = "bundle_url";
	private static final String BUNDLE_SURF = "bundle_surf";

	/**
	 * The system re-creates a page through this constructor; uri and surf then come back from
	 * saved state, and the callback stays unset.
	 */
	public PhotoPager() {
	}

	/**
	 * The arguments live only in fields, not in fragment arguments.
	 */
	public PhotoPager(String uri, boolean surf, PhotoPagerCallback callBack) {
		super();
		this.uri = uri;
		this.surf = surf;
		this.callBack = callBack;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_pager_page, container,
				false);

		// A restored fragment can have a null uri. The saved values are used only when no uri
		// came in through the constructor.
		if (savedInstanceState != null && uri == null) {
			if (savedInstanceState.containsKey(BUNDLE_URL)) {
				uri = savedInstanceState.getString(BUNDLE_URL);
				surf = savedInstanceState.getBoolean(BUNDLE_SURF);
			}
		}

		if (uri != null) {

			final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) rootView
					.findViewById(R.id.imageView);
			imageView.setOnClickListener(this);

			// In surf mode, uri is a server-relative name, so it is downloaded with progress
			// shown. Otherwise it is handed directly to the view as an image URI.
			if (surf) {
				final ProgressWheel progressBar = (ProgressWheel) rootView
						.findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.spin();

				// The same split as the list thumbnails: the first 11 characters are kept raw and
				// the rest is URL-encoded. A uri shorter than 11 characters throws.
				String imgName1 = uri.substring(0, 11);
				String imgName2 = URLEncoder.encode(uri.substring(11));
				String imageUrl = Constants.SYS_URL + "/upload/heights/" + imgName1
						+ imgName2;

				UniversalImageLoader.imageLoader.loadImage(imageUrl, null,
						UniversalImageLoader.getOptions(),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								imageView.setImage(ImageSource
										.bitmap(loadedImage));
								progressBar.setVisibility(View.GONE);
								progressBar.setProgress(0);
							}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri,
									View view, int current, int total) {
								// current / total gives the fraction of the image loaded, from 0
								// to 1. For example, 512 of 2048 bytes gives 0.25.
								progressBar.setProgress(((float) current)
										/ total);
							}
						});
			} else {
				imageView.setImage(ImageSource.uri(uri));
			}
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// uri and surf are saved whether or not the view still exists.
		outState.putString(BUNDLE_URL, uri);
		outState.putBoolean(BUNDLE_SURF, surf);
	}

	public interface PhotoPagerCallback {
		public void onViewClick();
	}

	@Override
	public void onClick(View v) {
		if (callBack != null) {
			callBack.onViewClick();
		}
	}
}
