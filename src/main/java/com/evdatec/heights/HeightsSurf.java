/*
 * Shows a paged feed of posts in a pull-to-refresh list, with a search box, a menu switch between
 * two feed modes, and per-row buttons for liking, replying, viewing likes and reporting.
 * fetchItems builds a request URL from the feed mode, the paging row number, the stored login and
 * the search keywords. DownloadDataTask sends the URL's query as a form POST and appends the
 * parsed JSON rows to ItemAdaptor. onScroll asks for the next page when the last row shows, using
 * skip, isRefreshing and searchKeywords as shared paging state. Every reload path resets skip and
 * clears the adapter before fetching. Like requests run on their own thread and hand results back
 * to the UI thread through msgHandler.
 */
package com.evdatec.heights;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.fragment.Profile;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.UniversalImageLoader;
import com.evdatec.heights.util.Utils;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * List fragment that is also the pull-to-refresh, search-text and scroll listener for its own
 * list, so all reload and paging triggers end in fetchItems.
 */
public class HeightsSurf extends ListFragment  implements OnRefreshListener, SearchView.OnQueryTextListener, AbsListView.OnScrollListener {
	/**
	 * Created once in onCreate and set as the list adapter; every row lookup by position goes
	 * through it.
	 */
	ItemAdaptor  itemAdaptor ;
	

