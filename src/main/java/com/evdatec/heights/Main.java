/*
 * Builds the app's four-tab home screen and keeps a notification badge on its third tab up to
 * date. onCreate sets the window background from the theme preference and wires the tabs. It then
 * creates the shared Volley queue and image loader and starts a worker thread that calls
 * showCommonData. That method asks the server for changes since the stored checkpoint and, for a
 * positive count, sends the broadcast that this activity's receiver hands to updateUI to draw the
 * badge. The "login" preference is a comma-separated value whose first field is the owner id. The
 * profile tab and push registration only treat it as a login when it has exactly three fields, and
 * the static helpers post the cloud messaging id to the server on their own thread.
 */
package com.evdatec.heights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.evdatec.heights.ui.BadgeView;
import com.evdatec.heights.util.BitmapLruCache;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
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
import org.json.JSONObject;

public class Main extends BaseActivity {

    private TabWidget tabs;
    /**
     * Public and static, so it holds the tab host of the most recently created Main.
     */
    public static TabHost mTabHost;
    /**
     * Index of the last tab the listener accepted; the profile-tab login check switches back to
     * it.
     */
    private int mOldTabIdx = 0;
    private static final String STATE_CURRENT_TAB = "STATE_CURRENT_TAB";
    private static BitmapLruCache mBitmapCache;
    /**
     * Badge drawn over the tabInfo view of the notifications tab indicator, shown and hidden by
     * updateUI.
     */
    public static BadgeView notificationsBadge;
    public static RequestQueue requestQueue;
    public static ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.setPreferenceTheme(this);
        super.onCreate(savedInstanceState);

        // The light background is used when the preference has never been set.
        if (PrefUtils.getBoolean("lighttheme", true)) {
            getWindow().setBackgroundDrawableResource(R.color.light_entry_list_background);
        } else {
            getWindow().setBackgroundDrawableResource(R.color.dark_entry_list_background);
        }

        setContentView(R.layout.main);

        // Registered here and unregistered in onDestroy; the action is the one showCommonData
        // broadcasts, so its results reach updateUI.
        registerReceiver(broadcastReceiver, new IntentFilter(
                Constants.BROADCAST_ACTION[2]));

        mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();
        mTabHost.addTab(
                mTabHost.newTabSpec("tab1")
                        .setIndicator(getTabIndicator(mTabHost.getContext(), R.string.app_desc, R.drawable.tab_home))
                        .setContent(R.id.heights_surf_tab));
        mTabHost.addTab(
                mTabHost.newTabSpec("tab2")
                        .setIndicator(getTabIndicator(mTabHost.getContext(), R.string.profile, R.drawable.tab_profile))
                        .setContent(R.id.profile_tab));
        // The notifications indicator is kept in a variable so its tabInfo view can anchor the
        // badge created further down.
        View notificationsTab = getTabIndicator(mTabHost.getContext(), R.string.Notifications, R.drawable.tab_talk);
        View view = notificationsTab.findViewById(R.id.tabInfo);
        mTabHost.addTab(
                mTabHost.newTabSpec("tab3")
                        .setIndicator(notificationsTab)
                        .setContent(R.id.actions_tab));
        mTabHost.addTab(
                mTabHost.newTabSpec("tab4")
                        .setIndicator(getTabIndicator(mTabHost.getContext(), R.string.more, R.drawable.tab_info))
                        .setContent(R.id.settings_tab));

        // Selected before the listener is attached, so this initial selection is not
        // login-checked.
        mTabHost.setCurrentTab(mOldTabIdx);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                System.out.println("onTabChanged:" + tabId);

                invalidateOptionsMenu(); // Change action bar

                // login check
                if ("tab2".equals(tabId)) {
                    // intercept
                    String login = PrefUtils.getString("login", null);
                    // A login counts only with exactly three comma fields, e.g. "a,b,c" passes,
                    // while null or "a,b" opens Welcome and switches back to the previous tab,
                    // which calls this listener again for that tab.
                    if (login == null
                            || login.split(",").length != 3) {

                        showWelcome();
                        mTabHost.setCurrentTab(mOldTabIdx);

                    }
                }

