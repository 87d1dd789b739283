package com.evdatec.heights.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evdatec.heights.HeightsSurfDetail;
import com.evdatec.heights.ProfileActivity;
import com.evdatec.heights.R;
import com.evdatec.heights.db.dto.ActionObj;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.UniversalImageLoader;
import com.evdatec.heights.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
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

public class Actions extends Fragment implements OnRefreshListener {

	ListView actionList;
	ItemAdaptor itemAdaptor;
	boolean isRefreshing = false;
	int skip = 0;
	int inbox = 0;
	int photoSize;

	String login;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actions, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		getActivity().registerReceiver(broadcastReceiver,
				new IntentFilter(Constants.BROADCAST_ACTION[1]));

		login = PrefUtils.getString("login", null);
		actionList = (ListView) getActivity().findViewById(R.id.action_list);
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The list item holds the ActionObj, so changes made here show up when the row is
				// redrawn.
				final ActionObj actionObj = itemAdaptor.getItem(position).actionObj;
				// A row is unread while its createtime equals its updatetime. Setting updatetime
				// to "---" marks it read locally, and the POST tells the server.
				if (actionObj.getCreatetime().equals(actionObj.getUpdatetime())) {
					actionObj.setUpdatetime("---");
					// This keeps the unread count in step with the local change. The new count is
					// broadcast below whether or not the row was unread.
					inbox--;
					view.setBackgroundColor(Color.parseColor("#ffffff"));
					new Thread() {
						@Override
						public void run() {
							// The login preference is used only when it splits into exactly three
							// comma-separated parts, and the first part is the owner id.
							if (login != null
									&& login.split(",").length == 3) {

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
								HttpPost httpPost = new HttpPost(
										Constants.SYS_URL
												+ "/heightsAction?index="
												+ actionObj.getIndex()
												+ "&ownerid="
												+ URLEncoder.encode(login
														.split(",")[0]));
								httpPost.setHeader("Content-Type",
										"application/x-www-form-urlencoded;charset=utf-8");
								try {
									// The response is ignored and failures are only printed, so
									// the row stays read locally even if the server call fails.
									httpClient.execute(httpPost, localContext);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}.start();
				}
				Intent intent = new Intent(Constants.BROADCAST_ACTION[2]);
				intent.putExtra("notifications", inbox);
				getActivity().sendBroadcast(intent);

				if (actionObj.getHeightsObj() != null) {
					Intent intent1 = new Intent(
							view.getContext(), HeightsSurfDetail.class);
					intent1.putExtra("heightsObj", actionObj.getHeightsObj());
					view.getContext().startActivity(intent1);
				}
			}
		});

		// The adapter is created and fetched once and kept across view re-creation, so rows
		// already loaded are not lost; each new list view gets it.
		if (itemAdaptor == null) {
			itemAdaptor = new ItemAdaptor(getActivity());
			fetchItems(null);
		}
		actionList.setAdapter(itemAdaptor);

		// Each photo thumbnail gets an equal share of the screen width. For example, a 1080 px
		// display with QUANTITY_PHOTO_VISIBLE of 4 gives 270 px.
		photoSize = (int) ((float) getActivity().getWindowManager()
				.getDefaultDisplay().getWidth() / Constants.QUANTITY_PHOTO_VISIBLE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		ViewGroup viewGroup = (ViewGroup) view;

		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

		ActionBarPullToRefresh
				.from(getActivity())
				.insertLayoutInto(viewGroup)
				.theseChildrenArePullable(new int[] { R.id.action_list })
				.listener(this).setup(mPullToRefreshLayout);

	}

