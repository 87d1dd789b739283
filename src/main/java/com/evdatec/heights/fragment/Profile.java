/*
 * Shows a user's profile as one list: a header row with the user's like, follower, floor and post
 * counts, followed by that user's posts fetched page by page from the server. The profile shown
 * belongs to the viewOwnerId passed in the hosting activity's extras, or to the logged-in user
 * from the "login" preference when no extra is given. fetchItems builds the request, and
 * DownloadDataTask parses the JSON reply into ItemAdaptor, adding the header row only while the
 * adapter is empty. Scrolling to the end, pull-to-refresh and a broadcast each start a fetch. Row
 * buttons carry their list position as the view id, which the click methods use to find the post,
 * and like results return to the main thread through msgHandler.
 */
package com.evdatec.heights.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evdatec.heights.AddAccount;
import com.evdatec.heights.Composer;
import com.evdatec.heights.HeightsSurfDetail;
import com.evdatec.heights.Likes;
import com.evdatec.heights.Main;
import com.evdatec.heights.Photo;
import com.evdatec.heights.Photos;
import com.evdatec.heights.ProfileIcon;
import com.evdatec.heights.ProfileActivity;
import com.evdatec.heights.R;
import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.db.dto.ProfileInfoObj;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.HttpUtils;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.UniversalImageLoader;
import com.evdatec.heights.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class Profile extends Fragment implements OnRefreshListener {

	ListView profileList;
	ItemAdaptor itemAdaptor;

	/**
	 * Receives like results from the worker thread started by addLikeOnClick (what 99); it is
	 * created in onActivityCreated, so it is bound to the main thread.
	 */
	Handler msgHandler;

	RelativeLayout llAttention;

	LinearLayout llFans;
	LinearLayout llTopic, rlWeibo;

	/**
	 * Screen size in pixels, read once in onActivityCreated and passed to Utils.showHeightsPhoto
	 * when a post row is bound.
	 */
	int widthPixels, heightPixels;

	int segIdx = 0;

	// The header row counts too: the next page is asked for while skip equals the row count.
	int skip = 1;
	/**
	 * True from the start of fetchItems until the reply is handled; the scroll listener asks for
	 * no further page while it is set.
	 */
	boolean isRefreshing = false;

	/**
	 * Raw "login" preference: null when logged out, otherwise comma-separated, with part 0 used as
	 * the user's email/id and part 2 as the display name; most callers require exactly three
	 * parts.
	 */
	String loginPref;
	/**
	 * Set from the activity's extras when another user's profile is shown; null means the
	 * logged-in user's own profile.
	 */
	String viewOwnerId, viewOwnerName;
	int followStatus = -1;
	private int newBaseInfoType = -1;
	/**
	 * Sent as the t parameter of every /profile request.
	 */
	private int baseInfoType = 1;
	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Listens for Constants.BROADCAST_ACTION[3] and reloads the whole profile; it is registered in
	 * onActivityCreated and unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		System.out.println("onCreate:" + this);

		super.onCreate(savedInstanceState);

		// Lets this fragment handle the edit and logout menu items in onOptionsItemSelected.
		setHasOptionsMenu(true);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		ViewGroup viewGroup = (ViewGroup) view;

		// This runs after onCreateView and before onActivityCreated, so the refresh layout exists
		// before the first fetch finishes and calls stopRotatingRefreshIcon.
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

		// Wraps the inflated view so that only the profile list can start a pull-to-refresh, which
		// calls onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto(viewGroup)
				.theseChildrenArePullable(R.id.profile_list).listener(this)
				.setup(mPullToRefreshLayout);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		System.out.println("onCreateView:" + this);

		View view = inflater.inflate(R.layout.profile, container, false);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		System.out.println("onActivityCreated:" + this);

		super.onActivityCreated(savedInstanceState);

		getActivity().registerReceiver(
				broadcastReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION[3]));

		showAD();

		// null->not to login
		loginPref = PrefUtils.getString("login", null);

		// Extras are absent when the activity shows the logged-in user's own profile; both owner
		// fields then stay null.
		if (getActivity().getIntent().getExtras() != null) {
			viewOwnerId = getActivity().getIntent().getExtras()
					.getString("viewOwnerId");
			viewOwnerName = getActivity().getIntent().getExtras()
					.getString("viewOwnerName");
		}

		// Looked up through the activity, so the fragment's view must already be attached to it.
		profileList = (ListView) getActivity().findViewById(R.id.profile_list);
		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("setOnItemClickListener", "position:" + position);
				// The header row opens nothing; post rows open the detail screen and pass on the
				// viewed owner when there is one.
				if (itemAdaptor.getItemViewType(position) == ItemAdaptor.TYPE_ITEM) {
					Intent intent;
					intent = new Intent(view.getContext(),
							HeightsSurfDetail.class);

					if (viewOwnerId != null) {
						intent.putExtra("viewOwnerId", viewOwnerId);
						intent.putExtra("viewOwnerName", viewOwnerName);
					}

					intent.putExtra("heightsObj", itemAdaptor
							.getItem(position).heightsObj);
					view.getContext().startActivity(intent);

				}
			}
		});

		profileList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True once the last row is on screen.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (itemAdaptor != null && itemAdaptor.getCount() != 0) {
						// skip equals the row count only while every page so far came back full.
						// If FETCH_LIMIT were 10, the header plus 10 posts gives 11 rows against
						// skip 1+10=11, so the next page is requested; a page of 7 would leave 8
						// rows against skip 11, and paging stops.
						if (skip == itemAdaptor.getCount()) {
							HeightsViewHolder viewHolder = itemAdaptor
									.getItem(itemAdaptor.getCount() - 1);
							if (!isRefreshing) {
								// The rownum of the last loaded post is the cursor the server uses
								// to return the next page.
								fetchItems(String.valueOf(viewHolder.heightsObj
										.getRownum()));
							}
						}

					}
				}

			}
		});

		if (itemAdaptor == null) {
			itemAdaptor = new ItemAdaptor(getActivity());
			profileList.setAdapter(itemAdaptor);
		}

		// Created here, on the main thread, so handleMessage runs where adapter changes must
		// happen.
		msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Code 99 marks a finished like toggle; other codes, such as 98 passed by
				// followOnClick, are not handled here.
				if (msg.what == 99) {
					Bundle bundle = msg.getData();

					int idx = bundle.getInt("idx", -1);
					int likechk = bundle.getInt("likechk", -1);

					// The liked post itself travels as msg.obj, since a refresh may have moved it.
					if (idx != -1 && likechk != -1) {
						HeightsObj heightsObj = (HeightsObj) msg.obj;
						// The count is adjusted locally instead of being refetched. With likechk 1
						// it rises by one, otherwise it falls by one: a post with 4 likes shows 5
						// after being liked.
						heightsObj.setLikechk(likechk);

						if (likechk == 1) {
							heightsObj.setLikes(heightsObj.getLikes() + 1);
						} else {
							heightsObj.setLikes(heightsObj.getLikes() - 1);
						}

						itemAdaptor.notifyDataSetChanged();
					}
				}
			}
		};

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;

		// First page: there is no cursor yet, so the request leaves out idx.
		fetchItems(null);

	}

	/**
	 * Builds the /profile URL and starts a DownloadDataTask. idx is the rownum cursor for the next
	 * page, or null for the first page. The email parameter names the viewed owner, else the
	 * logged-in user (loginPref part 0). login is added only when a logged-in user views someone
	 * else. With no owner and no login, a first-page call logs out instead and sends nothing.
	 */
	private void fetchItems(String idx) {
		isRefreshing = true;

		String url = null;

		if (idx != null) {
			if (viewOwnerId != null) {
				if (loginPref != null && loginPref.split(",").length == 3) {
					url = Constants.SYS_URL + "/profile?" + "t="
							+ baseInfoType + "&login="
							+ URLEncoder.encode(loginPref.split(",")[0]) + "&email=" + URLEncoder.encode(viewOwnerId)
							+ "&idx=" + idx;
				} else {
					url = Constants.SYS_URL + "/profile?" + "t="
							+ baseInfoType + "&email=" + URLEncoder.encode(viewOwnerId) + "&idx="
							+ idx;
				}
			} else {
				url = Constants.SYS_URL + "/profile?" + "t=" + baseInfoType
						+ "&email=" + URLEncoder.encode(loginPref.split(",")[0]) + "&idx=" + idx;
			}
		} else {

			if (viewOwnerId != null) {
				if (loginPref != null && loginPref.split(",").length == 3) {
					url = Constants.SYS_URL + "/profile?t=" + baseInfoType
							+ "&login=" + URLEncoder.encode(loginPref.split(",")[0]) + "&email="
							+ URLEncoder.encode(viewOwnerId);
				} else {
					url = Constants.SYS_URL + "/profile?t=" + baseInfoType
							+ "&email=" + URLEncoder.encode(viewOwnerId);
				}

			} else {
				if (loginPref == null) {
					logout();

				} else {
					url = Constants.SYS_URL + "/profile?t="
							+ baseInfoType + "&email="
							+ URLEncoder.encode(loginPref.split(",")[0]);
				}
			}
		}

		// url stays null only in the logout branch.
		if (url != null) {
			DownloadDataTask task = new DownloadDataTask();

			task.execute(url);
		}
	}

	/**
	 * Fetches each URL off the main thread and returns the joined response body; onPostExecute
	 * then fills the adapter on the main thread.
	 */
	class DownloadDataTask extends AsyncTask<String, Void, String> {
		// Do the long-running work in here
		@Override
		protected String doInBackground(String... urls) {

			String response = "";
			for (String url : urls) {
				HttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Constants.TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters,
						Constants.TIMEOUT_SOCKET);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);

				try {
					HttpResponse execute = httpClient.execute(httpGet);
					InputStream content = execute.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String s = "";

					while ((s = buffer.readLine()) != null) {
						// Lines are joined without separators, which JSON parsing does not need.
						response += s;
					}

				} catch (Exception e) {
					e.printStackTrace();
					isRefreshing = false;
				}
				// Each URL gets its own client, which is shut down after use.
				httpClient.getConnectionManager().shutdown();
			}
			// When the request fails, the partial or empty body is still returned; an empty one
			// only stops the refresh indicator in onPostExecute.
			return response;
		}

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(String result) {

			System.out.println("profile result:" + result);
			if (result != null && result.length() != 0) {
				try {
					if (result != null && result.length() > 0) {

						// skip moves ahead by one full page whether or not the page was full; the
						// scroll listener compares it with the row count to detect the last page.
						skip += Constants.FETCH_LIMIT;

						JSONObject jsonObj = new JSONObject(result);

						ProfileInfoObj profileInfoObj = new ProfileInfoObj();
						// Each count must arrive as a JSON integer, since it is cast to Integer.
						profileInfoObj.setFloors(((Integer) jsonObj
								.get("floors")).intValue());
						profileInfoObj.setFollowers(((Integer) jsonObj
								.get("followers")).intValue());
						profileInfoObj.setHeights(((Integer) jsonObj
								.get("heights")).intValue());
						profileInfoObj.setLikes(((Integer) jsonObj.get("likes"))
								.intValue());

						HeightsViewHolder holder = new HeightsViewHolder();
						holder.profileInfoObj = profileInfoObj;
						// Only the first reply of a load adds the header. Later pages add posts
						// only, so the header stays at position 0, which is recorded in the
						// separator set.
						if (itemAdaptor.getCount() == 0) {
							itemAdaptor.addSeparatorItem(holder);
						}

						JSONArray array = null;
						// A missing or null list yields no posts but still keeps the header.
						if (!jsonObj.isNull("list")) {
							array = (JSONArray) jsonObj.get("list");
						}

						for (int i = 0; (array != null) && i < array.length(); i++) {
							JSONObject jsonObj1 = array.getJSONObject(i);
							HeightsViewHolder holder1 = new HeightsViewHolder();
							holder1.heightsObj = Utils
									.packHeightsObj(jsonObj1);

							// /is there has reply?
							JSONObject replyObj = jsonObj1
									.optJSONObject("reply");
							// The latest reply, when present, becomes a separate object shown
							// under the post. content, ownerid, ownername and createtime must all
							// be present or get throws JSONException, while optString turns a
							// missing images value into an empty string.
							if (replyObj != null) {
								HeightsObj obj = new HeightsObj();
								obj.setContent(replyObj.get("content")
										.toString());
								obj.setOwnerid(replyObj.get("ownerid")
										.toString());
								obj.setOwnername(replyObj.get("ownername")
										.toString());
								obj.setCreatetime(replyObj.get("createtime")
										.toString());
								obj.setImages(replyObj.optString("images"));

								holder1.heightsReplyObj = obj;
							}

							itemAdaptor.add(holder1);
						}

						itemAdaptor.notifyDataSetChanged();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs after both success and a parse failure, so paging can resume and the
					// pull indicator stops.
					isRefreshing = false;
					stopRotatingRefreshIcon();
				}
			} else {
				isRefreshing = false;
				stopRotatingRefreshIcon();
			}
		}
	}

	/**
	 * Posts a follow request for the viewed owner, made as the logged-in user, through HttpUtils
	 * with what code 98. It needs a three-part login plus a viewed owner with a name, and shows a
	 * login prompt when the user is not logged in.
	 */
	public void followOnClick(View view) {
		if (loginPref != null && loginPref.split(",").length == 3) {
			if (viewOwnerId != null && viewOwnerName != null) {
				Map<String, String> params = new HashMap<String, String>();

				params.put("id", viewOwnerId);
				params.put("name", viewOwnerName);
				params.put("ownerid", loginPref.split(",")[0]);
				params.put("ownername", loginPref.split(",")[2]);
				params.put("status", String.valueOf(followStatus));

				HttpUtils.postRequest("/heightsFollow", msgHandler, 98, null,
						params);
			}
		} else {
			Toast toast = Toast.makeText(getActivity(),
					getString(R.string.must_login_before_share),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Opens the account screen in edit mode with request code 0.
	 */
	public void edit() {

		Intent i = new Intent(getActivity(), AddAccount.class);
		i.putExtra("edit", true);
		startActivityForResult(i, 0);

	}

	/**
	 * Loads the thumbnail of the viewed owner, else of the logged-in user, into the header and
	 * fades it in once loaded. The random x parameter makes the URL differ on every call, so a
	 * thumbnail cached under an earlier URL is not reused.
	 */
	public void setProfileIcon(ImageView user_headicon) {

		String imageUrl;

		if (viewOwnerId != null) {
			imageUrl = Constants.SYS_URL + "/accIconThumbShow?email="
					+ viewOwnerId + "&x=" + Math.random();
		} else {
			imageUrl = Constants.SYS_URL + "/accIconThumbShow?email="
					+ loginPref.split(",")[0] + "&x=" + Math.random();
		}

		UniversalImageLoader.imageLoader.displayImage(imageUrl, user_headicon,
				UniversalImageLoader.getOptions(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Animation anim = AnimationUtils.loadAnimation(
								getActivity(), R.anim.fade_in);
						view.setAnimation(anim);
						anim.start();
					}
				});

	}

	/**
	 * The view id is the list position set by getView. Toggles the like on a worker thread:
	 * likechk 0 sends status 1 and reports 1, any other value sends status 0. Message 99 is posted
	 * only after the POST returns without an exception, and the handler then updates the count; a
	 * failed request changes nothing on screen.
	 */
	public void addLikeOnClick(View view) {

		final int idx = view.getId();

		final HeightsObj heightsObj = itemAdaptor.getItem(idx).heightsObj;
		// Read fresh from preferences instead of loginPref, so a login made since the last reload
		// counts.
		final String login = PrefUtils.getString("login", null);

		if (login != null && login.split(",").length == 3) {
			new Thread() {
				public void run() {
					HttpParams httpParameters = new BasicHttpParams();

					HttpConnectionParams.setConnectionTimeout(
							httpParameters, Constants.TIMEOUT_CONNECTION);
					HttpConnectionParams.setSoTimeout(httpParameters,
							Constants.TIMEOUT_SOCKET);

					HttpClient httpClient = new DefaultHttpClient(
							httpParameters);
					HttpContext localContext = new BasicHttpContext();
					HttpPost httpPost = new HttpPost(Constants.SYS_URL
							+ "/heightsLike");

					httpPost.setHeader("Content-Type",
							"application/x-www-form-urlencoded;charset=utf-8");

					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

					postParameters.add(new BasicNameValuePair("type", "0"));
					postParameters.add(new BasicNameValuePair("ownerid",
							login.split(",")[0]));
					postParameters.add(new BasicNameValuePair("ownername",
							login.split(",")[2]));
					postParameters.add(new BasicNameValuePair("id",
							heightsObj.getId() + ""));
					postParameters.add(new BasicNameValuePair("threadid",
							heightsObj.getThreadid() + ""));
					postParameters.add(new BasicNameValuePair("posterid",
							heightsObj.getOwnerid()));
					postParameters.add(new BasicNameValuePair("title",
							heightsObj.getTitle()));
					postParameters.add(new BasicNameValuePair("images",
							heightsObj.getImages()));

					Bundle bundle = new Bundle();
					bundle.putInt("idx", idx);

					if (heightsObj.getLikechk() == 0) {
						postParameters.add(new BasicNameValuePair(
								"status", "1"));
						bundle.putInt("likechk", 1);
					} else {
						postParameters.add(new BasicNameValuePair(
								"status", "0"));
						bundle.putInt("likechk", 0);
					}

					try {
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
								postParameters, "UTF-8");

						httpPost.setEntity(formEntity);

						httpClient.execute(httpPost, localContext);

						Message msg = msgHandler.obtainMessage();
						msg.what = 99;
						msg.obj = heightsObj;
						msg.setData(bundle);
						msgHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			Toast toast = Toast.makeText(getActivity(),
					getString(R.string.must_login_before_share),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

	/**
	 * Opens the composer for the post at the view's position, with request code 1.
	 */
	public void addFloorOnClick(View view) {

		Intent intent = new Intent(view.getContext(), Composer.class);

		intent.putExtra("heightsObj",
				itemAdaptor.getItem(view.getId()).heightsObj);

		startActivityForResult(intent, 1);

	}

	/**
	 * Opens the list of likers only when the post has at least one like; type is passed as a long
	 * 0.
	 */
	public void viewLikesOnClick(View view) {

		HeightsObj heightsObj = itemAdaptor.getItem(view.getId()).heightsObj;

		if (heightsObj.getLikes() != 0) {
			Intent intent = new Intent(view.getContext(), Likes.class);
			intent.putExtra("id",
					itemAdaptor.getItem(view.getId()).heightsObj.getId());
			intent.putExtra("type", 0l);

			startActivity(intent);
		}
	}

	public void backOnClick(View view) {
		getActivity().finish();
	}

	/**
	 * Offers a dialog with one entry. Choosing it sends the flag request on a background thread
	 * and shows the confirmation toast at once, without waiting for the server.
	 */
	public void reportInappropriateOnClick(View view) {

		final int idx = view.getId();
		final HeightsObj inappropriateHeightsObj = itemAdaptor.getItem(idx).heightsObj;

		final String[] items = { getString(R.string.Report_Inappropriate) };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.status));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					try {
						new Thread() {
							public void run() {
								HttpParams httpParameters = new BasicHttpParams();

								HttpConnectionParams.setConnectionTimeout(
										httpParameters,
										Constants.TIMEOUT_CONNECTION);
								HttpConnectionParams.setSoTimeout(
										httpParameters,
										Constants.TIMEOUT_SOCKET);

								HttpClient httpClient = new DefaultHttpClient(
										httpParameters);
								HttpContext localContext = new BasicHttpContext();
								// The post's thread id, id and URL-encoded owner id travel in the
								// query string; the POST has no body.
								HttpPost httpPost = new HttpPost(
										Constants.SYS_URL
												+ "/heightsFlag?func=list&flag="
												+ inappropriateHeightsObj
														.getThreadid()
												+ "&pk="
												+ inappropriateHeightsObj
														.getId()
												+ "&memo="
												+ URLEncoder
														.encode(inappropriateHeightsObj
																.getOwnerid()));

								httpPost.setHeader("Content-Type",
										"application/x-www-form-urlencoded;charset=utf-8");
								try {
									httpClient.execute(httpPost, localContext);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();

						Toast toast = Toast.makeText(getActivity(),
								getString(R.string.Report_submitted),
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Backs the list with one flat list of holders: the header row carries profileInfoObj, and
	 * post rows carry heightsObj and an optional heightsReplyObj. mSeparatorsSet records which
	 * positions are header rows and drives getItemViewType.
	 */
	class ItemAdaptor extends BaseAdapter {
		/**
		 * Holder of the row being built by the current getView call; reassigned on every call.
		 */
		HeightsViewHolder holder;

		public static final int TYPE_ITEM = 0;
		public static final int TYPE_SEPARATOR = 1;
		/**
		 * There are two view types, so the list hands getView only a recycled row of the same
		 * type.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		private LayoutInflater mInflater;

		private List<HeightsViewHolder> mAppList = new ArrayList<HeightsViewHolder>();

		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		private Context mContext;

		public ItemAdaptor(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public int getCount() {
			return mAppList.size();
		}

		public HeightsViewHolder getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public void add(HeightsViewHolder h) {
			mAppList.add(h);

		}

		/**
		 * Clears the rows and the header positions together, so the next load adds the header
		 * again at position 0.
		 */
		public void clear() {
			mAppList.clear();
			mSeparatorsSet.clear();
		}

		/**
		 * Unlike clear, this keeps the recorded header positions.
		 */
		public void clearHeightsInfo() {
			mAppList.clear();
		}

		public void remove(int position) {
			mAppList.remove(position);
		}

		public void addSeparatorItem(HeightsViewHolder h) {
			mAppList.add(h);
			// save separator position
			mSeparatorsSet.add(mAppList.size() - 1);
		}

		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
					: TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			int type = getItemViewType(position);

			// A new row is inflated and its child views are cached in a holder stored as the row's
			// tag. Click listeners are attached once here and find their post through the view id
			// or tag set for the row's current position.
			if (convertView == null) {
				holder = new HeightsViewHolder();

				switch (type) {
				case TYPE_ITEM:

					convertView = mInflater.inflate(R.layout.heights_item, null);
					holder.avatar = (ImageView) convertView
							.findViewById(R.id.heights_item_avatar);
					holder.avatar.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// v.getId() is the position that getView writes into the avatar on
							// each bind.
							final HeightsObj heightsObj = getItem(v.getId()).heightsObj;
							final String login = PrefUtils.getString(
									"login", null);
							// Opens the poster's profile unless the poster is the logged-in user
							// or the owner already shown; when nobody is logged in, it always
							// opens.
							if (login == null
									|| login.split(",").length != 3
									|| (!heightsObj.getOwnerid().equals(
											login.split(",")[0]) && !heightsObj
											.getOwnerid().equals(viewOwnerId))) {
								Intent intent = new Intent();
								intent.putExtra("viewOwnerId", heightsObj
										.getOwnerid());
								intent.putExtra("viewOwnerName", heightsObj
										.getOwnername());
								intent.setClass(v.getContext(), ProfileActivity.class);

								startActivityForResult(intent, 0);
							}
						}
					});

					holder.buddy_name_view = (TextView) convertView
							.findViewById(R.id.buddy_name_view);
					holder.heights_item_tag = (ImageView) convertView
							.findViewById(R.id.heights_item_tag);
					holder.heights_item_time = (TextView) convertView
							.findViewById(R.id.heights_item_time);
					holder.heights_item_title = (TextView) convertView
							.findViewById(R.id.heights_item_title);
					holder.heights_item_content = (TextView) convertView
							.findViewById(R.id.heights_item_content);
					holder.heights_item_likes = (TextView) convertView
							.findViewById(R.id.heights_item_likes);
					holder.heights_item_likes
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									addLikeOnClick(v);
								}
							});

					holder.heights_item_floors = (TextView) convertView
							.findViewById(R.id.heights_item_floors);
					holder.heights_item_floors
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									addFloorOnClick(v);
								}
							});

					holder.heights_item_likes_cnt = (TextView) convertView
							.findViewById(R.id.heights_item_likes_cnt);
					holder.heights_item_likes_cnt
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									viewLikesOnClick(v);
								}
							});

					holder.heights_item_floors_cnt = (TextView) convertView
							.findViewById(R.id.heights_item_floors_cnt);

					holder.heights_item_flag = (ImageView) convertView
							.findViewById(R.id.heights_item_flag);
					holder.heights_item_flag
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									reportInappropriateOnClick(v);
								}
							});

					holder.listitem_post_photo_count_text_container = (LinearLayout) convertView
							.findViewById(R.id.listitem_post_photo_count_text_container);
					holder.post_photo_count_text = (TextView) convertView
							.findViewById(R.id.post_photo_count_text);

					holder.latest_floor = (LinearLayout) convertView
							.findViewById(R.id.latest_floor);

					holder.floor_item_avatar = (ImageView) convertView
							.findViewById(R.id.floor_item_avatar);
					holder.floor_buddy_name = (TextView) convertView
							.findViewById(R.id.floor_buddy_name);
					holder.floor_time = (TextView) convertView
							.findViewById(R.id.floor_time);
					holder.floor_content = (TextView) convertView
							.findViewById(R.id.floor_content);

					holder.photo_layout1 = (LinearLayout) convertView
							.findViewById(R.id.photo_layout1);

					((ViewGroup) holder.photo_layout1.getParent())
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// This listener reads the position from the clicked view's
									// tag, which must hold an Integer. images is a comma-separated
									// list, and the viewer opens at its first photo.
									HeightsObj heightsObj = getItem(
											(Integer) v.getTag()).heightsObj;

									if (heightsObj.getImages() != null
											&& heightsObj.getImages().length() > 0) {
										Intent intent = new Intent(v
												.getContext(), Photos.class);
										intent.putExtra("surf", true);
										intent.putExtra("owner",
												heightsObj.getOwnername());

										final String photos[] = heightsObj
												.getImages().split(",");
										intent.putExtra("photos", photos);
										intent.putExtra("position", 0);
										intent.setClass(v.getContext(),
												Photo.class);
										Profile.this.startActivity(intent);
									}

								}
							});

					holder.photo_layout2h = (LinearLayout) convertView
							.findViewById(R.id.photo_layout2h);
					holder.photo_layout2v = (LinearLayout) convertView
							.findViewById(R.id.photo_layout2v);

					holder.photo_layout3h = (LinearLayout) convertView
							.findViewById(R.id.photo_layout3h);
					holder.photo_layout3v = (LinearLayout) convertView
							.findViewById(R.id.photo_layout3v);

					holder.photo_layout_defalut = (HorizontalScrollView) convertView
							.findViewById(R.id.photo_layout_defalut);

					break;
				case TYPE_SEPARATOR:

					convertView = mInflater.inflate(R.layout.profile_base_info,
							null);

					// /summary info
					holder.user_nick = (TextView) convertView
							.findViewById(R.id.user_nick);
					holder.user_id = (TextView) convertView
							.findViewById(R.id.user_id);
					holder.user_headicon = (ImageView) convertView
							.findViewById(R.id.user_headicon);

					holder.like_count = (TextView) convertView
							.findViewById(R.id.like_count);
					holder.follower_count = (TextView) convertView
							.findViewById(R.id.follower_count);
					holder.follower_count.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							followOnClick(v);
						}
					});
					holder.floor_count = (TextView) convertView
							.findViewById(R.id.floor_count);
					holder.heights_count = (TextView) convertView
							.findViewById(R.id.heights_count);

					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (HeightsViewHolder) convertView.getTag();
			}

			// only item rows have an avatar; the view id carries the position
			if (holder.avatar != null) {
				holder.avatar.setId(position);
				holder.heights_item_flag.setId(position);

			}

			switch (type) {

			case TYPE_ITEM:

				// The reply block is hidden for posts without a latest reply, since a recycled row
				// may still show an earlier one.
				if (getItem(position).heightsReplyObj == null) {
					holder.latest_floor.setVisibility(View.GONE);
				} else {
					holder.latest_floor.setVisibility(View.VISIBLE);

					String imageUrl = Constants.SYS_URL
							+ "/accIconThumbShow?email="
							+ getItem(position).heightsReplyObj.getOwnerid();
					UniversalImageLoader.imageLoader.displayImage(imageUrl,
							holder.floor_item_avatar,
							UniversalImageLoader.getOptions(),
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Animation anim = AnimationUtils
											.loadAnimation(getActivity(),
													R.anim.fade_in);
									view.setAnimation(anim);
									anim.start();
								}
							});

					holder.floor_time.setText(getItem(position).heightsReplyObj
							.getShortDateFormation(convertView.getContext()));

					holder.floor_buddy_name.setText(getItem(position).heightsReplyObj
							.getOwnername());

				}

				String imageUrl = Constants.SYS_URL
						+ "/accIconThumbShow?email="
						+ getItem(position).heightsObj.getOwnerid();
				UniversalImageLoader.imageLoader.displayImage(imageUrl,
						holder.avatar, UniversalImageLoader.getOptions(),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								Animation anim = AnimationUtils.loadAnimation(
										getActivity(), R.anim.fade_in);
								view.setAnimation(anim);
								anim.start();
							}
						});

				// The country code picks a bundled asset named flag/flag-<code>.png. A missing
				// asset throws and the tag is hidden, as it is for an empty code.
				if (getItem(position).heightsObj.getCountry() != null
						&& getItem(position).heightsObj.getCountry().length() > 0) {
					try {
						InputStream flag = getActivity().getAssets().open(
								"flag/flag-"
										+ getItem(position).heightsObj
												.getCountry()
												.toLowerCase() + ".png");
						Drawable d = Drawable.createFromStream(flag, null);
						flag.close();
						if (d == null) {
							holder.heights_item_tag.setVisibility(View.GONE);
						} else {
							holder.heights_item_tag.setImageDrawable(d);
							holder.heights_item_tag.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						holder.heights_item_tag.setVisibility(View.GONE);
					}
				} else {
					holder.heights_item_tag.setVisibility(View.GONE);
				}

				holder.heights_item_time.setText(getItem(position).heightsObj
						.getShortDateFormation(convertView.getContext()));

				// These ids are rewritten on every bind because recycled rows move between
				// positions.
				holder.heights_item_floors.setId(position);
				holder.heights_item_likes.setId(position);
				holder.heights_item_floors_cnt.setId(position);
				holder.heights_item_likes_cnt.setId(position);

				if (getItem(position).heightsObj.getLikechk() == 1) {
					holder.heights_item_likes.setTextColor(0xff108ac6);
				} else {
					holder.heights_item_likes.setTextColor(0xff9ea3af);
				}

				// A zero count hides its label instead of showing 0.
				if (getItem(position).heightsObj.getLikes() == 0) {
					holder.heights_item_likes_cnt.setVisibility(View.GONE);
				} else {
					holder.heights_item_likes_cnt.setVisibility(View.VISIBLE);
					holder.heights_item_likes_cnt.setText(""
							+ getItem(position).heightsObj.getLikes());
				}

				if (getItem(position).heightsObj.getHeights() == 0) {
					holder.heights_item_floors_cnt.setVisibility(View.GONE);
				} else {
					holder.heights_item_floors_cnt.setVisibility(View.VISIBLE);
					holder.heights_item_floors_cnt.setText(""
							+ getItem(position).heightsObj.getHeights());
				}

				// The poster's name is written only for posts by someone other than the profile
				// being shown.
				if (viewOwnerId != null) {
					if (!viewOwnerId.equals(getItem(position).heightsObj
							.getOwnerid())) {
						holder.buddy_name_view.setText(getItem(position).heightsObj
								.getOwnername());
					}
				} else {
					if (!loginPref.split(",")[0].equals(getItem(position).heightsObj
							.getOwnerid())) {
						holder.buddy_name_view.setText(getItem(position).heightsObj
								.getOwnername());
					}
				}

				holder.heights_item_title.setText(getItem(position).heightsObj
						.getTitle());
				
				
				// getContent must not return null here; an empty string hides the content view.
				if (getItem(position).heightsObj.getContent().length() > 0) {
					holder.heights_item_content
							.setText(getItem(position).heightsObj
									.getShortContent());

					holder.heights_item_content.setVisibility(View.VISIBLE);
				} else {
					holder.heights_item_content.setVisibility(View.GONE);
				}

				Utils.showHeightsPhoto(getActivity(),
						getItem(position).heightsObj, holder, widthPixels,
						heightPixels, position);

				break;
			case TYPE_SEPARATOR:
				newBaseInfoType = baseInfoType;

				// Another user's profile shows only the name passed in; one's own shows the name
				// (login part 2) and the id (login part 0).
				if (viewOwnerId!=null) {
					holder.user_nick.setText(viewOwnerName);
					holder.user_id.setVisibility(View.GONE);
				} else {
					holder.user_nick.setText(loginPref.split(",")[2]);
					holder.user_id.setText(loginPref.split(",")[0]);
					holder.user_id.setVisibility(View.VISIBLE);

				}

				// Found again on each bind and given a new listener, which opens the icon editor
				// only on the logged-in user's own profile.
				holder.user_headicon = (ImageView) convertView
						.findViewById(R.id.user_headicon);
				holder.user_headicon
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								final String login = PrefUtils.getString(
										"login", null);
								if (login != null
										&& login.split(",").length == 3
										&& (viewOwnerId == null || viewOwnerId
												.equals(login.split(",")[0]))) {

									Intent intent = new Intent();
									intent.setClass(v.getContext(),
											ProfileIcon.class);
									startActivityForResult(intent, 0);
								}

							}
						});
				
				setProfileIcon(holder.user_headicon);
				

				holder.like_count.setText(""
						+ getItem(position).profileInfoObj.getLikes());
				holder.follower_count.setText(""
						+ getItem(position).profileInfoObj.getFollowers());
				holder.floor_count.setText(""
						+ getItem(position).profileInfoObj.getFloors());
				holder.heights_count.setText(""
						+ getItem(position).profileInfoObj.getHeights());
			}

			return convertView;
		}
	}
	
	
	public void baseInfoTypeOnClick(View view){
		
	}

	private void showAD() {

	}
	
	/**
	 * Handles the edit and logout items and passes any other item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_edit_profile: {
			edit();
			break;
		}

		case R.id.menu_logout_profile: {
			logout();
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;

	}

	/**
	 * Clears the stored login and tells other screens through two broadcasts, the second carrying
	 * a notifications count of 0. It then switches Main to its first tab and sends this device's
	 * push registration id to the server again; a push failure is only logged.
	 */
	public void logout() {

		PrefUtils.putString("login", null);
		getActivity().sendBroadcast(
				new Intent(Constants.BROADCAST_ACTION[1]));

		Intent intent = new Intent(Constants.BROADCAST_ACTION[2]);
		intent.putExtra("notifications", 0);
		getActivity().sendBroadcast(intent);

		Main.mTabHost.setCurrentTab(0);

		try {
			String regId = GCMRegistrar.getRegistrationId(getActivity());
			Main.registerPushServer(getActivity(), regId);
		} catch (Exception e) {
			Log.v("PH", "Could not unregister for GCM: " + e.getMessage());
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		System.out.println("onStart..." + this);
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume..." + this);
	}

	/**
	 * Full reload after the broadcast: re-reads the login, empties the adapter and notifies the
	 * list so no old rows stay on screen during the fetch, resets skip to the header-only value 1,
	 * and fetches the first page.
	 */
	private void updateUI(Intent intent) {
		Log.d("Profile Tab", "udateUI");

		loginPref = PrefUtils.getString("login", null);
		itemAdaptor.clear();
		itemAdaptor.notifyDataSetChanged();
		skip = 1;
		fetchItems(null);
	}

	/**
	 * Same reset as updateUI but without re-reading loginPref; onPostExecute stops the indicator.
	 */
	@Override
	public void onRefreshStarted(View view) {
		itemAdaptor.clear();
		skip = 1;
		fetchItems(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Called from onPostExecute on every outcome, including empty replies.
	 */
	private void stopRotatingRefreshIcon() {
		System.out.println("stopRotatingRefreshIcon..." + this);

		/*
		 * Stop the refreshing indicator
		 */
		mPullToRefreshLayout.setRefreshing(false);

	}

}
