/*
 * Lists the users who liked the item given by the intent's id and type extras, each row showing
 * the liker's name and avatar thumbnail. onCreate first sets up an empty adapter of JSON objects.
 * It then fetches the list on a background task and adds each object to the adapter once the
 * answer is back on the main thread, which fills in the list. A failed request or an unreadable
 * answer leaves the list empty and only prints a stack trace.
 */
package com.evdatec.heights;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.UniversalImageLoader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * The users who liked a post (extras id and type), each with avatar and name.
 */
public class Likes extends BaseActivity {

    /**
     * One JSON object per liker; rows read its ownername and ownerid fields.
     */
    private ArrayAdapter<JSONObject> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_listview);

        // Resource id 0 does no harm because getView inflates its own row layout and never uses
        // the adapter's default one.
        adapter = new ArrayAdapter<JSONObject>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and only relabelled, so everything a row shows must be
                // set again for each position.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.row_feed_photo_profile_header, parent, false);
                JSONObject liker = getItem(position);
                ((TextView) row.findViewById(R.id.row_feed_photo_profile_name)).setText(liker.optString("ownername"));
                // The liker's ownerid is sent as the email parameter, URL-encoded so that
                // characters such as @ or + survive the query string.
                UniversalImageLoader.imageLoader.displayImage(Constants.SYS_URL + "/accIconThumbShow?email="
                                + URLEncoder.encode(liker.optString("ownerid")),
                        (ImageView) row.findViewById(R.id.row_feed_photo_profile_imageview),
                        UniversalImageLoader.getOptions());
                return row;
            }
        };
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);

        // A missing extra is sent as 0 rather than being left out of the query.
        final String url = Constants.SYS_URL + "/heightsLikeList?id=" + getIntent().getLongExtra("id", 0)
                + "&type=" + getIntent().getLongExtra("type", 0);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null result fails to parse in onPostExecute and lands in its catch, so a
                    // failed fetch ends with an empty list.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONArray likers = new JSONArray(result);
                    for (int i = 0; i < likers.length(); i++) {
                        // ArrayAdapter notifies the list on each add, so rows appear without an
                        // explicit refresh.
                        adapter.add(likers.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }
}
