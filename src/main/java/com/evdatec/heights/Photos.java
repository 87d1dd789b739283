/*
 * Shows a grid of square, quarter-screen-wide thumbnails for the entries of the photos extra and
 * returns the position of the one tapped. With surf set, each entry is a server file name that is
 * turned into the address of its 256-pixel version. Without it, each entry is a local file path.
 * The caller reads the index from the OK result's position extra.
 */
package com.evdatec.heights;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.UniversalImageLoader;

import java.net.URLEncoder;

/**
 * A grid of the photos Photo pages through: the server's for a post ("surf"), local files while
 * composing. A tap returns the photo's position.
 */
public class Photos extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);

        // A missing surf extra means local files.
        final boolean surf = getIntent().getBooleanExtra("surf", false);
        final String[] photos = getIntent().getStringArrayExtra("photos");
        final int size = getResources().getDisplayMetrics().widthPixels / 4;

        GridView grid = (GridView) findViewById(R.id.grid_view);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are bare ImageViews, so a recycled view can be cast back directly.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The placeholder goes in first so that a recycled cell does not show its previous
                // photo while the new one loads.
                view.setImageResource(R.drawable.heights_default_image);
                String photo = getItem(position);
                // Server names keep their first 11 characters as they are, like the thread grid.
                String url = surf ? Constants.SYS_URL + "/upload/heights/" + photo.substring(0, 11)
                        + URLEncoder.encode(photo.substring(11).replaceAll(".jpg", "_256.jpg"))
                        : "file://" + photo;
                // For surf, the name must be at least 11 characters long or substring throws. The
                // part after index 11 has .jpg, read as a pattern whose dot matches any character,
                // replaced by _256.jpg and is then URL-encoded. For example, abcdefghijkphoto.jpg
                // becomes abcdefghijk plus photo_256.jpg.
                UniversalImageLoader.imageLoader.displayImage(url, view, UniversalImageLoader.getOptions());
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the index into photos, so the caller can move straight to that
                // photo.
                setResult(RESULT_OK, new Intent().putExtra("position", position));
                finish();
            }
        });
    }
}