	/**
	 * With a null idx, ownerid is the first query parameter and uses "?". Otherwise "?idx="
	 * already opened the query, so ownerid follows with "&".
	 */
	private void fetchItems(String idx) {
		String mylogin = "";
		// Without a valid three-part login, the list is requested with no owner filter.
		if (login != null && login.split(",").length == 3) {
			if (idx != null) {
				mylogin += "&";
			} else {
				mylogin += "?";
			}
			mylogin += "ownerid=" + URLEncoder.encode(login.split(",")[0]);
		}

		isRefreshing = true;
		String url = null;
		if (idx != null) {
			url = Constants.SYS_URL + "/heightsActionList"
					+ "?idx=" + idx + mylogin;
		} else {
			url = Constants.SYS_URL + "/heightsActionList" + mylogin;
		}
		if (url != null) {
			DownloadDataTask task = new DownloadDataTask();
			task.execute(url);
		}
	}

	/**
	 * When a login change is broadcast, the login is re-read and the list and unread count are
	 * reset before refetching, so no rows are duplicated or stale.
	 */
	private void updateUI(Intent intent) {
		Log.d("Actions Tab", "udateUI");
		login = PrefUtils.getString("login", null);
		itemAdaptor.clear();
		itemAdaptor.notifyDataSetChanged();
		inbox = 0;
		fetchItems(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	@Override
	public void onRefreshStarted(View view) {
		// A pull refetches the first page in place of the rows shown, and counts the unread anew.
		itemAdaptor.clear();
		inbox = 0;
		fetchItems(null);
	}

	private void stopRotatingRefreshIcon() {
		System.out.println("stopRotatingRefreshIcon..." + this);
		mPullToRefreshLayout.setRefreshing(false);
	}

	private class DownloadDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Bodies from every URL are joined into one string. Any network or read error is
			// printed and leaves whatever was read so far.
			String content = "";
			for (String url : params) {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						Constants.TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters,
						Constants.TIMEOUT_SOCKET);
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);
				Log.d("DownloadDataTask - url", url);
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					InputStream inputStream = httpResponse.getEntity()
							.getContent();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream));
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						content += line;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
			}
			return content;
		}

		@Override
		protected void onPostExecute(String content) {
			try {
				// An empty body means the fetch failed or returned nothing. The finally block
				// still stops the refresh icon.
				if (content == null || content.length() == 0)
					return;
				JSONArray items = new JSONArray(content);
				if (items == null || items.length() <= 0)
					return;
				// skip moves forward by the page size for each non-empty response.
				skip += Constants.FETCH_LIMIT;
				for (int i = 0; i < items.length(); i++) {
					JSONObject jsonObj = items.getJSONObject(i);
					ActionObj actionObj = new ActionObj();
					actionObj.setInfo1(jsonObj.optString("info1"));
					actionObj.setInfo2(jsonObj.optString("info2"));
					actionObj.setInfo3(jsonObj.optString("info3"));
					actionObj.setInfo4(jsonObj.optString("info4"));// photo
					actionObj.setInfo5(jsonObj.optString("info5"));
					actionObj.setInfo6(jsonObj.optString("info6"));
					actionObj.setInfo7(jsonObj.optString("info7"));
					actionObj.setInfo8(jsonObj.optString("info8"));
					actionObj.setInfo9(jsonObj.optString("info9"));
					// isNull also returns true when the key is absent, so rows without "heights"
					// simply have no detail target.
					if (!jsonObj.isNull("heights")) {
						JSONObject hJSONObject = jsonObj
								.getJSONObject("heights");
						actionObj.setHeightsObj(Utils
								.packHeightsObj(hJSONObject));
					}
					// A missing action, _index, createtime, updatetime or difftime throws
					// JSONException. The catch below then stops the whole batch, keeping only the
					// rows added before it.
					actionObj.setAction(Integer.parseInt(jsonObj.get("action")
							.toString()));
					actionObj.setIndex(Integer.parseInt(jsonObj.get("_index")
							.toString()));
					actionObj.setCreatetime(jsonObj.get("createtime").toString());
					actionObj.setUpdatetime(jsonObj.get("updatetime").toString());
					// Unread rows are counted the same way the click handler decides them:
					// createtime equal to updatetime.
					if (actionObj.getCreatetime().equals(
							actionObj.getUpdatetime()))
						inbox++;
					actionObj.setDifftime(jsonObj.get("difftime").toString());
					ViewHolder holder = new ViewHolder();
					holder.actionObj = actionObj;
					itemAdaptor.add(holder);
				}
				// The unread count is broadcast only after all rows in the batch have been
				// processed.
				Intent intent = new Intent(Constants.BROADCAST_ACTION[2]);
				intent.putExtra("notifications", inbox);
				// The list's context stays when the fragment has left its activity meanwhile.
				actionList.getContext().sendBroadcast(intent);
				itemAdaptor.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				isRefreshing = false;
				stopRotatingRefreshIcon();
			}
		}
	}

	class ItemAdaptor extends BaseAdapter {
		ViewHolder holder;
		private List<ViewHolder> mAppList = new ArrayList<ViewHolder>();
		private LayoutInflater mInflater;
		private Context mContext;

		public ItemAdaptor(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public ViewHolder getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void add(ViewHolder h) {
			mAppList.add(h);
		}

		public void clear() {
			mAppList.clear();
		}

		public void remove(int position) {
			mAppList.remove(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The click listener is attached only when a row view is first inflated. When the
				// view is recycled, the listener finds its item through the avatar's id, which is
				// reset on every bind.
				convertView = mInflater.inflate(R.layout.actions_item, null);
				holder = new ViewHolder();
				holder.item_avatar = (ImageView) convertView
						.findViewById(R.id.item_avatar);
				holder.item_avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// the avatar's id holds its list position
						ActionObj actionObj = itemAdaptor.getItem(v.getId()).actionObj;
						String login = PrefUtils
								.getString("login", null);
						// A profile opens only when the row's user, info1, is someone other than
						// the logged-in owner, or when there is no valid login.
						if (login == null
								|| (login != null && (login.split(",").length != 3 || !actionObj
										.getInfo1().equals(
												login.split(",")[0])))) {
							Intent intent = new Intent();
							intent.putExtra("viewOwnerId", actionObj.getInfo1());
							intent.putExtra("viewOwnerName",
									actionObj.getInfo2());
							intent.setClass(v.getContext(),
									ProfileActivity.class);
							startActivityForResult(intent, 0);
						}
					}
				});
				holder.item_time = (TextView) convertView
						.findViewById(R.id.item_time);
				holder.item_title = (TextView) convertView
						.findViewById(R.id.item_title);
				holder.photo_container = (HorizontalScrollView) convertView
						.findViewById(R.id.photo_container);
				holder.photo_list = (LinearLayout) convertView
						.findViewById(R.id.photo_list);
				holder.listitem_post_photo_count_text_container = (LinearLayout) convertView
						.findViewById(R.id.listitem_post_photo_count_text_container);
				holder.post_photo_count_text = (TextView) convertView
						.findViewById(R.id.post_photo_count_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Unread rows get a highlight background. The else branch resets recycled views.
			if (getItem(position).actionObj.getCreatetime().equals(
					getItem(position).actionObj.getUpdatetime()))
				convertView.setBackgroundColor(Color.parseColor("#FFF8C6"));
			else
				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));

			// The avatar's id is reused as the row position for its click listener, so it must be
			// set on every bind.
			holder.item_avatar.setId(position);
			holder.item_time
					.setText(getItem(position).actionObj
							.getShortDateFormation(convertView.getContext()));
			holder.item_title
					.setText(getItem(position).actionObj
							.getActionDescription(convertView.getContext()));

			int action = getItem(position).actionObj.getAction();
			// Photo strips appear only for these three action types, and only when info4 holds a
			// comma-separated list of files.
			if ((action == ActionObj.ACT_LIKE
					|| action == ActionObj.ACT_ADD_REPLY || action == ActionObj.ACT_SYS_MSG)
					&& itemAdaptor.getItem(position).actionObj
							.getInfo4() != null
					&& itemAdaptor.getItem(position).actionObj
							.getInfo4().length() > 0) {

				String[] files = itemAdaptor
						.getItem(position).actionObj.getInfo4().split(",");
				int photoCount = holder.photo_list.getChildCount();
				// Photo slots are only ever added, never removed. Extra slots from an earlier,
				// larger row are hidden, and the loop below makes the used ones visible again.
				if (files.length > photoCount) {
					for (int i = photoCount; i < files.length; i++) {
						LinearLayout l = Utils.insertPhoto(mContext, photoSize);
						holder.photo_list.addView(l);
					}
				} else {
					for (int i = files.length; i < photoCount; i++) {
						holder.photo_list.getChildAt(i).setVisibility(
								LinearLayout.GONE);
					}
				}
				for (int i = 0; i < files.length; i++) {
					// replaceAll takes a regex, so the "." in ".jpg" matches any character. For
					// example, "a.jpg" becomes "a_256.jpg".
					String imageUrl = files[i].replaceAll(".jpg", "_256.jpg");
					// The first 11 characters are kept as they are, and only the rest is
					// URL-encoded. A name shorter than 11 characters throws
					// StringIndexOutOfBoundsException.
					String imgName1 = imageUrl.substring(0, 11);
					String imgName2 = URLEncoder.encode(imageUrl.substring(11));
					imageUrl = Constants.SYS_URL + "/upload/heights/" + imgName1
							+ imgName2;

					View v = holder.photo_list.getChildAt(i);
					v.setVisibility(LinearLayout.VISIBLE);
					ImageView moduleThumbNail = (ImageView) ((LinearLayout) v)
							.getChildAt(0);
					// A placeholder is set first so a recycled slot never shows an older row's
					// image while this one loads.
					moduleThumbNail.setImageResource(R.drawable.heights_default_image);

					UniversalImageLoader.imageLoader.displayImage(imageUrl,
							moduleThumbNail,
							UniversalImageLoader.getOptions(),
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									Animation anim = AnimationUtils
											.loadAnimation(
													getActivity(),
													R.anim.fade_in);
									view.setAnimation(anim);
									anim.start();
								}
							});
				}

				holder.photo_container.setVisibility(HorizontalScrollView.VISIBLE);
				
				// The photo count label is shown only once the files would fill the visible
				// thumbnail slots.
				if(files.length<Constants.QUANTITY_PHOTO_VISIBLE){
					holder.listitem_post_photo_count_text_container.setVisibility(LinearLayout.GONE);
				}
				else{
					holder.listitem_post_photo_count_text_container.setVisibility(LinearLayout.VISIBLE);
					String postPhotoCountText = String.format(
							getString(R.string.post_photo_count_text),
							files.length);
					holder.post_photo_count_text.setText(postPhotoCountText);
				}

			} else {
				holder.photo_container.setVisibility(HorizontalScrollView.GONE);
				holder.listitem_post_photo_count_text_container.setVisibility(LinearLayout.GONE);
			}

			String imageUrl = Constants.SYS_URL
					+ "/accIconThumbShow"
					+ "?email="
					+ itemAdaptor.getItem(position).actionObj
							.getInfo1();
			UniversalImageLoader.imageLoader.displayImage(imageUrl,
					holder.item_avatar, UniversalImageLoader.getOptions(),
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

			return convertView;
		}
	}

	class ViewHolder {
		ActionObj actionObj;
		ImageView item_avatar;
		TextView item_time;
		TextView item_title;
		HorizontalScrollView photo_container;
		LinearLayout photo_list;
		LinearLayout listitem_post_photo_count_text_container;
		TextView post_photo_count_text;
	}

	private PullToRefreshLayout mPullToRefreshLayout;
}
