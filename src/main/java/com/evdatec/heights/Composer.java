/*
 * Provides a compose screen that either starts a new heights thread or adds a floor to an existing
 * one passed in the 'heightsObj' intent extra, then posts it to the server. While no parent is
 * chosen, each title edit sends a suggestion request whose JSON result fills a list; picking a row
 * makes that item the parent and redraws the title as an image chip. Photos from the camera,
 * library or gallery picker collect in picList, and an optional geotag comes from a one-shot
 * location fix reverse-geocoded into showPlace and countryCode. Sending validates on a looper
 * thread, runs PostTask to send a multipart or form request, and reports the outcome as message
 * codes to msgHandler on the main thread.
 */
package com.evdatec.heights;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatec.heights.asynctask.MyAsyncTask;
import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.util.AlertUtil;
import com.evdatec.heights.util.AppLog;
import com.evdatec.heights.util.CacheMgr;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.ImageHelper;
import com.evdatec.heights.util.MediaUtils;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.UiUtils;
import com.evdatec.heights.util.Utility;
import com.evdatec.heights.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Composer extends FragmentActivity {

	/**
	 * Shows the photo count as '(n)' and is hidden while picList is empty; its state is refreshed
	 * after every activity result.
	 */
	Button btn_manage_attachments;
	/**
	 * Enabled only while the title has text, and disabled again after a successful post.
	 */
	Button btn_send;
	/**
	 * Receives PostTask outcomes: 0 for success, 1 for a busy server, 2 for any other reply and 99
	 * for a thrown exception.
	 */
	Handler msgHandler;

	EditText composer_content;
	EditText composer_title;

	/**
	 * Paths or content URIs of attached photos, in the order they were attached; each entry's
	 * index becomes its part index in the upload.
	 */
	ArrayList<String> picList = new ArrayList<String>();
	Context mContext;
	/**
	 * Comma-separated login preference. Only a value with exactly three parts counts as signed in;
	 * part 0 supplies the owner id and part 2 the owner name.
	 */
	String login;
	String mBGPath;
	/**
	 * True while the geotag is on. GetGoogleLocationInfo flips it, and PostTask reads it to decide
	 * whether to send coordinates and country.
	 */
	boolean showPlace = false;
	/**
	 * Country code from the last reverse geocode, sent together with the coordinates.
	 */
	String countryCode;
	private static final String BUNDLE_MEDIA_CAPTURE_PATH = "mediaCapturePath";
	/**
	 * File path handed back by the camera launcher; it is consumed and nulled when the camera
	 * result arrives.
	 */
	private String mMediaCapturePath = "";
	/**
	 * Thread being extended. When null, a new thread is started; otherwise the server receives its
	 * id as 'threadid'.
	 */
	HeightsObj parentHeightsObj;
	ImageView geotag_icon;
	TextView geotag_text;
	ProgressBar geotag_loading;
	/**
	 * Used to refuse posting when there is no active network.
	 */
	private ConnectivityManager mSystemService;
	/**
	 * Upload progress dialog, which PostTask dismisses whether the request succeeds or fails.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so every view inflated
		// below picks it up.
		UiUtils.setPreferenceTheme(this);
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Restores a capture path saved while the camera was open, so the camera result can still
		// find its file.
		if (savedInstanceState != null
				&& savedInstanceState.getString(BUNDLE_MEDIA_CAPTURE_PATH) != null) {
			mMediaCapturePath = savedInstanceState
					.getString(BUNDLE_MEDIA_CAPTURE_PATH);
		}

		// The application context is kept for the image helpers, which use its content resolver
		// and cache directory.
		mContext = getApplicationContext();
		setContentView(R.layout.composer);
		CacheMgr.clearApplicationData(getApplicationContext());
		mSystemService = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		btn_manage_attachments = (Button) findViewById(R.id.btn_manage_attachments);
		btn_send = (Button) findViewById(R.id.btn_send);
		composer_title = (EditText) findViewById(R.id.composer_title);
		composer_title.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (composer_title.getText().length() == 0) {
					btn_send.setEnabled(false);
				} else {
					btn_send.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nothing
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// With no parent chosen, every change fires a new suggestion request, including a
				// change that empties the title, because a string length is never negative.
				if (parentHeightsObj == null && s.toString().length() >= 0)
					fetchSuggestionItems();
				else if (parentHeightsObj != null) {
					// Once a parent is set, the title is a single chip. An edit reported at a
					// position after the start drops the last character, redraws the chip and
					// moves focus to the content.
					if (s.toString().length() > 0 && start > 0) {
						String newStr = s.toString().substring(0,
								s.toString().length() - 1);

						composer_title.setText(newStr);
						setChips();
						composer_content.requestFocus();
					} else if (s.toString().length() == 0 && start == 0) {
						parentHeightsObj = null;
					}

				}

			}
		});

		composer_content = (EditText) findViewById(R.id.composer_content);

		// A parent passed in the launch intent puts the screen in add-floor mode, with the title
		// locked and drawn as a chip.
		parentHeightsObj = getIntent().getParcelableExtra(
				"heightsObj");
		if (parentHeightsObj == null)
			setTitle(getString(R.string.new_heights));
		else {

			composer_title.setText(parentHeightsObj.getTitle());
			composer_title.setEnabled(false);
			setChips();
			composer_content.requestFocus();
			setTitle(getString(R.string.add_floor));
		}
		geotag_icon = (ImageView) findViewById(R.id.geotag_icon);
		geotag_text = (TextView) findViewById(R.id.geotag_text);
		geotag_loading = (ProgressBar) findViewById(R.id.geotag_loading);

		// Read once here, so a login made while this screen is open is only seen when the screen
		// is recreated.
		login = PrefUtils.getString("login", null);
		suggList = (ListView) findViewById(R.id.suggList);
		suggList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				HeightsObj heightsObj = suggestionsItemAdapter.getItem(pos).heightsObj;

				// Row 0 is always the synthetic 'start new heights' entry added by
				// SuggestionsDownloadTask. Tapping it keeps the typed title and dismisses the
				// list; any other row becomes the parent and is drawn as a chip.
				if (pos == 0) {
					composer_content.requestFocus();
					suggestionsItemAdapter.clear();
					suggestionsItemAdapter.notifyDataSetChanged();
					suggList.setVisibility(View.GONE);
				} else if (heightsObj != null) {
					parentHeightsObj = heightsObj;
					composer_title.setText(parentHeightsObj.getTitle());
					setChips();
					composer_content.requestFocus();
					suggestionsItemAdapter.clear();
					suggestionsItemAdapter.notifyDataSetChanged();
					suggList.setVisibility(View.GONE);
				}

			}
		});
		// Created once per activity instance; the adapter starts empty and is filled by
		// SuggestionsDownloadTask.
		if (suggestionsItemAdapter == null) {
			suggestionsItemAdapter = new SuggestionsItemAdapter(this);
			suggList.setAdapter(suggestionsItemAdapter);

		}
		// Created on the main thread, so messages that PostTask sends from its background thread
		// are handled on the UI thread.
		msgHandler = new Handler() {
			public void handleMessage(Message msg) {

				if (msg.what == 0) {

					btn_send.setEnabled(false);
					Toast toast = Toast.makeText(Composer.this,
							getString(R.string.uploaded_successfully),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// The 2000 ms delay lets the success toast show before the screen closes; the
					// caller receives RESULT_OK with returnStatus set to POST_OK.
					new Handler().postDelayed(new Runnable() {
						public void run() {

							Bundle bundle = new Bundle();
							bundle.putString("returnStatus", "POST_OK");
							Intent mIntent = new Intent();
							mIntent.putExtras(bundle);
							setResult(RESULT_OK, mIntent);
							backOnClick(null);
						}
					}, 2000);

				} else if (msg.what == 1 || msg.what == 2) {
					btn_send.setText(getString(R.string.try_again));
					Toast toast = Toast.makeText(Composer.this,
							getString(R.string.system_busy), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (msg.what == 99) {
					Toast toast = Toast
							.makeText(
									Composer.this,
									getString(R.string.connection_error_occured),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}
			}
		};

	}

	/**
	 * Opens the Photo screen with the current attachments. It answers under request code 11 with
	 * the edited list, which then replaces picList.
	 */
	public void showPhotoOnClick(View view) {
		if (picList.size() == 0) {
			finish();
		}
		Intent intent = new Intent(this, Photo.class);
		intent.putExtra("photos",
				picList.toArray(new String[picList.size()]));
		startActivityForResult(intent, 11);

	}

	/**
	 * Reached from the add-location menu item. Each enabled provider is asked for updates with a
	 * 1000 ms minimum interval and no minimum distance.
	 */
	private void addPlaceOnClick() {
		Log.d("addPlaceOnClick:", "addPlaceOnClick " + Constants.CUR_LAT
				+ ", " + Constants.CUR_LON);

		geotag_loading.setVisibility(View.VISIBLE);
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With neither provider enabled, the spinner is hidden again and the user is asked to turn
		// location on.
		if (!locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Toast toast = Toast.makeText(this,
					getString(R.string.please_open_gps), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			geotag_loading.setVisibility(View.GONE);
		} else {

			if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						1000, 0, locationListener);

			}
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						1000, 0, locationListener);
			}

		}
	}

	/**
	 * One listener serves both providers, so a single removeUpdates call stops them together, and
	 * the first fix from either provider ends both.
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);

		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	private GetGoogleLocationInfo locationTask;

	/**
	 * Stores the fix in the shared static coordinates. A new GetGoogleLocationInfo starts only
	 * when Utility.isTaskStopped returns true for the current one. The listener is then
	 * unregistered, so each menu tap yields a single fix.
	 */
	private void updateWithNewLocation(Location result) {

		Constants.CUR_LAT = result.getLatitude();
		Constants.CUR_LON = result.getLongitude();
		if (Utility.isTaskStopped(locationTask)) {
			locationTask = new GetGoogleLocationInfo();
			locationTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);

		}

		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locMgr.removeUpdates(locationListener);

	}

	/**
	 * Unregisters the listener so that a pending location request does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Offers the library or the camera. For the library, the 'single_photo_pick' preference
	 * chooses between the single-item picker and the multi-select MediaGalleryPicker under request
	 * code 3.
	 */
	private void addPhotoOnClick() {
		String[] items = new String[] { getString(R.string.select_photo),
				getString(R.string.take_photo) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, items);

		AlertDialog.Builder builder;

		/** Instantiating the Builder object */
		builder = new AlertDialog.Builder(this);
		/** Setting a title for the window */
		builder.setTitle(getString(R.string.media));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				if (item == 0) {
					boolean isSinglePick = PrefUtils.getBoolean(
							"single_photo_pick", false);
					if (isSinglePick) {
						MediaUtils.launchPictureLibrary(Composer.this);
					} else {
						Intent intent = new Intent();
						intent.setClass(Composer.this, MediaGalleryPicker.class);
						Composer.this.startActivityForResult(intent, 3);
					}
				} else {
					launchCamera();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("onActivityResult::", "onActivityResult requestCode"
				+ requestCode + ", " + data + ", " + RESULT_OK);

		// Each branch appends to or replaces picList; after the switch, the attachment button is
		// refreshed for every request code.
		switch (requestCode) {
		case MediaUtils.RESULT_CAMERA:// take pic
			if (resultCode == RESULT_OK) {
				// This case relies on mMediaCapturePath having been set by the camera callback.
				// The path is restored in onCreate if the activity was recreated while the camera
				// was open.
				picList.add(mMediaCapturePath);
				// Nulled so that onSaveInstanceState stops saving a capture that has already been
				// consumed.
				mMediaCapturePath = null;
			}
			break;
		case MediaUtils.RESULT_PICTURE_LIBRARY:// select pic

			if (data != null && resultCode == RESULT_OK) {
				// The library returns a content URI, which MediaUtils turns into a file path
				// before it is stored.
				Uri selectedImageUri = data.getData();
				String realPath = MediaUtils.getRealPathFromURI(this,
						selectedImageUri);
				picList.add(realPath);
			}
			break;
		case 3:// pick from gallery
			if (data != null && resultCode == RESULT_OK) {
				// The gallery picker returns a list under PARAM_SELECTED_IDS, and all of it is
				// appended to the existing attachments.
				ArrayList<String> multiple_selection = data.getExtras()
						.getStringArrayList("PARAM_SELECTED_IDS");
				picList.addAll(multiple_selection);

			}
			break;
		case 10:

			// Request 10 is handled for any result code as long as data is present. A returned
			// title replaces the text, with the cursor left after it; otherwise a returned heights
			// item becomes the parent and is drawn as a chip.
			if (data != null) {
				String title = data.getExtras().getString("title");
				if (title != null) {

					composer_title.setText("");
					composer_title.append(title);

					composer_content.requestFocus();

				} else {

					HeightsObj heightsObj = data.getExtras().getParcelable(
							"heightsObj");

					if (heightsObj != null) {

						parentHeightsObj = heightsObj;
						composer_title.setText(parentHeightsObj.getTitle());
						setChips();

						composer_content.requestFocus();

					}

				}

			}

			break;
		case 11:
			// The Photo screen returns the full remaining list, so picList is cleared and refilled
			// rather than merged; an empty array removes every attachment.
			if (data != null && resultCode == RESULT_OK) {
				String[] photos = data.getExtras().getStringArray("photos");
				if (photos != null) {
					picList.clear();
					for (int i = 0; i < photos.length; i++) {
						picList.add(photos[i]);
					}
					if (picList.size() > 0) {
						btn_manage_attachments.setVisibility(View.VISIBLE);
						btn_manage_attachments.setText("(" + picList.size()
								+ ")");
					} else {
						btn_manage_attachments.setVisibility(View.GONE);
					}

				}
			}

			break;
		default:

		}
		// Example: picking two photos in the gallery gives '(2)'; removing both in the Photo
		// screen hides the button.
		if (picList.size() > 0) {
			btn_manage_attachments.setVisibility(View.VISIBLE);
			btn_manage_attachments.setText("(" + picList.size() + ")");

		} else {
			btn_manage_attachments.setVisibility(View.GONE);
		}

	}

	/**
	 * Also called by the delayed success runnable, which passes null.
	 */
	public void backOnClick(View view) {

		finish();

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Validation and posting run on a new thread that prepares its own Looper, so the Toasts and
	 * the AsyncTask started in postValidation can be created off the main thread. Looper.loop then
	 * blocks that thread while it processes its queue.
	 */
	public void postOnClick(View view) {

		if (mSystemService.getActiveNetworkInfo() == null) {
			AlertUtil.showAlert(Composer.this, R.string.no_network_title,
					R.string.no_network_message);
		} else {
			Thread action = new Thread() {
				public void run() {
					Looper.prepare();
					postValidation();
					Looper.loop();
				}
			};

			action.start();

		}

	}

	private void postValidation() {
		// The checks run in order: a title is required first, then either non-blank content or at
		// least one photo.
		if (composer_title.getText().toString().length() == 0) {
			Toast toast = Toast.makeText(this,
					getString(R.string.url_username_password_required),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {

			if (composer_content.getText().toString().trim().length() == 0
					&& picList.size() == 0) {
				Toast toast = Toast.makeText(this,
						getString(R.string.content_photo_required),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

			} else {
				// A login with exactly three comma-separated parts posts under that account; any
				// other value, null included, takes the anonymous path. Example: 'a,b,c' posts
				// with owner id 'a' and owner name 'c'.
				if (login != null && login.split(",").length == 3) {
					String[] loginArr = login.split(",");
					pd = ProgressDialog.show(Composer.this,
							getString(R.string.uploading),
							getString(R.string.uploading_content), true, false);
					new PostTask(loginArr[0], loginArr[2]).execute();

				} else {

					// A generated fake name is stored the first time, so later anonymous posts
					// offer it as the default.
					String fakeName = PrefUtils.getString("fakeName", null);
					if (fakeName == null || fakeName.length() == 0) {
						fakeName = Utils.getFakeName(Composer.this);
						PrefUtils.putString("fakeName", fakeName);
					}
					final EditText input = new EditText(Composer.this);
					input.setText(fakeName);
					input.setSelection(fakeName.length());

					final AlertDialog.Builder alert = new AlertDialog.Builder(
							Composer.this);
					// The dialog is built and shown on the UI thread because this method runs on
					// the posting thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							alert.setTitle(getString(R.string.post_anonymously));

							alert.setView(input);
							alert.setPositiveButton(
									getString(R.string.send),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// A blank entry falls back to the stored name. A
											// different non-blank entry replaces the stored name
											// before the post goes out under the anonymous
											// address.
											String postFakeName = input
													.getText().toString()
													.trim();
											String fakeName = PrefUtils
													.getString("fakeName", "");

											if (postFakeName.length() == 0) {
												postFakeName = fakeName;
											}

											if (!postFakeName.equals(fakeName)) {
												PrefUtils.putString("fakeName",
														postFakeName);
											}

											pd = ProgressDialog
													.show(Composer.this,
															getString(R.string.uploading),
															getString(R.string.uploading_content),
															true, false);
											new PostTask(
													Constants.ANONYMOUS_MAIL,
													postFakeName).execute();

										}
									});

							alert.setNegativeButton(
									getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.cancel();
										}
									});

							alert.show();

						}
					});

				}
			}
		}

	}

	/**
	 * Sends the draft to the server and maps the reply to a msgHandler code. In every case it
	 * dismisses the progress dialog and deletes the resized temp images.
	 */
	private class PostTask extends AsyncTask<String, Void, Void> {
		private String ownerid;
		private String ownername;

		public PostTask(String id, String name) {
			this.ownerid = id;
			this.ownername = name;
		}

		@Override
		protected Void doInBackground(String... urls) {
			HttpPost httpPost;
			// Collects the temp files made by uploadSimpleImage so that the finally block can
			// delete them after the request.
			List<File> uploadPics = new ArrayList<File>();
			try {

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Constants.TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters,
						Constants.TIMEOUT_SOCKET);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpContext localContext = new BasicHttpContext();

				// With photos, the draft goes as multipart to heightsMediaPost; without, it goes
				// as a UTF-8 form to heightsTxtPost. Both carry the same text fields.
				if (picList.size() > 0) {
					httpPost = new HttpPost(Constants.SYS_URL
							+ "/heightsMediaPost");
					MultipartEntity entity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("ownerid", new StringBody(ownerid));

					entity.addPart("ownername", new StringBody(ownername,
							Charset.forName("UTF-8")));
					entity.addPart("os", new StringBody("droid-"
							+ Utils.getDeviceName()));
					entity.addPart("title", new StringBody(composer_title
							.getText().toString().trim(), Charset
							.forName("UTF-8")));
					entity.addPart("content", new StringBody(composer_content
							.getText().toString().trim(), Charset
							.forName("UTF-8")));
					if (parentHeightsObj != null) {
						entity.addPart("threadid",
								new StringBody(parentHeightsObj.getId() + ""));
					}
					// Coordinates and country are sent only while the geotag is on and a non-zero
					// latitude has been recorded.
					if (showPlace && Constants.CUR_LAT != 0
							&& Constants.CUR_LAT != 0) {
						entity.addPart("latitude",
								new StringBody(Constants.CUR_LAT + ""));
						entity.addPart("longitude",
								new StringBody(Constants.CUR_LON + ""));
						entity.addPart("country", new StringBody(countryCode));
					}

					// Each image part is keyed by its list index and temp file name, so index 1
					// gives '_1_' plus the name, with a body file name of 'image1.jpg'. A path
					// that cannot be processed or read is skipped, leaving a gap in the indices.
					for (int i = 0; i < picList.size(); i++) {
						File uploadPic = uploadSimpleImage(picList.get(i));

						if (uploadPic != null) {
							uploadPics.add(uploadPic);
							// The whole file is read into memory, with its length cast to int to
							// size the buffer.
							int size = (int) uploadPic.length();
							byte[] bytes = new byte[size];

							try {
								BufferedInputStream buf = new BufferedInputStream(
										new FileInputStream(uploadPic));
								buf.read(bytes, 0, bytes.length);
								buf.close();
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
							entity.addPart(
									"_" + i + "_" + uploadPic.getName(),
									new ByteArrayBody(bytes, "image" + i
											+ ".jpg"));

						}

					}
					httpPost.setEntity(entity);
				} else {
					httpPost = new HttpPost(Constants.SYS_URL
							+ "/heightsTxtPost");

					httpPost.setHeader("Content-Type",
							"application/x-www-form-urlencoded; charset=utf-8");

					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("ownerid", ownerid));

					pairs.add(new BasicNameValuePair("ownername", ownername));
					pairs.add(new BasicNameValuePair("os", "droid-"
							+ Utils.getDeviceName()));
					pairs.add(new BasicNameValuePair("title", composer_title
							.getText().toString().trim()));
					pairs.add(new BasicNameValuePair("content", composer_content
							.getText().toString().trim()));
					if (parentHeightsObj != null) {
						pairs.add(new BasicNameValuePair("threadid",
								parentHeightsObj.getId() + ""));
					}
					if (showPlace && Constants.CUR_LAT != 0
							&& Constants.CUR_LAT != 0) {
						pairs.add(new BasicNameValuePair("latitude",
								Constants.CUR_LAT + ""));
						pairs.add(new BasicNameValuePair("longitude",
								Constants.CUR_LON + ""));
						pairs.add(new BasicNameValuePair("country",
								countryCode));
					}
					HttpEntity entity = new UrlEncodedFormEntity(
							pairs, "UTF-8");
					httpPost.setEntity(entity);

				}

				// Only the first line of the reply is read. A line starting with POST_OK is
				// success, one starting with SYSTEM_BUSY is busy, and anything else, an empty body
				// included, is code 2.
				HttpResponse response = httpClient.execute(httpPost,
						localContext);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"));

				String sResponse;
				sResponse = reader.readLine();
				if (sResponse != null && sResponse.startsWith("POST_OK")) {
					Message msg = msgHandler.obtainMessage();
					msg.what = 0;
					msgHandler.sendMessage(msg);
				} else if (sResponse != null && sResponse.startsWith("SYSTEM_BUSY") ) {
					Message msg = msgHandler.obtainMessage();
					msg.what = 1;
					msgHandler.sendMessage(msg);
				} else {
					Message msg = msgHandler.obtainMessage();
					msg.what = 2;
					msgHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				// Any failure, whether in the HTTP call or in image preparation, is reported as
				// code 99 rather than as a server reply.
				e.printStackTrace();

				Message msg = msgHandler.obtainMessage();
				msg.what = 99;
				msgHandler.sendMessage(msg);
				return null;
			} finally {
				// Runs after both success and failure, so the dialog is closed and every temp
				// image is removed.
				pd.dismiss();
				for (File file : uploadPics) {
					if(file.exists()){
						file.delete();
					}
					
				}
			}
			return null;
		}

	}

	/**
	 * Renders the current title into a TextView inflated from chips_edittext and measured with
	 * UNSPECIFIED specs, so it takes its natural size. Its drawing cache is copied into a bitmap.
	 * An ImageSpan covering the whole title, from 0 to its length, makes the EditText show the
	 * title as one chip image while keeping the text itself.
	 */
	public void setChips() {
		int x = 0;

		String title = composer_title.getText().toString().trim();
		SpannableStringBuilder ssb = new SpannableStringBuilder(title);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textView = (TextView) inflater.inflate(
				R.layout.chips_edittext, null);
		textView.setText(title);

		int spec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		textView.measure(spec, spec);
		textView.layout(0, 0, textView.getMeasuredWidth(),
				textView.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(textView.getWidth(),
				textView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		canvas.translate(-textView.getScrollX(), -textView.getScrollY());
		textView.draw(canvas);
		textView.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = textView.getDrawingCache();
		// The drawing cache is copied as a mutable bitmap before the cache is destroyed, so the
		// drawable keeps valid pixels.
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		textView.destroyDrawingCache(); // destroy drawing cache

		BitmapDrawable bmpDrawable = new BitmapDrawable(viewBmp);
		bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(),
				bmpDrawable.getIntrinsicHeight());

		ssb.setSpan(new ImageSpan(bmpDrawable), x, x + title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		composer_title.setText(ssb);

	}

	ListView suggList;

	SuggestionsItemAdapter suggestionsItemAdapter;

	/**
	 * Encodes the title as the 'keywords' query of a URL. SuggestionsDownloadTask parses that
	 * query back into form fields and POSTs them, so the URL itself is never requested. Example:
	 * 'big tower' encodes to 'big%20tower' and is decoded back to 'big tower'.
	 */
	private void fetchSuggestionItems() {

		String sysurl = Constants.SYS_URL;

		String keywords = composer_title.getText().toString();

		String url = sysurl + "/suggestion?" + "keywords=" + Uri.encode(keywords);

		SuggestionsDownloadTask task = new SuggestionsDownloadTask();
		task.execute(new String[] { url });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.composer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The photo and location items start their flows and then fall through to the superclass;
		// home closes the screen.
		switch (menuItem.getItemId()) {
		case R.id.menu_pick_photo:
			this.addPhotoOnClick();
			break;
		case R.id.menu_add_location:
			this.addPlaceOnClick();
			break;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The callback stores the capture path as soon as MediaUtils provides it, and onActivityResult
	 * reads it when the camera returns under RESULT_CAMERA.
	 */
	private void launchCamera() {
		MediaUtils.launchCamera(this, new MediaUtils.LaunchCameraCallback() {

			@Override
			public void onMediaCapturePathReady(String mediaCapturePath) {
				mMediaCapturePath = mediaCapturePath;
			}
		});
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in onCreate(Bundle) or
	 * onRestoreInstanceState(Bundle) (the Bundle populated by this method will
	 * be passed to both).
	 * 
	 * This method is called before an activity may be killed so that when it
	 * comes back some time in the future it can restore its state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// keeps the pending capture path across activity recreation
		if (mMediaCapturePath != null && !mMediaCapturePath.equals("")) {
			outState.putString(BUNDLE_MEDIA_CAPTURE_PATH, mMediaCapturePath);
		}

	}

	/**
	 * Holds suggestion rows as SuggestionsViewHolder objects that double as data records: each
	 * row's heightsObj carries the item, and its view fields are filled when the row is inflated.
	 */
	class SuggestionsItemAdapter extends BaseAdapter {
		SuggestionsViewHolder holder;
		private List<SuggestionsViewHolder> mAppList = new ArrayList<SuggestionsViewHolder>();

		private LayoutInflater mInflater;

		public SuggestionsItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		public int getCount() {
			return mAppList.size();
		}

		public SuggestionsViewHolder getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// The holder for this position is looked up first. When convertView is reused, it is
			// replaced by the recycled view's tag, so view references come from whichever row
			// inflated that view.
			holder = getItem(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.suggestions_item, null);

				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				// The click handler reads the row position from the arrow's id and opens that item
				// read-only in HeightsSurfDetail.
				holder.arrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								HeightsSurfDetail.class);
						intent.putExtra("readonly", 1);

						intent.putExtra("heightsObj",
								suggestionsItemAdapter.getItem(v.getId()).heightsObj);
						v.getContext().startActivity(intent);

					}
				});

				holder.heights_item_content = (TextView) convertView
						.findViewById(R.id.heights_item_content);
				holder.heights_item_title1 = (TextView) convertView
						.findViewById(R.id.heights_item_title1);
				holder.heights_item_title2 = (TextView) convertView
						.findViewById(R.id.heights_item_title2);
				holder.suggestion_item2 = (LinearLayout) convertView
						.findViewById(R.id.suggestion_item2);

				convertView.setTag(holder);
			} else {
				holder = (SuggestionsViewHolder) convertView.getTag();
			}
			// the arrow's id carries the row position for its click handler
			holder.arrow.setId(position);
			try {

				// Row 0 shows only the synthetic title; every other row shows a title plus a
				// summary line.
				if (position == 0) {
					holder.heights_item_title1
							.setText(suggestionsItemAdapter.getItem(position).heightsObj.getTitle());
					holder.heights_item_title1.setVisibility(View.VISIBLE);
					holder.suggestion_item2.setVisibility(View.GONE);
				} else {
					holder.heights_item_title1.setVisibility(View.GONE);
					holder.suggestion_item2.setVisibility(View.VISIBLE);
					holder.heights_item_title2.setText(suggestionsItemAdapter.getItem(position).heightsObj
							.getTitle());
					// Example: 3 likes and 2 floors produce '3' plus the Likes string, ', ', '2'
					// plus the Floors string and a space, followed by the short date. With neither
					// count, only the date is shown.
					String desc = "";
					if (suggestionsItemAdapter.getItem(position).heightsObj.getLikes() > 0)
						desc += suggestionsItemAdapter.getItem(position).heightsObj
								.getLikes() + getString(R.string.Likes);
					if (desc.length() > 0)
						desc += ", ";
					if (suggestionsItemAdapter.getItem(position).heightsObj.getHeights() > 0)
						desc += suggestionsItemAdapter.getItem(position).heightsObj
								.getHeights() + getString(R.string.Floors);
					if (desc.length() > 0)
						desc += " ";

					desc += suggestionsItemAdapter.getItem(position).heightsObj
							.getShortDateFormation(convertView.getContext());
					holder.heights_item_content.setText(desc);
				}
			} catch (Exception e) {

			}

			return convertView;
		}

		public void add(SuggestionsViewHolder h) {
			mAppList.add(h);

		}

		public void clear() {
			mAppList.clear();
		}

		public void remove(int position) {
			mAppList.remove(position);
		}

	}

	/**
	 * Pairs a suggestion item with the row views that display it; the synthetic first entry has
	 * only a title set.
	 */
	class SuggestionsViewHolder {
		ImageView arrow;
		TextView heights_item_content;
		TextView heights_item_title1;
		TextView heights_item_title2;
		LinearLayout suggestion_item2;

		HeightsObj heightsObj;

	}

	/**
	 * Posts the query parameters encoded in each given URL to the suggestion endpoint. It returns
	 * the body of the last reply received, or an empty string.
	 */
	private class SuggestionsDownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			for (String url : urls) {
				try {
					final HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							Constants.TIMEOUT_CONNECTION);
					HttpConnectionParams.setSoTimeout(httpParameters,
							Constants.TIMEOUT_SOCKET);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost post = new HttpPost(Constants.SYS_URL
							+ "/suggestion");

					post.setHeader("Content-Type",
							"application/x-www-form-urlencoded; charset=utf-8");

					List<NameValuePair> pairs = new ArrayList<NameValuePair>();

					// Everything after '?' is split into name=value pairs and URL-decoded. With an
					// empty title, 'keywords=' splits into one element, so the p[1] access throws,
					// the catch swallows it and an empty string is returned.
					String sub = url.substring(url.indexOf("?") + 1);

					String[] param = sub.split("&");
					String[] p;
					for (int i = 0; i < param.length; i++) {
						p = param[i].split("=");
						pairs.add(new BasicNameValuePair(p[0], URLDecoder
								.decode(p[1], "utf-8")));
					}

					HttpEntity entity = new UrlEncodedFormEntity(pairs,
							"UTF-8");
					post.setEntity(entity);
					HttpResponse httpResponse = httpclient.execute(post);
					response = EntityUtils
							.toString(httpResponse.getEntity());

				} catch (Exception e) {

				}
			}
			return response;

		}

		@Override
		protected void onPostExecute(String result) {

			// The previous list is cleared and hidden first, so an empty, failed or unparsable
			// reply leaves no stale suggestions on screen.
			suggestionsItemAdapter.clear();
			suggestionsItemAdapter.notifyDataSetChanged();
			suggList.setVisibility(View.GONE);

			if (result == null || result.length() == 0)
				return;

			try {

				JSONArray array = new JSONArray(result);
				if (array != null && array.length() > 0) {

					// A synthetic 'start new heights' entry goes first, so n results show as n + 1
					// rows and row 0 means keep the typed title.
					HeightsObj obj = new HeightsObj();
					obj.setTitle(getString(R.string.start_new_heights));
					SuggestionsViewHolder holder = new SuggestionsViewHolder();
					holder.heightsObj = obj;
					suggestionsItemAdapter.add(holder);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObj = array.getJSONObject(i);
						SuggestionsViewHolder holder1 = new SuggestionsViewHolder();

						holder1.heightsObj = Utils.packHeightsObj(jsonObj);

						suggestionsItemAdapter.add(holder1);

					}
					suggList.setVisibility(View.VISIBLE);

					suggestionsItemAdapter.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Target size passed to both resizing paths.
	 */
	private static final int MAX_SIZE = Constants.IMG_SIZE;

	/**
	 * Resolves the path the same way uploadSimpleImage does, but writes a temp file only when
	 * resizing is needed. It returns null for GIFs and for images that need no resize.
	 */
	private File uploadImage(String path) {
		File file = null;
		if (path == null || path.length() == 0) {
			return file;
		}
		String realMimeType = "";

		Uri mediaUri = Uri.parse(path);
		File mediaFile = null;
		String mediaPath = "";
		// Content URIs are resolved through MediaStore to get the on-disk path and MIME type; a
		// URI with no matching row returns null.
		if (mediaUri.toString().contains("content:")) {
			String[] projection = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.MIME_TYPE };
			Cursor cur = mContext.getContentResolver().query(mediaUri,
					projection, null, null, null);
			int dataColumnIndex;
			int mimeTypeColumnIndex;
			if (cur != null && cur.moveToFirst()) {
				dataColumnIndex = cur
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				mimeTypeColumnIndex = cur
						.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
				mediaPath = cur.getString(dataColumnIndex);
				realMimeType = cur.getString(mimeTypeColumnIndex);

				mediaFile = new File(mediaPath);
				cur.close();
			} else {
				if (cur != null) {
					cur.close();
				}
				return file;
			}
		} else {
			mediaPath = mediaUri.toString().replace("file://", "");
			mediaFile = new File(mediaPath);
			if (mediaFile == null) {
				return file;
			}
		}

		// When MediaStore supplied no type, MediaUtils infers it from the file.
		if (TextUtils.isEmpty(realMimeType)) {
			realMimeType = MediaUtils.getMediaFileMimeType(mediaFile);
		}

		String fileName = MediaUtils.getMediaFileName(mediaFile, realMimeType);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName)
				.toLowerCase();

		int rotation = ImageHelper.getImageOrientation(mContext, mediaPath);
		boolean needsImageResize = false;
		// check if the picture needs to be resized
		if (!realMimeType.equals("image/gif")) {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// Bounds-only decoding reads the dimensions without loading pixels. An undecodable
			// file reports width 0 and is not resized; any other width that differs from MAX_SIZE
			// triggers a resize.
			bfo.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(mediaPath, bfo);
			int[] imageSize = { bfo.outWidth, bfo.outHeight };

			if (imageSize[0] != 0 && imageSize[0] != MAX_SIZE) {
				// picture needs to be scaled to max size
				needsImageResize = true;
			}
		}

		if (needsImageResize) {
			byte[] thumb = ImageHelper.createThumbnailFromUri(mContext,
					mediaUri, MAX_SIZE, fileExtension, rotation);
			if (thumb != null) {
				String tempFileName = "heights-image-"
						+ System.currentTimeMillis();
				try {
					file = File.createTempFile(tempFileName, fileExtension,
							mContext.getCacheDir());
					FileOutputStream out = new FileOutputStream(file);
					out.write(thumb);
					out.close();
					mediaPath = file.getPath();
				} catch (IOException e) {
					e.printStackTrace();
					AppLog.w(AppLog.T.POSTS,
							"failed to create image temp file");
					return null;
				}

				if (!TextUtils.isEmpty(mediaPath)) {

				} else {
					file = null;
					AppLog.w(AppLog.T.POSTS,
							"failed to create resized picture");
				}
			}
		}
		return file;
	}

	/**
	 * Decodes the image fully, resizes it to MAX_SIZE with the stored rotation applied, and writes
	 * it to a temp file in the cache directory, which PostTask deletes after the upload. Returns
	 * null for an empty path, a content URI with no row, an undecodable image or a failed write.
	 */
	private File uploadSimpleImage(String path) {
		File file = null;
		if (path == null || path.length() == 0) {
			return file;
		}
		String realMimeType = "";

		Uri mediaUri = Uri.parse(path);
		File mediaFile = null;
		String mediaPath = "";
		if (mediaUri.toString().contains("content:")) {
			String[] projection = { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.MIME_TYPE };
			Cursor cur = mContext.getContentResolver().query(mediaUri,
					projection, null, null, null);
			int dataColumnIndex;
			int mimeTypeColumnIndex;
			if (cur != null && cur.moveToFirst()) {
				dataColumnIndex = cur
						.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				mimeTypeColumnIndex = cur
						.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
				mediaPath = cur.getString(dataColumnIndex);
				realMimeType = cur.getString(mimeTypeColumnIndex);

				mediaFile = new File(mediaPath);
				cur.close();
			} else {
				if (cur != null) {
					cur.close();
				}
				return file;
			}
		} else {
			mediaPath = mediaUri.toString().replace("file://", "");
			mediaFile = new File(mediaPath);
			if (mediaFile == null) {
				return file;
			}
		}

		if (TextUtils.isEmpty(realMimeType)) {
			realMimeType = MediaUtils.getMediaFileMimeType(mediaFile);
		}

		String fileName = MediaUtils.getMediaFileName(mediaFile, realMimeType);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName)
				.toLowerCase();

		int rotation = ImageHelper.getImageOrientation(mContext, mediaPath);

		Bitmap orgBitmap = BitmapFactory.decodeFile(mediaPath);

		if (orgBitmap != null) {

			orgBitmap = Utils.resizeImageView(orgBitmap, MAX_SIZE, rotation);
			String tempFileName = "heights-image-" + System.currentTimeMillis();
			try {
				file = File.createTempFile(tempFileName, fileExtension,
						mContext.getCacheDir());
				FileOutputStream out = new FileOutputStream(file);

				// PNG sources stay PNG; every other extension, null included, is written as JPEG.
				// Both are written at quality 100.
				Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
				if (fileExtension != null) {
					if (fileExtension.equalsIgnoreCase("png"))
						compressFormat = Bitmap.CompressFormat.PNG;
				}
				orgBitmap.compress(compressFormat, 100, out);
				out.flush();
				out.close();
				mediaPath = file.getPath();
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.w(AppLog.T.POSTS, "failed to create image temp file");
				return null;
			}

			if (!TextUtils.isEmpty(mediaPath)) {

			} else {
				file = null;
				AppLog.w(AppLog.T.POSTS, "failed to create resized picture");
			}
		}
		return file;
	}

	/**
	 * Reverse-geocodes the stored coordinates into a short area label. Each run toggles the
	 * geotag: if it was off and a latitude is present, it turns on and looks up the address;
	 * otherwise it turns off and returns an empty string.
	 */
	private class GetGoogleLocationInfo extends
			MyAsyncTask<Void, String, String> {

		public GetGoogleLocationInfo() {
			super();
		}

		@Override
		protected String doInBackground(Void... params) {

			String formattedAddr = "";
			if (!showPlace && Constants.CUR_LAT != 0 && Constants.CUR_LAT != 0) {
				showPlace = true;
			} else {
				showPlace = false;
				return formattedAddr;
			}

			// Asks the platform Geocoder for a single result in the device locale; this is a
			// blocking lookup, so it stays in doInBackground.
			Geocoder geocoder = new Geocoder(Composer.this, Locale.getDefault());

			List<Address> addresList = null;
			try {
				addresList = geocoder.getFromLocation(Constants.CUR_LAT,
						Constants.CUR_LON, 1);
			} catch (IOException e) {
				// Cancelling hands this run to onCancelled, which clears the tag as a run without
				// an address does.
				cancel(true);
			}
			if (addresList != null && addresList.size() > 0) {
				formattedAddr = addresList.get(0).getAddressLine(0);
				// The country code is kept in a field for PostTask, even though the label is built
				// from other parts.
				countryCode = addresList.get(0).getCountryCode();
				String country = addresList.get(0).getCountryName();
				String statename = addresList.get(0).getAdminArea();
				String city = addresList.get(0).getSubAdminArea();
				String local = addresList.get(0).getLocality();
				String street = addresList.get(0).getThoroughfare();

				// The address line read above is discarded, and the label is rebuilt from the area
				// parts. Example: street null, locality 'Springfield' and sub-admin area 'Clark'
				// give 'Clark, Springfield'.
				formattedAddr = "";
				int count = 0;
				String[] areaStrings = { country, statename, city, local, street };
				// joins at most the two most specific available parts
				for (int i = areaStrings.length - 1; i > -1; i--) {
					if (areaStrings[i] != null) {
						count++;
						if (formattedAddr.length() == 0) {
							formattedAddr = areaStrings[i];
						} else {
							formattedAddr = areaStrings[i] + ", "
									+ formattedAddr;

						}
					}
					if (count > 1) {
						return formattedAddr;
					}
				}

			}

			return formattedAddr;
		}

		@Override
		protected void onPostExecute(String addr) {
			geotag_loading.setVisibility(View.GONE);
			// The tag is shown only when the toggle turned on and an address was found. A
			// toggle-off run returns an empty string and hides it; a run without an address also
			// turns the toggle off, so nothing unseen is posted.
			if (showPlace && addr.length() > 0) {
				geotag_icon.setVisibility(View.VISIBLE);
				geotag_text.setVisibility(View.VISIBLE);
				geotag_text.setText(addr);
			} else {
				geotag_icon.setVisibility(View.INVISIBLE);
				geotag_text.setVisibility(View.INVISIBLE);
				showPlace = false;
			}
			super.onPostExecute(addr);
		}

		@Override
		protected void onCancelled(String addr) {
			// Cancellation reuses onPostExecute with an empty address.
			onPostExecute("");
		}

	}

}
