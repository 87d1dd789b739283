/*
 * An Android screen that shows one discussion thread, with its head post, a separator row and the
 * replies, either as a list of posts or as a grid of every image in those posts. fetchItems builds
 * a request URL and starts DownloadDataTask, whose onPostExecute appends parsed posts to
 * ItemAdaptor; ImageAdapter reads its cells from the same rows. The shared field skip works as a
 * page cursor: the list asks for more only when the last page came back full, and isRefreshing
 * keeps two loads from overlapping. Like, report and profile actions find their post from the row
 * position stored in the clicked view's id. Background threads send results back through
 * msgHandler, which applies them on the main thread.
 */
package com.evdatec.heights;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.fragment.Profile;
import com.evdatec.heights.ui.CheckableFrameLayout;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.UiUtils;
import com.evdatec.heights.util.UniversalImageLoader;
import com.evdatec.heights.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a HeightsObj extra named "heightsObj" in the starting Intent, and reads the optional
 * extras "viewOwnerId", "viewOwnerName" and "readonly". The menu switches between gridView and
 * mainList, and both show the rows held by itemAdaptor.
 */
public class HeightsSurfDetail extends BaseActivity {

    /**
     * The image grid. It starts out hidden, and its adapter lists the images of every row of
     * itemAdaptor in row order.
     */
    GridView gridView;
    ImageButton home_all_imgs;

    ImageAdapter imageAdapter;
    ItemAdaptor itemAdaptor;
    ListView mainList;
    /**
     * Created in onCreate on the main thread, so messages posted from download and like threads
     * are handled on the UI thread. Message 2 stops the refresh icon and message 99 applies a
     * finished like toggle.
     */
    Handler msgHandler;

    // pramas
    HeightsObj parentHeightsObj;
    /**
     * When non-zero, onCreateOptionsMenu adds no menu, so no reply can be posted and the grid
     * toggle is not offered.
     */
    int readonly;
    TextView topic_title;
    /**
     * The profile being viewed, if any. A tap on the avatar of this owner's post does not open
     * that profile again.
     */
    String viewOwnerId;
    String viewOwnerName;

    // fetch items
    int segIdx = 0;
    /**
     * The row count a full load should reach. It starts at 2 for the head post and the separator,
     * and each non-empty page adds Constants.FETCH_LIMIT. If that limit were 20, a full first page
     * gives 2 + 20 = 22 rows against a skip of 22, so more may load. A page of 15 gives 17 rows
     * against 22, and paging stops.
     */
    int skip = 2;