	/**
	 * True from the start of a fetch until its result is parsed or fails; onScroll checks it so a
	 * second page request is not started while one is running.
	 */
	boolean isRefreshing = false;
	/**
	 * Grows by FETCH_LIMIT for each non-empty page and is compared with the row count in onScroll.
	 * Say the limit is 20 and a page returns 12 rows: skip becomes 20 while the count is 12, so
	 * paging stops at a short page.
	 */
	int skip = 0;
	/**
	 * Built in onCreate on the main thread, so messages sent from worker threads are handled on
	 * the UI thread: what 2 stops the spinner and what 99 applies a like result.
	 */
	Handler msgHandler;
	/**
	 * Screen size read in onCreate and passed to Utils.showHeightsPhoto for laying out row photos.
	 */
	int widthPixels;
	int heightPixels;	
	/**
	 * SHOW_NORMAL or SHOW_LATEST_REPLY. It is sent as the t parameter, passed to
	 * Utils.packHeightsObj, and decides which fields and buttons each row shows.
	 */
	private int fetchType = Constants.SHOW_NORMAL; 
    /**
     * Created in onViewCreated. The spinner methods use it, so a fetch may start only after the
     * view exists, as onActivityCreated ensures.
     */
    private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Set in onPrepareOptionsMenu; onListItemClick and onQueryTextSubmit call into mSearchView.
	 */
	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);		

		if(this.itemAdaptor == null){
			this.itemAdaptor = new ItemAdaptor(getActivity());
			setListAdapter(itemAdaptor);
		}
		

		
		// Like results arrive here from the thread in addLikeOnClick, and download failures arrive
		// from DownloadDataTask.
		msgHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(msg.what == 2){
					stopRotatingRefreshIcon();
				}else if(msg.what == 99){
					Bundle bundle = msg.getData();
					int idx = bundle.getInt("idx", -1);
					int likechk = bundle.getInt("likechk", -1);
					
					// Both values default to -1 so a message missing either key is ignored. The
					// liked post itself travels as msg.obj, since the list may have been cleared or
					// reloaded since the tap and idx then names another row or none.
					if(idx != -1 && likechk != -1){
						HeightsObj heightsObj = (HeightsObj) msg.obj;
						heightsObj.setLikechk(likechk);
						
						// Applies the toggle locally. A post with 3 likes that becomes liked
						// (likechk 1) shows 4, and unliking it again shows 3.
						if(likechk==1)
							heightsObj.setLikes(heightsObj.getLikes()+1);
						else
							heightsObj.setLikes(heightsObj.getLikes()-1);
						// Redraws the rows so the like text colour and the count reflect the new
						// state.
						itemAdaptor.notifyDataSetChanged();
					}
				}
			}
		};
        // Uses the default display's full metrics, not the fragment's own width.
        DisplayMetrics displayMetrics = new DisplayMetrics();    
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        widthPixels = displayMetrics.widthPixels;
        heightPixels = displayMetrics.heightPixels;    
        
	}


    @Override
    public void onAttach(Activity activity) { 	
        super.onAttach(activity);
    	System.out.println("onAttach..."+ this);

    }

	/**
	 * The inflated layout must hold a ListView with id android.R.id.list for ListFragment's
	 * getListView to work; android.R.id.empty is also made pullable in onViewCreated.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	System.out.println("onCreateView..."+ this);
        View view = inflater.inflate(R.layout.heights_surf, container, false);
        
        return view;
    }
    
    
	/**
	 * Runs after onViewCreated, so the list view and the pull layout exist here. It restores the
	 * saved feed mode from preferences, sets the matching title and loads the first page.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

    	System.out.println("onActivityCreated..."+ this);
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		// Scroll events drive paging through onScroll.
		getListView().setOnScrollListener(this);
		
		ActionBar actionBar =  getActivity().getActionBar();		
		
		boolean latest = PrefUtils.getBoolean(Constants.LATEST_FLOORS, false);
		
		if(latest){
			actionBar.setTitle( getString(R.string.latest_floors));
			fetchType = Constants.SHOW_LATEST_REPLY;
		}else{
			actionBar.setTitle( getString(R.string.app_desc));
			fetchType = Constants.SHOW_NORMAL;
		}   
		fetchItems(null, null);
	}
	
	
	/**
	 * Wraps the list and empty view in a pull-to-refresh layout with this fragment as listener, so
	 * a pull calls onRefreshStarted.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	System.out.println("onViewCreated..."+ this);

	    ViewGroup viewGroup = (ViewGroup) view;	    
	    mPullToRefreshLayout = new PullToRefreshLayout( viewGroup.getContext());
	    
	    ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(viewGroup).theseChildrenArePullable(android.R.id.list, android.R.id.empty) .listener(this).setup(mPullToRefreshLayout) ;
	}
	  
	
	/**
	 * Opens the detail screen with the tapped row's post; the search view loses focus first.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		mSearchView.clearFocus();
		Intent intent = new Intent(v.getContext(), HeightsSurfDetail.class);
		intent.putExtra("heightsObj", itemAdaptor.getItem(position).heightsObj);
	    v.getContext().startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(0);
		super.onDestroy();    	
	}	

	@Override public void onStart() {
	    super.onStart();
    	System.out.println("onStart..."+ this);
	}
	  
	/**
	 * Wires the search item each time the menu is prepared and syncs the feed-mode check marks
	 * with the stored preference.
	 */
	@Override
	public void onPrepareOptionsMenu (Menu menu)
	{
			
		super.onPrepareOptionsMenu(menu);
		System.out.println("onPrepareOptionsMenu..." + this);	
		this.mSearchMenuItem = menu.findItem(R.id.menu_search_heights);
				
		if(this.mSearchMenuItem != null){
			this.mSearchView = (SearchView) this.mSearchMenuItem.getActionView();

	        // API 14 and later report a collapse of the search action view; older versions use the
	        // SearchView close listener. Both reset paging and reload without keywords.
	        if (Build.VERSION.SDK_INT >= 14) {
	        	this.mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						System.out.println("onMenuItemActionCollapse " + item.getItemId() +", " + R.id.menu_search_heights);
						if(item.getItemId() == R.id.menu_search_heights){
							skip=0;
							itemAdaptor.clear();
							// Passing null keywords for a first page also clears searchKeywords,
							// so later pages come back unfiltered.
							fetchItems(null, null);
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						System.out.println("onMenuItemActionExpand " + item.getItemId() +", " + R.id.menu_search_heights);
						return true;
					}
				});

	        }else{

	        	this.mSearchView.setOnCloseListener(
	        			new SearchView.OnCloseListener() {                   

	            @Override
	            public boolean onClose() {
	            	System.out.println("mSearchView onClose ");
	        		skip=0;
	        		itemAdaptor.clear();
	        		fetchItems(null, null);
	                return false;
	            }
	        });
	        
	        }
	        this.mSearchView.setOnQueryTextListener(this);
			

			// Check marks are changed only when the stored mode is latest replies.
			if(PrefUtils.getBoolean(Constants.LATEST_FLOORS, false)){
				menu.findItem(R.id.default_heights).setChecked(false);
				menu.findItem(R.id.latest_floors).setChecked(true);				
			}
		}
	}	

	/**
	 * The two mode items reload only when they change the current mode, so choosing the active
	 * mode does nothing. Handled items return true; others go to the superclass.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean chk = true;
		
		ActionBar actionBar =  getActivity().getActionBar();	
	
		switch(menuItem.getItemId()){
			case R.id.menu_search_heights:
				PrefUtils.getBoolean("IS_REFRESHING", false);
				break;
				
			// Request code 1 is shared with addFloorOnClick, so onActivityResult reloads after a
			// new post or a reply.
			case R.id.menu_new_heights:
				Intent i = new Intent(getActivity(), Composer.class);
				startActivityForResult(i, 1);  
				break;
				
			case R.id.default_heights:
				// The preference is saved so onActivityCreated and search titles pick up the
				// chosen mode next time.
				if(fetchType == Constants.SHOW_LATEST_REPLY){
					actionBar.setTitle( getString(R.string.app_desc));
					PrefUtils.putBoolean(Constants.LATEST_FLOORS, false);
					fetchType = Constants.SHOW_NORMAL;
					skip=0;
					itemAdaptor.clear();
					fetchItems(null, null);
				}
				
				break;
				
			case R.id.latest_floors:
				if(fetchType == Constants.SHOW_NORMAL){
			        actionBar.setTitle( getString(R.string.latest_floors));
					PrefUtils.putBoolean(Constants.LATEST_FLOORS, true);
					fetchType = Constants.SHOW_LATEST_REPLY;
					skip=0;
					itemAdaptor.clear();
					fetchItems(null, null);				
				}
			    break;
				
			default:
				chk = super.onOptionsItemSelected(menuItem);
				break;
		}
		return chk;
	}	
	
	/**
	 * Reloads from the first page only for request code 1 whose result carries returnStatus
	 * POST_OK; profile results (code 0) and null intents change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		if(returnIntent != null){
			Bundle bundle = returnIntent.getExtras();
	       switch(requestCode) {
	           case (1) : 	        	  
	        	  String returnStatus = bundle.getString("returnStatus");
	              if (returnStatus.equals("POST_OK")) { 
	            	  itemAdaptor.clear();
	            	  skip=0;
	            	  // Cleared before fetching, although fetchItems sets it again at once.
	            	  isRefreshing=false;
	            	  fetchItems(null, null);
	              }
				break; 
		    	   
		        default : 
		        	break;
	       } 
		}
	}
	
	
	/**
	 * Keywords of the latest first-page fetch, reused for every later page.
	 */
	private String searchKeywords;

	/**
	 * idx null asks for the first page; otherwise idx is the row number of the last loaded row.
	 * Example: login "u1,x,name" with keywords " a b " on the first page gives
	 * ...&t=<type>&v=2&ownerid=u1&keywords=a+b.
	 */
	private void fetchItems(String idx, String keywords) {
		isRefreshing = true;
		
		String targetUrl = null;

		// The next pages keep the keywords that the first page was asked with.
		if(idx == null)
			searchKeywords = keywords;
		else
			keywords = searchKeywords;
		if(keywords != null)
			keywords = keywords.trim();

		// The stored login is a comma-separated string; only one with exactly three fields adds
		// the ownerid parameter, taken from the first field.
		String userData = PrefUtils.getString("login", null);
		
	    if(idx != null){
	    	targetUrl = Constants.SYS_URL + "/heights?os=ios&t="+fetchType+"&v=2&idx="+idx
	    			+ ((userData != null && userData.split(",").length == 3) ? "&ownerid="+userData.split(",")[0] : "")
	    			+ ((keywords != null && keywords.length()>0) ? "&keywords="+URLEncoder.encode(keywords) : "")
	    			;
	    }else{
	    	targetUrl = Constants.SYS_URL + "/heights?os=ios&t="+fetchType+"&v=2"
	    			+ ((userData != null && userData.split(",").length == 3) ? "&ownerid="+userData.split(",")[0] : "")    
	    			+ ((keywords != null && keywords.length()>0) ? "&keywords="+URLEncoder.encode(keywords) : "")
	    			;
	    }


		// The spinner starts before the task, and the task's end or failure stops it.
		startRotatingRefreshIcon();
        if (targetUrl != null) {
            // A cancelled AsyncTask does not get onPostExecute, so a superseded page is never
            // appended even if its request finishes.
            if (downloadTask != null) {
                downloadTask.cancel(false);
            }
            downloadTask = new DownloadDataTask();
            downloadTask.execute(targetUrl);
        }  
	}	
	
	private DownloadDataTask downloadTask;

	/**
	 * doInBackground returns the response body, or "" on error; onPostExecute parses that body on
	 * the UI thread and appends rows.
	 */
	private class DownloadDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
        	String content = "";
            for (String url : urls) {
            	// A URL without a query is skipped and yields "".
            	int idx = url.indexOf("?");
        	    try{ 				 
        				if(idx > -1){
        	    	    	HttpParams httpParameters = new BasicHttpParams();
        	    	        HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.TIMEOUT_CONNECTION);
        	    	        HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET); 
        	    	          
        	    	        HttpClient httpClient = new DefaultHttpClient(httpParameters);

            	    		// Always posts to the /heights endpoint; only the query part of the
            	    		// given URL is used, turned into form fields.
            	    		HttpPost httpPost = new HttpPost(Constants.SYS_URL + "/heights");
            	    		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");    	    	        
        	    	        
            				// the query string of the url is sent as form parameters
            				List<NameValuePair> params = new ArrayList<NameValuePair>();
            				// Values were URL-encoded in fetchItems and are decoded back here
            				// because UrlEncodedFormEntity encodes them again. Example:
            				// "keywords=a+b" becomes the field keywords = "a b"; an encoded "="
            				// appears as %3D, so splitting on "=" is not disturbed.
            				String[] queryParam = url.substring(url.indexOf("?")+1).split("&");
            				for (int i=0; i < queryParam.length; i++) {
            					String[] param = queryParam[i].split("=");
            					params.add(new BasicNameValuePair(param[0], URLDecoder.decode(param[1], "utf-8")));
							}
            				
            				HttpEntity postEntity = new UrlEncodedFormEntity(params, "UTF-8");
            				httpPost.setEntity(postEntity);
            				
            				HttpResponse response = httpClient.execute(httpPost);
            				HttpEntity entity = response.getEntity();
            				
            				content = EntityUtils.toString(entity);
            			}
        	    } catch (Exception e) {
        	    	System.out.println("[error] - "+e.getMessage());
    				Message msg = msgHandler.obtainMessage();
    				msg.what = 2;
    				msgHandler.sendMessage(msg);
    				isRefreshing = false;
        	    }
            }
            return content;

		}
		
		@Override
		protected void onPostExecute(String result) {
	    	// An empty body returns at once, but the finally block still clears isRefreshing and
	    	// stops the spinner.
	    	try {
				if(result == null || result.length() == 0)
					return;
				
				// A body that is not a JSON array throws JSONException, which is logged; finally
				// still runs.
				JSONArray jsonArray = new JSONArray(result);
	
				if(jsonArray != null && jsonArray.length() > 0){
					// skip grows by the full limit, not by the rows received, so a short page
					// makes skip exceed the row count and onScroll stops paging.
					skip = skip + Constants.FETCH_LIMIT;
				
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						HeightsViewHolder holder = new HeightsViewHolder();

						holder.heightsObj = Utils.packHeightsObj(jsonObj, fetchType);
						// The reply object is optional, but when present its content, ownerid,
						// ownername and createtime must exist, because get throws JSONException
						// and ends the loop; images may be missing.
						JSONObject replyJsonObj = jsonObj.optJSONObject("reply");
						if(replyJsonObj != null)
						{
							HeightsObj  heightsReplyObj= new HeightsObj (); 
							heightsReplyObj.setContent(replyJsonObj.get("content").toString());
							heightsReplyObj.setOwnerid(replyJsonObj.get("ownerid").toString());
							heightsReplyObj.setOwnername(replyJsonObj.get("ownername").toString());
							heightsReplyObj.setCreatetime(replyJsonObj.get("createtime").toString());
							heightsReplyObj.setImages(replyJsonObj.optString("images"));
							holder.heightsReplyObj =  heightsReplyObj ;
						}
						itemAdaptor.add(holder);					
					}
					// Without this call the appended rows would not appear, since add does not
					// notify.
					itemAdaptor.notifyDataSetChanged();
					return;						
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally { 
				isRefreshing = false;
				stopRotatingRefreshIcon();
			}
		}
	}
	
	/**
	 * Backs the list with a plain list of HeightsViewHolder items whose heightsObj holds each
	 * post's data; row views get separate HeightsViewHolder instances stored as view tags.
	 */
	class ItemAdaptor extends BaseAdapter {
		private LayoutInflater  mInflater;
		private List<HeightsViewHolder> mAppList = new ArrayList<HeightsViewHolder>();
		/**
		 * Holder of the row bound most recently; each getView call overwrites it before use.
		 */
		HeightsViewHolder holder = null;

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public HeightsViewHolder getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Child views and click listeners are set up once per inflated row. Each listener reads
		 * the row position from its view's id at click time, and those ids are reset on every
		 * bind, so recycled rows act on the right post.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.heights_item, null);
				
				holder = new HeightsViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.heights_item_avatar);
				holder.avatar.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The avatar's id was set to the row position in getView.
						HeightsObj heightsObj = itemAdaptor.getItem(v.getId()).heightsObj;
						String accountData = PrefUtils.getString("login", null);
						
						// open the poster's profile unless it is the logged-in user
						if(accountData == null || accountData.split(",").length != 3
								|| !heightsObj.getOwnerid().equals(accountData.split(",")[0])){
							Intent intent  = new Intent();
							intent.putExtra("viewOwnerId", heightsObj.getOwnerid());
							intent.putExtra("viewOwnerName", heightsObj.getOwnername());
							intent.setClass(v.getContext(), ProfileActivity.class);
				    		// Request code 0 is ignored by onActivityResult.
				    		startActivityForResult(intent, 0);
						}
					}
				});
				
				holder.buddy_name_view = (TextView) convertView.findViewById(R.id.buddy_name_view);
				
				holder.heights_item_tag = (ImageView) convertView.findViewById(R.id.heights_item_tag);
				holder.heights_item_time = (TextView) convertView.findViewById(R.id.heights_item_time);
				holder.heights_item_title = (TextView) convertView.findViewById(R.id.heights_item_title);
				holder.heights_item_content = (TextView) convertView.findViewById(R.id.heights_item_content);
				holder.heights_item_likes = (TextView) convertView.findViewById(R.id.heights_item_likes);
				holder.heights_item_likes.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						addLikeOnClick(v);
					}
				});	
				
				holder.heights_item_floors = (TextView) convertView.findViewById(R.id.heights_item_floors);
				holder.heights_item_floors.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						addFloorOnClick(v);
					}
				});
				
				holder.heights_item_likes_cnt = (TextView) convertView.findViewById(R.id.heights_item_likes_cnt);
				holder.heights_item_likes_cnt.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						viewLikesOnClick(v);
					}
				});
				
				holder.heights_item_floors_cnt = (TextView) convertView.findViewById(R.id.heights_item_floors_cnt);

				holder.heights_item_flag = (ImageView) convertView.findViewById(R.id.heights_item_flag);
				holder.heights_item_flag.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						reportInappropriateOnClick(v);
					}
				});
				holder.heights_locked = (ImageView) convertView.findViewById(R.id.heights_locked);
				holder.heights_gift = (ImageView) convertView.findViewById(R.id.heights_gift);
				holder.listitem_post_photo_count_text_container = (LinearLayout) convertView.findViewById(R.id.listitem_post_photo_count_text_container);
				holder.post_photo_count_text = (TextView) convertView.findViewById(R.id.post_photo_count_text);
				
				holder.latest_floor = (LinearLayout) convertView.findViewById(R.id.latest_floor);
				holder.floor_item_avatar = (ImageView) convertView.findViewById(R.id.floor_item_avatar);
				holder.floor_buddy_name = (TextView) convertView.findViewById(R.id.floor_buddy_name);
				holder.floor_time = (TextView) convertView.findViewById(R.id.floor_time);
				holder.floor_content = (TextView) convertView.findViewById(R.id.floor_content);
				
				
				holder.photo_layout1 = (LinearLayout) convertView.findViewById(R.id.photo_layout1);
				holder.photo_layout2h = (LinearLayout) convertView.findViewById(R.id.photo_layout2h);
				holder.photo_layout2v = (LinearLayout) convertView.findViewById(R.id.photo_layout2v);
				holder.photo_layout3h = (LinearLayout) convertView.findViewById(R.id.photo_layout3h);
				holder.photo_layout3v = (LinearLayout) convertView.findViewById(R.id.photo_layout3v);
				holder.photo_layout_defalut = (HorizontalScrollView) convertView.findViewById(R.id.photo_layout_defalut);
				
				convertView.setTag(holder);
			
			} else {
				holder = (HeightsViewHolder) convertView.getTag();
			}
			// Ids carry the position for the click handlers and must be set on every bind because
			// the views are recycled.
			holder.avatar.setId(position);
			holder.heights_item_flag.setId(position);
			
			
			// The report flag appears only in the normal feed.
			if(fetchType == Constants.SHOW_NORMAL){
				holder.heights_item_flag.setVisibility(View.VISIBLE);
			}else{
				holder.heights_item_flag.setVisibility(View.GONE);
			}
			
			// Hidden on every bind so a recycled row does not keep an earlier row's state.
			holder.latest_floor.setVisibility(View.GONE);
	
			// Bot posts show a lock and no reply or like buttons; likes are also hidden in
			// latest-reply mode.
			if(itemAdaptor.getItem(position).heightsObj.isBot()){
				holder.heights_locked.setVisibility(ImageView.VISIBLE);
				holder.heights_item_floors.setVisibility(TextView.GONE);
				holder.heights_item_likes.setVisibility(TextView.GONE);
			}else{
				holder.heights_locked.setVisibility(ImageView.GONE);
				holder.heights_item_floors.setVisibility(TextView.VISIBLE);
				
				if(fetchType == Constants.SHOW_NORMAL){
					holder.heights_item_likes.setVisibility(TextView.VISIBLE);
				}else{
					holder.heights_item_likes.setVisibility(TextView.GONE);
				}
			}
			if(itemAdaptor.getItem(position).heightsObj.getGift() > 0){
				holder.heights_gift.setVisibility(TextView.VISIBLE);	
			}else{
				holder.heights_gift.setVisibility(TextView.GONE);				
			}
			String ownerId = itemAdaptor.getItem(position).heightsObj.getOwnerid();
			String ownerName = itemAdaptor.getItem(position).heightsObj.getOwnername();
			String content = itemAdaptor.getItem(position).heightsObj.getContent();
			String shortContent = itemAdaptor.getItem(position).heightsObj.getShortContent();
			String country = itemAdaptor.getItem(position).heightsObj.getCountry();
			String time = itemAdaptor.getItem(position).heightsObj.getShortDateFormation(convertView.getContext());
			
			// In latest-reply mode the row shows the latest reply's author, text, country and time
			// instead of the post's own.
			if(fetchType == Constants.SHOW_LATEST_REPLY){
				ownerId = itemAdaptor.getItem(position).heightsObj.getReplyOwnerid();
				ownerName = itemAdaptor.getItem(position).heightsObj.getReplyOwnername();
				content = itemAdaptor.getItem(position).heightsObj.getReplyContent();
				shortContent = itemAdaptor.getItem(position).heightsObj.getReplyShortContent();
				country = itemAdaptor.getItem(position).heightsObj.getReplyCountry();
				time = itemAdaptor.getItem(position).heightsObj.getReplyShortDateFormation(convertView.getContext());
			}
			
			// Avatar thumbnails are requested by owner id.
			String address = Constants.SYS_URL+"/accIconThumbShow?"+ "email=" + ownerId;

			// Loaded avatars fade in through the fade_in animation.
			UniversalImageLoader.imageLoader.displayImage(address, holder.avatar, UniversalImageLoader.getOptions(), new SimpleImageLoadingListener() {
			       @Override
			       public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			           Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			           view.setAnimation(anim);
			           anim.start();					           
			       }
			});	
			
			// The flag is read from assets by lowercase country code; a missing asset hides the tag.
			if(country != null && country.length()>0){
				try
				{
					 // Example: country "US" opens flag/flag-us.png.
					 InputStream flag = mContext.getAssets().open("flag/flag-"+country.toLowerCase()+".png");
					 Drawable d = Drawable.createFromStream(flag, null);
					 flag.close();
					 if(d == null){
						 holder.heights_item_tag.setVisibility(ImageView.GONE);
					 }else{
						 holder.heights_item_tag.setImageDrawable(d);
						 holder.heights_item_tag.setVisibility(ImageView.VISIBLE);
					 }
				}
				catch (Exception e) 
				{
					holder.heights_item_tag.setVisibility(ImageView.GONE);
				}						
			}else{
				holder.heights_item_tag.setVisibility(ImageView.GONE);
			}

			holder.heights_item_time.setText(time);
			// Same position-as-id scheme as the avatar and flag, used by addFloorOnClick,
			// addLikeOnClick and viewLikesOnClick.
			holder.heights_item_floors.setId(position);
			holder.heights_item_likes.setId(position);
			holder.heights_item_floors_cnt.setId(position);
			holder.heights_item_likes_cnt.setId(position);
			// The like text colour marks whether the current user has liked the post, from
			// likechk.
			if(itemAdaptor.getItem(position).heightsObj.getLikechk() == 1){
				holder.heights_item_likes.setTextColor(0xff108ac6);
			}else{
				holder.heights_item_likes.setTextColor(0xff9ea3af);
			}
			// Counts of zero are hidden rather than shown as 0.
			if(itemAdaptor.getItem(position).heightsObj.getLikes() == 0){
				holder.heights_item_likes_cnt.setVisibility(View.GONE);
			}else{
				holder.heights_item_likes_cnt.setVisibility(View.VISIBLE);
				holder.heights_item_likes_cnt.setText(""+itemAdaptor.getItem(position).heightsObj.getLikes());
			}
			if(itemAdaptor.getItem(position).heightsObj.getHeights() == 0){
				holder.heights_item_floors_cnt.setVisibility(View.GONE);	
			}else{
				holder.heights_item_floors_cnt.setVisibility(View.VISIBLE);	
				holder.heights_item_floors_cnt.setText(""+itemAdaptor.getItem(position).heightsObj.getHeights());
			}
			holder.buddy_name_view.setText(ownerName);
			
			holder.heights_item_title.setText(itemAdaptor.getItem(position).heightsObj.getTitle());
			
			// Visibility depends on the full content, but the shortened text is what is displayed.
			if(content.length() > 0){
				holder.heights_item_content.setText(shortContent);
				holder.heights_item_content.setVisibility(View.VISIBLE);
			}else{
				holder.heights_item_content.setVisibility(View.GONE);
			}
			
			// Photo layout choice is delegated with the screen size, position and feed mode.
			Utils.showHeightsPhoto(getActivity(), itemAdaptor.getItem(position).heightsObj, holder, widthPixels, heightPixels, position, fetchType);
			
			return convertView;
		}

		/**
		 * Neither add nor clear notifies the list; callers call notifyDataSetChanged or start a
		 * fetch that does.
		 */
		public void add(HeightsViewHolder h) {
			mAppList.add(h);
		}

		public void clear() {
			mAppList.clear();
		}
		
		public void remove(int position) {
			mAppList.remove(position);
		}
		/**
		 * Used to open flag images from assets.
		 */
		private Context mContext;

		public ItemAdaptor(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}
	}
	
	private void startRotatingRefreshIcon() {
		mPullToRefreshLayout.setRefreshing(true);
	}		

	/**
	 * An empty query is ignored; focus is cleared either way.
	 */
	public boolean onQueryTextSubmit(String query) {
		System.out.println("onQueryTextSubmit..." + query+", "+ this);	
		if(query.length() > 0)
			search(query);
		
		mSearchView.clearFocus();		
		return true;
	}
	
	/**
	 * Every non-empty keystroke clears the list and starts a new fetch; fetchItems cancels the one
	 * before, so only the latest search adds its rows.
	 */
	public boolean onQueryTextChange(String newText) {
		System.out.println("onQueryTextChange..." + newText+", "+ this);
		if(newText.length() > 0)
			search(newText);
		
		return true;
	}	
	/**
	 * Like the other reload paths, a search starts paging anew from the first page.
	 */
	private void search(String keywords){
		skip = 0;
		itemAdaptor.clear();
		fetchItems(null, keywords);
		
		// The title shows the current mode's name followed by the keywords.
		ActionBar actionBar =  getActivity().getActionBar();
		
		boolean latest = PrefUtils.getBoolean(Constants.LATEST_FLOORS, false);
		
		if(latest){
			actionBar.setTitle( getString(R.string.latest_floors) + " - " + keywords);
		}else{
			actionBar.setTitle( getString(R.string.app_desc) + " - "+ keywords);
		}
	}
		
	private void stopRotatingRefreshIcon() {
		System.out.println("stopRotatingRefreshIcon..." +this);
		mPullToRefreshLayout.setRefreshing(false);
	}


	/**
	 * Pull-to-refresh clears rows and starts paging anew from the first page.
	 */
	public void onRefreshStarted(View view) {	
		System.out.println("OnStartRefresh..." + view +", "+ view);
		skip = 0;
		itemAdaptor.clear();
		fetchItems(null, null);
	}		
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
	/**
	 * Example: first visible 30, 10 visible, total 40 means the last row shows. With two full
	 * pages of limit L loaded, skip equals 2L and so does the count, so the next page is requested
	 * after the last row's rownum with the saved keywords.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    // load the next page once the bottom of the list is reached
        if(firstVisibleItem + visibleItemCount == totalItemCount){		
    		if(itemAdaptor != null && itemAdaptor.getCount() != 0 && skip == itemAdaptor.getCount()){
				HeightsViewHolder viewHolder = itemAdaptor.getItem(itemAdaptor.getCount()-1);
				if(!isRefreshing){
					fetchItems( String.valueOf(viewHolder.heightsObj.getRownum()), null);
		        }			
    		}
        }
	}

	/**
	 * Toggles the like on the row whose position is the view id. The server call runs on a new
	 * thread, and the local count and colour change only after the request returns without an
	 * exception, through message 99. Without a valid three-field login a toast is shown instead.
	 */
	public void addLikeOnClick(View view){		
		final int idx = view.getId();
		final HeightsObj heightsObj = itemAdaptor.getItem(idx).heightsObj;

		final String accountData = PrefUtils.getString("login", null);
		if(accountData != null && accountData.split(",").length == 3){
			Thread counterThread = new Thread() {
			    public void run() {
			    	HttpParams httpParameters = new BasicHttpParams();
			        HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.TIMEOUT_CONNECTION);
			        HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET); 
			          
			        HttpClient httpClient = new DefaultHttpClient(httpParameters);
			        HttpContext localContext = new BasicHttpContext();

    		        
					HttpPost httpPost = new HttpPost(Constants.SYS_URL +"/heightsLike");
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			        
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					postParameters.add(new BasicNameValuePair("type", "0"));
					// The first login field is the user id and the third is the user name.
					postParameters.add(new BasicNameValuePair("ownerid", accountData.split(",")[0]));
					postParameters.add(new BasicNameValuePair("ownername", accountData.split(",")[2]));
					postParameters.add(new BasicNameValuePair("id", ""+heightsObj.getId()));
					postParameters.add(new BasicNameValuePair("threadid", ""+heightsObj.getThreadid()));
					postParameters.add(new BasicNameValuePair("posterid", heightsObj.getOwnerid()));  
					postParameters.add(new BasicNameValuePair("title", heightsObj.getTitle()));
					postParameters.add(new BasicNameValuePair("images", heightsObj.getImages()));
					
					Bundle bundle = new Bundle();
					bundle.putInt("idx", idx);
					
					// The new status is the opposite of the current likechk: 0 sends status 1 and
					// records likechk 1, otherwise status 0 and likechk 0.
					if(0 == heightsObj.getLikechk()){
						postParameters.add(new BasicNameValuePair("status", "1"));
						bundle.putInt("likechk", 1);
					}else{
						postParameters.add(new BasicNameValuePair("status", "0"));
						bundle.putInt("likechk", 0);						
					}

	    	        try {
	        			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
	        			httpPost.setEntity(formEntity);
	        			
	        			httpClient.execute(httpPost, localContext);		
	        			// The connection manager is shut down only on success; the handler message
	        			// is sent after it.
	        			httpClient.getConnectionManager().shutdown();
	        			
	        			Message msg = msgHandler.obtainMessage();
	        			msg.what = 99;
	        			msg.obj = heightsObj;
	        			msg.setData(bundle);
	        			msgHandler.sendMessage(msg);
	                
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}	        	    		        	        
			    }				
			};
			counterThread.start(); 	
		}else{
			Toast toast = Toast.makeText(getActivity(), getString(R.string.must_login_before_share), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}	
	}
	
	/**
	 * Opens the composer with the row's post so a reply can be written; request code 1 makes
	 * onActivityResult reload after a POST_OK result.
	 */
	public void addFloorOnClick(View view){
		Intent intent = new Intent(view.getContext(), Composer.class);
		HeightsObj heightsObj = itemAdaptor.getItem(view.getId()).heightsObj;
		intent.putExtra("heightsObj", heightsObj);
		startActivityForResult(intent, 1);		
	}
	
	/**
	 * Opens the list of likers only when the post has at least one like, passing the post id and
	 * type 0.
	 */
	public void viewLikesOnClick(View view){	
		
		final int idx = view.getId();
		HeightsObj heightsObj = itemAdaptor.getItem(idx).heightsObj;
				
		if(heightsObj.getLikes() != 0){
			Intent intent = new Intent(view.getContext(), Likes.class);
			intent.putExtra("id", itemAdaptor.getItem(idx).heightsObj.getId());
			intent.putExtra("type", 0L);		    
			startActivity(intent);		   
		}
	}
	
	/**
	 * Shows a one-item dialog; choosing it sends the report on a new thread and shows the
	 * confirmation toast at once, without waiting for the server.
	 */
	public void reportInappropriateOnClick(View view){
		final int idx = view.getId();
		final HeightsObj inappropriateHeightsObj = itemAdaptor.getItem(idx).heightsObj;
		
		
        final String[] items = {getString(R.string.Report_Inappropriate)};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.status));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                	try{
                		Thread counterThread = new Thread() {
    			    		public void run() {
    			    			HttpParams httpParameters = new BasicHttpParams();
    			    	        HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.TIMEOUT_CONNECTION);
    			    	        HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET); 
    			    	          
    			    	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
    			    	        HttpContext localContext = new BasicHttpContext();
    			    	
    			    			
    			    			// All report fields go in the query string: the thread id as flag,
    			    			// the post id as pk and the URL-encoded owner id as memo.
    			    			HttpPost httpPost = new HttpPost(Constants.SYS_URL +"/heightsFlag?func=list&flag="+ inappropriateHeightsObj.getThreadid() +"&pk="+inappropriateHeightsObj.getId()+"&memo=" + URLEncoder.encode(inappropriateHeightsObj.getOwnerid()));
    							httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
    			    	        
    							try {
    								httpClient.execute(httpPost, localContext);		
    								httpClient.getConnectionManager().shutdown();
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    			    		}				    
    			    	};
    			    	counterThread.start();

                		
                		
                        Toast toast = Toast.makeText(getActivity(), getString(R.string.Report_submitted), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                	}catch(Exception e){
                		e.printStackTrace();
                	}
    			}
            }
		});		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