                // remember
                mOldTabIdx = mTabHost.getCurrentTab();
                System.out.println("mOldTabIdx:" + mOldTabIdx);

            }

        });

        // Restoring after the listener is attached means a saved profile tab is checked for a
        // login again.
        if (savedInstanceState != null) {

            mTabHost.setCurrentTab(savedInstanceState.getInt(STATE_CURRENT_TAB));
        }

        requestQueue = Volley.newRequestQueue(this);

        // The image loader shares the request queue and the process-wide bitmap cache from
        // getBitmapCache.
        imageLoader = new ImageLoader(requestQueue, getBitmapCache());

        // Created only after the tabs exist, since it attaches to the notifications indicator's
        // tabInfo view.
        notificationsBadge = new BadgeView(this, view);

        Thread action = new Thread() {

            @Override
            public void run() {
                // This worker thread needs its own Looper before showCommonData runs. The loop
                // is quit first, so it only hands on what the request queued and the thread ends.
                Looper.prepare();

                // Runs off the main thread because showCommonData does a blocking network read.
                showCommonData();

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        action.start();

    }

    /**
     * Inflates a fresh tab_layout for each tab with no parent, setting its icon and title from
     * resource ids.
     */
    private View getTabIndicator(Context context, int title, int icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        iv.setImageResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        return view;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Read back in onCreate to reselect the same tab after the activity is recreated.
        outState.putInt(STATE_CURRENT_TAB, mTabHost.getCurrentTab());

        super.onSaveInstanceState(outState);
    }

    private void showWelcome() {
        Intent i = new Intent(this, Welcome.class);
        startActivity(i);

    }

    /**
     * checkDevice and checkManifest throw when the device or manifest cannot use cloud messaging;
     * any exception is logged and registration is skipped. An empty id means no registration yet,
     * so register starts one and the id arrives later; otherwise the stored id is posted straight
     * away.
     */
    public static void registerForCloudMessaging(Context ctx) {
        try {
            GCMRegistrar.checkDevice(ctx);
            GCMRegistrar.checkManifest(ctx);

            final String regId = GCMRegistrar.getRegistrationId(ctx);

            if (regId.equals("")) {

                GCMRegistrar
                        .register(ctx, Constants.GCM_ID);
                // Send id to server later on onRegister callback
            } else {
                // the device is already registered for cloud messaging, so send the id to the server
                registerPushServer(ctx, regId);
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.v("PhotoHeights", "Could not register for GCM: " + e.getMessage());
        }

    }

    /**
     * Builds the form fields action=1, sys=1, regid and, only for a three-field login, ownerid
     * from its first field, then posts them on a new thread. Network errors are printed and
     * dropped, so callers get no result.
     */
    public static void registerPushServer(Context ctx, final String registrationId) {

        final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("action", "1"));

        pairs.add(new BasicNameValuePair("sys", "1"));

        String login = PrefUtils.getString("login", null);

        if (login != null && login.split(",").length == 3) {

            pairs.add(new BasicNameValuePair("ownerid", login.split(",")[0]));
        }

        pairs.add(new BasicNameValuePair("regid", registrationId));

        Thread action = new Thread() {

            @Override
            public void run() {
                Looper.prepare();

                try {

                    pushService(pairs);
                } catch (ClientProtocolException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // The loop is quit first, so the thread ends once the post completes.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        action.start();

    }

    /**
     * Hides the badge first, so any count other than a positive one leaves it hidden. The count
     * comes from the "notifications" extra: 5 shows a badge reading 5; an intent without the extra
     * yields -1 and starts a fresh fetch; 0 or other negatives do nothing more.
     */
    private void updateUI(Intent intent) {
        notificationsBadge.hide();

        int notifications = intent.getIntExtra("notifications", -1);

        if (notifications > 0) {
            Log.d("Tab", "udateUI 1");

            notificationsBadge.setText(String.valueOf(notifications));
            notificationsBadge.setTextColor(Color.WHITE);
            notificationsBadge.setBadgeBackgroundColor(Color.parseColor("#7c0b0b"));
            notificationsBadge.setBadgePosition(2);
            notificationsBadge.setTextSize(14.0F);

            notificationsBadge.show();
        } else if (notifications == -1) {

            Log.d("Tab", "udateUI 2");

            Thread action = new Thread() {

                @Override
                public void run() {
                    Looper.prepare();

                    showCommonData();

                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };
            action.start();
        }
    }

    /**
     * A field initializer, so the same receiver instance is both registered and unregistered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };

    @Override
    protected void onDestroy() {

        super.onDestroy();

        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Applies the connection and read timeouts from Constants and posts the fields form-encoded as
     * UTF-8 to the pushIdRegister path. It ignores the response and then shuts down the connection
     * manager of the client made for this call.
     */
    private static void pushService(List<NameValuePair> pairs)
            throws ClientProtocolException, IOException {

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = Constants.TIMEOUT_CONNECTION;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = Constants.TIMEOUT_SOCKET;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpContext localContext = new BasicHttpContext();

        HttpPost httpPost = new HttpPost(Constants.SYS_URL + "/pushIdRegister");

        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        HttpEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");

        httpPost.setEntity(entity);

        httpClient.execute(httpPost, localContext);

        httpClient.getConnectionManager().shutdown();

    }

    /**
     * Lazily creates one static cache for the process. maxMemory is in bytes, so it is turned into
     * KiB and a sixteenth is used: a 64 MiB heap gives 65536 KiB and a 4096 KiB cache.
     */
    public static BitmapLruCache getBitmapCache() {
        if (mBitmapCache == null) {
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/16th of the available memory for this memory cache.
            int cacheSize = maxMemory / 16;
            mBitmapCache = new BitmapLruCache(cacheSize);
        }

        return mBitmapCache;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because this runs again after each invalidateOptionsMenu from the tab
        // listener; tabs 2 and 3 match no case and so show no items.
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        switch (mTabHost.getCurrentTab()) {
            case 0:    // heights surf tab

                inflater.inflate(R.menu.heights_surf_menu, menu);
                break;

            case 1:    // profile tab

                inflater.inflate(R.menu.profile_menu, menu);
                break;
        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Runs on a worker thread and asks the server for changes for the owner id, adding the stored
     * notifications_cp checkpoint as cp once one exists. The reply lines are joined without
     * separators and parsed as JSON. The new checkpoint is saved before the count is read, and a
     * reply without one ends the method with no broadcast. Only a positive count is broadcast, and
     * any failure is printed and dropped.
     */
    private void showCommonData() {
        // check for any changes
        String login = PrefUtils.getString("login", null);

        // Only the presence of a login is checked here, not its three-field form; the text before
        // the first comma is used as the owner id.
        if (login != null) {

            {
                String notification_cp = PrefUtils.getString("notifications_cp", null);

                String url;

                if (notification_cp == null) {
                    url = Constants.SYS_URL + "/heightsCommon?ownerid="
                            + URLEncoder.encode(login.split(",")[0]);
                } else {
                    url = Constants.SYS_URL + "/heightsCommon?ownerid="
                            + URLEncoder.encode(login.split(",")[0]) + "&cp=" + URLEncoder.encode(notification_cp);
                }

                try {
                    URL u = new URL(url);

                    URLConnection conn = u.openConnection();

                    conn.setConnectTimeout(Constants.TIMEOUT_CONNECTION);
                    conn.setReadTimeout(Constants.TIMEOUT_SOCKET);

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;

                    String response = "";

                    for (line = br.readLine(); line != null; line = br.readLine()) {
                        response += line;
                    }

                    br.close();

                    if (response.length() > 0) {
                        JSONObject jsonObj = new JSONObject(response);

                        if (!jsonObj.isNull("notifications_cp")) {
                            PrefUtils.putString("notifications_cp", jsonObj.get("notifications_cp").toString());
                        } else {
                            return;
                        }

                        if (!jsonObj.isNull("notifications")) {
                            int notifications = Integer.parseInt(jsonObj.get("notifications").toString());

                            if (notifications > 0) {
                                Intent intent = new Intent(Constants.BROADCAST_ACTION[2]);
                                intent.putExtra("notifications", notifications);
                                sendBroadcast(intent);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