    // broadcast listener
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Runs for the broadcast action registered in onCreate, until onDestroy unregisters it.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };
    /**
     * Set when a fetch starts and cleared when its result is handled or the download fails. Both
     * scroll listeners check it, so a second page request can't start while one is running.
     */
    boolean isRefreshing = false;
    int photoMaxSize = 60;

    /**
     * The screen size in pixels, taken once in onCreate and handed to Utils.showHeightsPhoto to
     * size the photo layouts of each row.
     */
    int widthPixels;
    int heightPixels;

    @Override
    public void setTitle(CharSequence title) {
        // Sends the title to the action bar directly instead of going through the Activity title.
        getActionBar().setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        UiUtils.setPreferenceTheme(this);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.heights_surf_detail);
        // parse paramas
        parentHeightsObj = getIntent().getParcelableExtra("heightsObj");
        // Without a parent post none of the later setup runs: no receiver, no adapters and no
        // fetch.
        if (parentHeightsObj == null) {
            return;
        }
        if (getIntent().getExtras() != null) {
            viewOwnerId = getIntent().getExtras().getString("viewOwnerId");
            viewOwnerName = getIntent().getExtras().getString("viewOwnerName");
        }
        // Defaults to 0, meaning editable, when the extra is absent.
        readonly = getIntent().getIntExtra("readonly", 0);

        if (parentHeightsObj.isBot()) {
            setTitle(parentHeightsObj.getTitle());
        } else {
            setTitle(parentHeightsObj.getTitle());
        }

        // broadcast listener
        IntentFilter filter = new IntentFilter(Constants.BROADCAST_ACTION[0]);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, filter);

        gridView = (GridView) findViewById(R.id.grid_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;

        mainList = (ListView) findViewById(R.id.main_list);
        mainList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Endless scrolling: when the last row becomes visible, the next page is asked for, using
        // the rownum of the last loaded post as the cursor.
        mainList.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // A mismatch between skip and the row count means the last page came back
                    // short, or nothing has loaded yet, so there is nothing more to fetch.
                    if (itemAdaptor == null
                            || itemAdaptor.getCount() == 0
                            || skip != itemAdaptor.getCount()) {
                        return;
                    } else {
                        // The last row is always a post here, because a separator is only ever
                        // added before the posts of the first page.
                        HeightsViewHolder viewHolder = itemAdaptor.getItem(itemAdaptor.getCount()
                                - 1);
                        if (!isRefreshing)
                            fetchItems(String.valueOf(viewHolder.heightsObj.getRownum()));
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // The adapter must exist before fetchItems(null) runs, because that call adds the head row
        // to it.
        if (itemAdaptor == null) {
            itemAdaptor = new ItemAdaptor(this);
            mainList.setAdapter(itemAdaptor);
        }
        msgHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Sent by DownloadDataTask when the download throws.
                if (msg.what == 2) {
                    HeightsSurfDetail.this.stopRotatingRefreshIcon();
                } else if (msg.what == 99) {
                    Bundle bundle = msg.getData();
                    // Both values come from addLikeOnClick. A missing key reads as -1, and then
                    // the message is ignored.
                    int idx = bundle.getInt("idx", -1);
                    int likechk = bundle.getInt("likechk", -1);
                    if (idx == -1 || likechk == -1) {
                        return;
                    }
                    // The liked post itself travels as msg.obj, since a reload may have moved it.
                    HeightsObj heightsObj = (HeightsObj) msg.obj;
                    // likechk is the new state: 1 adds one to the count and anything else takes
                    // one off. For example, 4 likes go to 5 on a like, or to 3 on an unlike.
                    heightsObj.setLikechk(likechk);
                    if (likechk == 1) {
                        heightsObj.setLikes(heightsObj.getLikes() + 1);
                    } else {
                        heightsObj.setLikes(heightsObj.getLikes() - 1);
                    }
                    itemAdaptor.notifyDataSetChanged();
                }
            }
        };
        // The first load passes no cursor, so the head post is put in as row 0 and the first page
        // of replies is requested.
        fetchItems(null);

        // image traverser
        imageAdapter = new ImageAdapter(this);
        gridView.setAdapter(imageAdapter);
        // Hands the tapped cell index, the paging cursor and every row's HeightsObj (the head and
        // separator included) to DetailsPhoto.
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long lId) {
                // open the photo viewer
                Intent intent = new Intent(v.getContext(), DetailsPhoto.class);
                // passing array index
                intent.putExtra("position", position);
                intent.putExtra("skip", skip);
                ArrayList<HeightsObj> heightsObjs = new ArrayList<HeightsObj>();
                for (int i = 0; i < itemAdaptor.mAppList.size(); i++) {
                    heightsObjs.add(itemAdaptor.mAppList.get(i).heightsObj);
                }
                intent.putParcelableArrayListExtra("heightsObjs", heightsObjs);
                startActivity(intent);
            }
        });
        // Same paging rule as the list, so either view can pull the next page.
        gridView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // Unlike the list listener, this one does not check itemAdaptor for null or
                    // for zero rows, and relies on onCreate having created it first.
                    if (skip != itemAdaptor.getCount()) {
                        return;
                    } else {
                        HeightsViewHolder viewHolder = itemAdaptor.getItem(itemAdaptor.getCount()
                                - 1);
                        if (!isRefreshing)
                            fetchItems(String.valueOf(viewHolder.heightsObj.getRownum()));
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    /**
     * Only request code 1 is handled, which is the Composer started from the add-floor menu item.
     * Profile screens are opened with code 0 and their results fall through.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                case (1): {
                    // After a successful post the whole thread is reloaded from the start: the
                    // rows and separator positions are cleared, skip goes back to its base value,
                    // and fetchItems(null) puts the head row back in.
                    if (extras.getString("returnStatus").equals("POST_OK")) {
                        itemAdaptor.clear();
                        // The head and separator rows count, as at the start.
                        skip = 2;
                        isRefreshing = false;
                        fetchItems(null);
                    }
                }
                break;
            }
        }
    }

    // get the items for list
    private void fetchItems(String idx) {
        // Marks a load as running before the request is built. The flag is cleared on failure in
        // doInBackground, or in onPostExecute after the JSON is parsed.
        isRefreshing = true;
        String urlString = "";
        String login = PrefUtils.getString("login", null);
        // With a cursor, the server is asked for posts after that rownum. The login preference is
        // a comma-separated value, and when it has exactly three parts its first part is sent as
        // ownerid.
        if (idx != null) {
            urlString = Constants.SYS_URL + "/heights?threadid=" + parentHeightsObj.getId()
                    + "&idx=" + idx +
                    ((login != null && login.split(",").length == 3) ? "&ownerid=" + login.split(",")[0] : "");
        } else {
            // A load from the start puts the parent post in as row 0 itself, so the server reply
            // adds only the separator and the replies.
            HeightsViewHolder holder = new HeightsViewHolder();
            holder.heightsObj = parentHeightsObj;
            itemAdaptor.add(holder);
            itemAdaptor.notifyDataSetChanged();
            urlString = Constants.SYS_URL + "/heights?threadid=" + parentHeightsObj.getId() +
                    ((login != null && login.split(",").length == 3) ? "&ownerid=" + login.split(",")[0] : "");
        }
        startRotatingRefreshIcon();
        DownloadDataTask task = new DownloadDataTask();
        // The task runs one GET per URL given, and only one is passed here.
        task.execute(new String[]{urlString});
    }

    /**
     * Left with an empty body, so the start and stop calls made in this class change nothing on
     * screen.
     */
    public void startRotatingRefreshIcon() {
    }

    public void stopRotatingRefreshIcon() {
    }

    // async download of items
    private class DownloadDataTask extends AsyncTask<String, Void, String> {

        /**
         * Reads each response body line by line and joins the lines with no separator, which is
         * enough for a JSON array. Each URL gets its own client with the connection and socket
         * timeouts from Constants, and that client's connection manager is shut down afterwards.
         */
        @Override
        protected String doInBackground(String... fidParam) {
            String rt = "";
            for (String fid : fidParam) {
                // Parameters
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        Constants.TIMEOUT_CONNECTION);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET);
                HttpClient client = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(fid);
                try {
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();

                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
                    String s = "";
                    while ((s = buffer.readLine()) != null) {
                        rt += s;
                    }
                } catch (Exception e) {
                    // On any error the icon stop is posted and the loading flag is cleared.
                    // Whatever text was read before the failure is still returned.
                    e.printStackTrace();
                    // stop the refresh icon
                    Message msg = msgHandler.obtainMessage();
                    msg.what = 2;
                    msgHandler.sendMessage(msg);
                    isRefreshing = false;
                }
                client.getConnectionManager().shutdown();
            }
            return rt;
        }

        /**
         * Runs on the UI thread, so it may change both adapters directly.
         */
        @Override
        protected void onPostExecute(String result) {
            HeightsSurfDetail.this.stopRotatingRefreshIcon();
            // An empty body adds nothing to the list, and skip stays unchanged.
            if (result == null || result.length() == 0) {
                return;
            }
            try {
                JSONArray array = new JSONArray(result);
                if (array != null && array.length() > 0) {
                    // skip grows by the full page size no matter how many posts came back, so a
                    // short page leaves skip ahead of the row count and paging stops.
                    skip += Constants.FETCH_LIMIT;
                    for (int i = 0; i < array.length(); i++) {
                        // A separator row goes in just before the first reply of the first
                        // non-empty page. Because mSeparatorsSet is then no longer empty, later
                        // pages add none.
                        if (i == 0 && itemAdaptor.mSeparatorsSet.size() == 0) {
                            HeightsViewHolder holder = new HeightsViewHolder();
                            HeightsObj obj = new HeightsObj();
                            holder.heightsObj = obj;
                            itemAdaptor.addSeparatorItem(holder);
                        }
                        JSONObject jsonObj = array.getJSONObject(i);
                        HeightsViewHolder item = new HeightsViewHolder();
                        // Utils.packHeightsObj turns each JSON object into the post shown by one
                        // row.
                        item.heightsObj = Utils.packHeightsObj(jsonObj);
                        itemAdaptor.add(item);
                    }
                    itemAdaptor.notifyDataSetChanged();
                    imageAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs even when the JSON fails to parse, so scrolling can try again.
                isRefreshing = false;
            }
        }
    }

    /**
     * Holds all rows in order: the head post at 0, then the separator, then the replies. Separator
     * positions are kept apart in mSeparatorsSet.
     */
    class ItemAdaptor extends BaseAdapter {
        private List<HeightsViewHolder> mAppList = new ArrayList<HeightsViewHolder>();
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
        public HeightsViewHolder getItem(int position) {
            return mAppList.get(position);
        }

        /**
         * Adds a row without notifying, so callers call notifyDataSetChanged after a batch.
         */
        public void add(HeightsViewHolder h) {
            mAppList.add(h);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Positions of separator rows. getItemViewType looks rows up here, so the positions must
         * stay in step with mAppList.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        /**
         * Records the new row's index, for example 1 when only the head row came before it.
         */
        public void addSeparatorItem(final HeightsViewHolder item) {
            mAppList.add(item);
            // save separator position
            mSeparatorsSet.add(mAppList.size() - 1);
        }

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types, so the ListView only hands a recycled view to a row of the same type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        // get view by type
        HeightsViewHolder holder;

        /**
         * The holder field is reused on each call. A new view builds and tags its holder, and a
         * recycled view gets it back from its tag, so the binding below always matches the view's
         * type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new HeightsViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.heights_detail_item, null);
                        holder.avatar = (ImageView) convertView.findViewById(R.id.heights_item_avatar);
                        // The avatar's id is set to the row position further down, so the click
                        // can find its post.
                        holder.avatar.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HeightsObj heightsObj = itemAdaptor.getItem(v.getId()).heightsObj;
                                String login = PrefUtils.getString("login", null);
                                // The profile opens when nobody is logged in, or when the post
                                // belongs to neither the logged-in user nor the profile already
                                // being viewed.
                                if ((login == null) || (login.split(",").length != 3) ||
                                        (!heightsObj.getOwnerid().equals(login.split(",")[0]) &&
                                                !heightsObj.getOwnerid().equals(viewOwnerId))) {
                                    Intent intent = new Intent();
                                    intent.putExtra("viewOwnerId", heightsObj.getOwnerid());
                                    intent.putExtra("viewOwnerName", heightsObj.getOwnername());
                                    intent.setClass(v.getContext(), ProfileActivity.class);
                                    // Started with request code 0, which onActivityResult does not
                                    // act on.
                                    HeightsSurfDetail.this.startActivityForResult(intent, 0);
                                }
                            }
                        });
                        holder.buddy_name_view = (TextView) convertView.findViewById(R.id.buddy_name_view);
                        holder.floor_view = (TextView) convertView.findViewById(R.id.floor_view);
                        holder.heights_item_tag = (ImageView) convertView.findViewById(R.id.heights_item_tag);
                        holder.heights_item_time = (TextView) convertView.findViewById(R.id.heights_item_time);
                        holder.heights_item_content = (TextView) convertView.findViewById(R.id.heights_item_content);
                        holder.heights_item_likes = (TextView) convertView.findViewById(R.id.heights_item_likes);
                        // The likes label and the count use the row position that getView puts in
                        // their ids.
                        holder.heights_item_likes.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addLikeOnClick(v);
                            }
                        });
                        holder.heights_item_likes_cnt = (TextView) convertView.findViewById(R.id.heights_item_likes_cnt);
                        holder.heights_item_likes_cnt.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewLikesOnClick(v);
                            }
                        });
                        holder.heights_item_flag = (ImageView) convertView.findViewById(R.id.heights_item_flag);
                        holder.heights_item_flag.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reportInappropriateOnClick(v);
                            }
                        });
                        holder.listitem_post_photo_count_text_container = (LinearLayout) convertView
                                .findViewById(R.id.listitem_post_photo_count_text_container);
                        holder.post_photo_count_text = (TextView) convertView.findViewById(R.id.post_photo_count_text);
                        holder.heights_item_gift = (ImageView) convertView.findViewById(R.id.heights_item_gift);

                        // A tap anywhere in the photo area's parent reads the row position from
                        // that view's tag.
                        holder.photo_layout1 = (LinearLayout) convertView.findViewById(R.id.photo_layout1);
                        ((ViewGroup) (holder.photo_layout1.getParent())).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                HeightsObj heightsObj = itemAdaptor.getItem((Integer) v.getTag()).heightsObj;
                                // Posts without images ignore the tap.
                                if (heightsObj.getImages() == null ||
                                        heightsObj.getImages().length() <= 0) {
                                    return;
                                } else {
                                    Intent intent = new Intent(v.getContext(), Photos.class);
                                    intent.putExtra("surf", true);
                                    intent.putExtra("owner", heightsObj.getOwnername());
                                    // The post's image names are stored as one comma-separated
                                    // string and sent as an array, opening at the first image. The
                                    // class passed to setClass decides which Activity starts.
                                    String[] imgs = heightsObj.getImages().split(",");
                                    intent.putExtra("photos", imgs);
                                    intent.putExtra("position", 0);
                                    intent.setClass(v.getContext(), Photo.class);
                                    HeightsSurfDetail.this.startActivity(intent);
                                }
                            }
                        });
                        holder.photo_layout2h = (LinearLayout) convertView.findViewById(R.id.photo_layout2h);
                        holder.photo_layout2v = (LinearLayout) convertView.findViewById(R.id.photo_layout2v);
                        holder.photo_layout3h = (LinearLayout) convertView.findViewById(R.id.photo_layout3h);
                        holder.photo_layout3v = (LinearLayout) convertView.findViewById(R.id.photo_layout3v);
                        holder.photo_layout_defalut = (HorizontalScrollView) convertView
                                .findViewById(R.id.photo_layout_defalut);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.heights_item_separator, null);
                        holder.heights_detail_separator = (TextView) convertView
                                .findViewById(R.id.heights_detail_separator);
                        holder.heights_type_icon = (ImageView) convertView.findViewById(R.id.heights_type_icon);
                        break;
                }
                // The holder rides on the view's tag, so a recycled view keeps its looked-up
                // children.
                convertView.setTag(holder);
            } else {
                holder = (HeightsViewHolder) convertView.getTag();
            }
            // Only item rows have an avatar, so separator rows skip this. The ids let the click
            // handlers map a tap back to a row.
            if (holder.avatar != null) {
                holder.avatar.setId(position);
                holder.heights_item_flag.setId(position);
            }

            switch (type) {
                case TYPE_ITEM:
                    // highlight the user's own posts
                    String login = PrefUtils.getString("login", null);
                    // Marks rows owned by the logged-in user; other rows, recycled ones too, have none.
                    if (login != null && login.split(",").length == 3 &&
                            itemAdaptor.getItem(position).heightsObj.getOwnerid()
                                    .equals(login.split(",")[0])) {
                        convertView.setBackgroundColor(Color.parseColor("#FFD5D5"));
                    } else {
                        convertView.setBackgroundResource(0);
                    }
                    // get content avatar
                    String imageUrl = Constants.SYS_URL + "/accIconThumbShow?email="
                            + itemAdaptor.getItem(position).heightsObj.getOwnerid();
                    // The avatar thumbnail is loaded by owner id, and fades in once loaded.
                    UniversalImageLoader.imageLoader.displayImage(imageUrl, holder.avatar,
                            UniversalImageLoader.getOptions(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    Animation anim = AnimationUtils.loadAnimation(
                                            HeightsSurfDetail.this, R.anim.fade_in);
                                    view.setAnimation(anim);
                                    anim.start();
                                }
                            });
                    // Floor numbers shown are 1-based: a stored floor of 2 displays "#3". A floor
                    // of 0 hides the label and the gift icon.
                    if (itemAdaptor.getItem(position).heightsObj.getFloor() > 0) {
                        holder.floor_view.setText("#" + (itemAdaptor.getItem(position).heightsObj
                                .getFloor() + 1));
                        holder.floor_view.setVisibility(View.VISIBLE);
                        // Gift values 1 to 9 each choose their own drawable, and 0 or less hides
                        // the icon.
                        if (itemAdaptor.getItem(position).heightsObj.getGift() > 0) {
                            switch (itemAdaptor.getItem(position).heightsObj.getGift()) {
                                case 1:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift1);
                                    break;
                                case 2:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift2);
                                    break;
                                case 3:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift3);
                                    break;
                                case 4:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift4);
                                    break;
                                case 5:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift5);
                                    break;
                                case 6:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift6);
                                    break;
                                case 7:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift7);
                                    break;
                                case 8:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift8);
                                    break;
                                case 9:
                                    holder.heights_item_gift.setImageResource(R.drawable.feed_gift9);
                                    break;
                            }
                            holder.heights_item_gift.setVisibility(View.VISIBLE);
                        } else {
                            holder.heights_item_gift.setVisibility(View.GONE);
                        }
                    } else {
                        holder.floor_view.setVisibility(View.INVISIBLE);
                        holder.heights_item_gift.setVisibility(View.GONE);
                    }

                    // country flag
                    if (itemAdaptor.getItem(position).heightsObj.getCountry() != null &&
                            itemAdaptor.getItem(position).heightsObj.getCountry().length() > 0) {
                        // The stream is closed once the Drawable is built. A null Drawable also
                        // hides the tag.
                        try {
                            // Flag images are looked up by lowercased country code under
                            // assets/flag/. A missing asset throws and hides the tag.
                            InputStream flag = getAssets().open("flag/flag-" +
                                    itemAdaptor.getItem(position).heightsObj
                                            .getCountry().toLowerCase() + ".png");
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

                    // The date text comes from the post, formatted with the row's Context.
                    holder.heights_item_time.setText(itemAdaptor.getItem(position).heightsObj
                            .getShortDateFormation(convertView.getContext()));
                    holder.heights_item_likes.setId(position);
                    holder.heights_item_likes_cnt.setId(position);

                    // One text color marks posts the user has liked and another marks the rest.
                    if (itemAdaptor.getItem(position).heightsObj.getLikechk() == 1) {
                        holder.heights_item_likes.setTextColor(0xff108ac6);
                    } else {
                        holder.heights_item_likes.setTextColor(0xff9ea3af);
                    }
                    // A count of zero is hidden rather than shown as "0".
                    if (itemAdaptor.getItem(position).heightsObj.getLikes() == 0) {
                        holder.heights_item_likes_cnt.setVisibility(View.GONE);
                    } else {
                        holder.heights_item_likes_cnt.setVisibility(View.VISIBLE);
                        holder.heights_item_likes_cnt.setText(""
                                + itemAdaptor.getItem(position).heightsObj.getLikes());
                    }
                    holder.buddy_name_view.setText(itemAdaptor.getItem(position).heightsObj
                            .getOwnername());
                    // Posts with empty text hide the content view, so rows with only images show
                    // no blank line.
                    if (itemAdaptor.getItem(position).heightsObj.getContent().length() > 0) {
                        holder.heights_item_content.setText(itemAdaptor.getItem(position).heightsObj
                                .getContent());
                        holder.heights_item_content.setVisibility(View.VISIBLE);
                    } else {
                        holder.heights_item_content.setVisibility(View.GONE);
                    }
                    // Utils.showHeightsPhoto lays out the post's images in the holder's photo
                    // layouts, using the screen size and the row position.
                    Utils.showHeightsPhoto(mContext, itemAdaptor.getItem(position).heightsObj,
                            holder, widthPixels, heightPixels, position);
                    break;
                case TYPE_SEPARATOR:
                    // The separator shows the parent's heights count followed by the floors
                    // string. Bot threads get the lock icon, gift threads with gift 1 get the gift
                    // icon, and any other thread hides the icon.
                    holder.heights_detail_separator.setText(parentHeightsObj.getHeights()
                            + HeightsSurfDetail.this.getString(R.string.floors));
                    if (parentHeightsObj.isBot()) {
                        holder.heights_type_icon.setImageResource(R.drawable.feed_lock);
                    } else {
                        if (parentHeightsObj.getGift() == 1) {
                            holder.heights_type_icon.setImageResource(R.drawable.feed_gift);
                        } else {
                            holder.heights_type_icon.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
            return convertView;
        }

        /**
         * Both collections are emptied together, so a reload starts with no separator and the next
         * first page adds one again.
         */
        public void clear() {
            mAppList.clear();
            mSeparatorsSet.clear();
        }

        /**
         * Takes out only the row. The separator positions after it are not shifted.
         */
        public void remove(int i) {
            mAppList.remove(i);
        }
    }

    /**
     * Closes the screen. Meant as a click handler named from a layout.
     */
    public void backOnClick(View v) {
        finish();
    }

    /**
     * Toggles a like on the tapped post. The view id holds the row position, set in getView.
     */
    public void addLikeOnClick(View v) {
        final int idx = v.getId();
        final HeightsObj heightsObj = itemAdaptor.getItem(idx).heightsObj;
        final String login = PrefUtils.getString("login", null);
        // Needs the three-part login value. Without it the user only sees a centered toast.
        if (login == null || login.split(",").length != 3) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.must_login_before_share), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // add vote
        Thread thread = new Thread() {
            public void run() {
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        Constants.TIMEOUT_CONNECTION);
                HttpConnectionParams.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpContext localContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(Constants.SYS_URL + "/heightsLike");
                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                // The head post is liked as type 0 with its own thread id. A reply is liked as
                // type 1 with the parent's id as the thread.
                if (parentHeightsObj.getId() == heightsObj.getId()) {
                    postParameters.add(new BasicNameValuePair("type", "0"));
                    postParameters.add(new BasicNameValuePair("id", "" + parentHeightsObj.getId()));
                    postParameters.add(new BasicNameValuePair("threadid", "" + parentHeightsObj.getThreadid()));
                    postParameters.add(new BasicNameValuePair("images", parentHeightsObj.getImages()));
                } else {
                    postParameters.add(new BasicNameValuePair("type", "1"));
                    postParameters.add(new BasicNameValuePair("id", "" + heightsObj.getId()));
                    postParameters.add(new BasicNameValuePair("threadid", "" + parentHeightsObj.getId()));
                    postParameters.add(new BasicNameValuePair("images", heightsObj.getImages()));
                }
                // Login parts: index 0 is sent as the liker's id and index 2 as the liker's name.
                postParameters.add(new BasicNameValuePair("ownerid", login.split(",")[0]));
                postParameters.add(new BasicNameValuePair("ownername", login.split(",")[2]));
                postParameters.add(new BasicNameValuePair("posterid", heightsObj.getOwnerid()));
                postParameters.add(new BasicNameValuePair("title",
                        parentHeightsObj.getTitle()));
                Bundle bundle = new Bundle();
                bundle.putInt("idx", idx);
                // The status sent is the opposite of the current state: 1 likes an unliked post
                // and 0 unlikes a liked one. The bundle carries that same new state to the
                // handler.
                if (heightsObj.getLikechk() == 0) {
                    postParameters.add(new BasicNameValuePair("status", "1"));
                    bundle.putInt("likechk", 1);
                } else {
                    postParameters.add(new BasicNameValuePair("status", "0"));
                    bundle.putInt("likechk", 0);
                }
                try {
                    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters,
                            HTTP.UTF_8);
                    httpPost.setEntity(formEntity);
                    httpClient.execute(httpPost, localContext);
                    // update items
                    Message msg = msgHandler.obtainMessage();
                    msg.what = 99;
                    // The post itself travels with the message, since its row index could point
                    // elsewhere after a reload.
                    msg.obj = heightsObj;
                    msg.setData(bundle);
                    // Sent only when execute returns without throwing. The response body is not
                    // read.
                    msgHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(broadcastReceiver);
    }

    private void updateUI(Intent intent) {
        // Only prints the "aaa" extra of the received Intent.
        System.out.println("updateUI:" + intent.getStringExtra("aaa"));
    }

    /**
     * Opens the likers list for the tapped row. A post with no likes ignores the tap.
     */
    public void viewLikesOnClick(View v) {
        if (itemAdaptor.getItem(v.getId()).heightsObj.getLikes() == 0) {
            return;
        }
        Intent intent = new Intent(v.getContext(), Likes.class);
        intent.putExtra("id", itemAdaptor.getItem(v.getId()).heightsObj.getId());
        // Type is sent as a long 0 for every row, the head post included.
        intent.putExtra("type", 0L);
        startActivity(intent);
    }

    /**
     * Shows a one-entry dialog. Choosing it sends a report for the tapped row's post.
     */
    public void reportInappropriateOnClick(View v) {
        final int idx = v.getId();
        final HeightsObj inappropriateHeightsObj = itemAdaptor.getItem(idx).heightsObj;
        final String login = PrefUtils.getString("login", null);
        String[] items = new String[]{getString(R.string.Report_Inappropriate)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.status));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    try {
                        // save flag
                        Thread thread = new Thread() {
                            public void run() {
                                HttpParams httpParameters = new BasicHttpParams();
                                HttpConnectionParams.setConnectionTimeout(httpParameters,
                                        Constants.TIMEOUT_CONNECTION);
                                HttpConnectionParams.setSoTimeout(httpParameters,
                                        Constants.TIMEOUT_SOCKET);
                                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                                HttpContext localContext = new BasicHttpContext();
                                // All report data goes in the query string: the thread id as flag,
                                // the post id as pk, and the URL-encoded owner id as memo. No body
                                // is sent.
                                HttpPost httpPost = new HttpPost(Constants.SYS_URL
                                        + "/heightsFlag?func=list"
                                        + "&flag=" + parentHeightsObj.getId()
                                        + "&pk=" + inappropriateHeightsObj.getId()
                                        + "&memo=" + URLEncoder.encode(inappropriateHeightsObj.getOwnerid()));
                                httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                                try {
                                    httpClient.execute(httpPost, localContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // The request runs on its own thread and the toast shows at once, without
                        // waiting for the server.
                        thread.start();
                        Toast toast = Toast.makeText(HeightsSurfDetail.this,
                                getString(R.string.Report_submitted), Toast.LENGTH_LONG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Read-only screens get no menu items. For bot threads the add-floor item is hidden, so
        // only the grid toggle is left.
        if (readonly == 0) {
            this.getMenuInflater().inflate(R.menu.heights_surf_detail_menu, menu);
            if (parentHeightsObj.isBot()) {
                menu.findItem(R.id.menu_add_floor).setVisible(false);
            }
            return super.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case (R.id.menu_add_floor):
                // Checked again here, so a bot thread never opens the Composer. Its result comes
                // back as request code 1.
                if (!parentHeightsObj.isBot()) {
                    Intent i = new Intent(this, Composer.class);
                    i.putExtra("heightsObj", parentHeightsObj);
                    startActivityForResult(i, 1);
                }
                break;
            case (R.id.menu_grid):
                // Shows one view and hides the other. The icon shows the view the next tap will
                // switch to.
                if (gridView.getVisibility() == View.GONE) {
                    gridView.setVisibility(View.VISIBLE);
                    mainList.setVisibility(View.GONE);
                    menuItem.setIcon(R.drawable.nav_list);
                } else {
                    menuItem.setIcon(R.drawable.nav_gallery);
                    gridView.setVisibility(View.GONE);
                    mainList.setVisibility(View.VISIBLE);
                }
                break;
            // The action bar Up button just closes the screen, because onCreate turns Up on.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Caches the views of one grid cell. The metadata overlay is always hidden in this screen.
     */
    private static class GridViewHolder {
        private final RelativeLayout metadataView;
        private final CheckableFrameLayout frameLayout;
        private final ImageView imageView;

        GridViewHolder(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.media_grid_item_image);
            frameLayout = (CheckableFrameLayout) convertView.findViewById(R.id.media_grid_frame_layout);
            metadataView = (RelativeLayout) convertView.findViewById(R.id.media_grid_item_metadata);
            metadataView.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out the images of all rows as one flat sequence, without storing any list of its own.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private int mGridItemWidth;

        public ImageAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        /**
         * Adds up getImgCnt over every row, the head and separator rows included, so the count
         * follows itemAdaptor whenever it changes.
         */
        public int getCount() {
            int cnt = 0;
            for (int idx = 0; idx < itemAdaptor.getCount(); idx++) {
                HeightsObj heightsObj = itemAdaptor.getItem(idx).heightsObj;
                cnt += heightsObj.getImgCnt();
            }
            return cnt;
        }

        /**
         * Maps a flat index to a post and an image. For rows with 2, 0 and 3 images, position 3 is
         * not under 2 after row 0 or row 1, is under 5 after row 2, and gives image 3 − 2 = 1 of
         * row 2.
         */
        public String getItem(int position) {
            int cnt = 0;
            int preCnt = 0;
            for (int idx = 0; idx < itemAdaptor.getCount(); idx++) {
                HeightsObj heightsObj = itemAdaptor.getItem(idx).heightsObj;
                cnt += heightsObj.getImgCnt();
                if (position < cnt) {
                    return heightsObj.getImages().split(",")[position - preCnt];
                }
                preCnt += heightsObj.getImgCnt();
            }
            // Reached only when position is past the total count.
            return null;
        }

        public long getItemId(int position) {
            // All cells share id 0, so positions are the only way to tell cells apart.
            return 0;
        }

        // number of columns in the grid
        private int getColumnCount(Context context) {
            // The grid width math assumes 4 columns.
            return 4;
        }

        /**
         * With zero spacing the screen width is split evenly. A 1080-pixel screen gives 1080 / 4 =
         * 270-pixel square cells.
         */
        private void setGridItemWidth() {
            int displayWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            int gridColumns = getColumnCount(mContext);
            if (gridColumns > 0) {

                // Calculate the width required to divide it equally for a square
                // grid item on each row.

                final int betweenImageSpacing = 0;
                // One gap between the columns plus one at each edge, though with a spacing of 0
                // nothing is taken away.
                int numberOfImageSpacesPerRow = 1 + gridColumns;
                int totalImagePixelsAvailable = displayWidth
                        - (numberOfImageSpacesPerRow * betweenImageSpacing);
                int gridItemWidth = totalImagePixelsAvailable / gridColumns;
                mGridItemWidth = gridItemWidth;
            }
        }

        // Used to ensure grid items take up uniform space per row. This works in
        // conjunction with setGridItemWidth.
        private void updateGridWidth(Context mContext, View gridViewItem, ImageView imageView) {
            // Width is worked out again on every bind, so a change in display width is picked up.
            setGridItemWidth();
            int columnCount = getColumnCount(mContext);
            // Both the frame and the image get the same width and height, which keeps cells square
            // and centered.
            if (columnCount > 1) {
                // Now re-size image based on number grid columns
                RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(
                        mGridItemWidth, mGridItemWidth);

                final int vMargin = 0;
                final int hMargin = 0;
                frameLayoutParams.setMargins(
                        hMargin,
                        vMargin,
                        hMargin,
                        vMargin);
                frameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

                gridViewItem.setLayoutParams(frameLayoutParams);
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                        mGridItemWidth, mGridItemWidth);
                imageView.setLayoutParams(imageLayoutParams);
            }
        }

        /**
         * A new cell inflates its base layout, fills the stub with the local image layout, and
         * keeps a GridViewHolder in its tag. Recycled cells reuse that holder.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View gridViewItem;
            if (convertView == null) {

                gridViewItem = mInflater.inflate(
                        R.layout.media_grid_item, parent, false);
                ViewStub imageStub = (ViewStub) gridViewItem
                        .findViewById(R.id.media_grid_image_stub);
                imageStub.setLayoutResource(R.layout.media_grid_image_local);
                imageStub.inflate();

                gridViewItem.setTag(new GridViewHolder(gridViewItem));
            } else {
                gridViewItem = convertView;
            }

            GridViewHolder gridViewHolder = (GridViewHolder) gridViewItem.getTag();
            updateGridWidth(mContext, gridViewHolder.frameLayout,
                    gridViewHolder.imageView);

            // A null name, past the last image, leaves the recycled image as it was.
            final String imgName = getItem(position);
            if (getItem(position) != null) {
                // The 256 thumbnail is requested instead of the full image.
                String srcImgName = imgName.replaceAll(".jpg", "_256.jpg");
                // The first 11 characters stay as they are and the rest is URL-encoded, so the URL
                // is SYS_URL/upload/heights/ followed by the two parts.
                String imgName1 = srcImgName.substring(0, 11);
                String imgName2 = URLEncoder.encode(srcImgName.substring(11));
                String imageUrl = Constants.SYS_URL + "/upload/heights/" + imgName1
                        + imgName2;
                // The thumbnail loads through the shared image loader and fades in when it
                // arrives, as avatars do in the list.
                UniversalImageLoader.imageLoader.displayImage(imageUrl,
                        gridViewHolder.imageView,
                        UniversalImageLoader.getOptions(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                Animation anim = AnimationUtils.loadAnimation(
                                        HeightsSurfDetail.this, R.anim.fade_in);
                                view.setAnimation(anim);
                                anim.start();
                            }
                        });
            }
            return gridViewItem;
        }
    }

}
