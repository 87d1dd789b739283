/*
 * Lets the user check any number of the device's pictures in a grid and returns the checked file
 * paths. onCreate reads every picture's path from the media store, newest first, into the list
 * behind the grid. The selected list is shared by three parts: the grid draws each cell's checked
 * state from it, the tap handler toggles paths in and out of it, and the save button returns it
 * and closes. Paths come back in the order they were checked.
 */
package com.evdatec.heights;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evdatec.heights.ui.CheckableFrameLayout;
import com.evdatec.heights.util.UniversalImageLoader;

import java.util.ArrayList;

/**
 * A grid of the device's pictures from the media store. A tap checks or unchecks a picture; the
 * button returns the checked paths as PARAM_SELECTED_IDS.
 */
public class MediaGalleryPicker extends BaseActivity {

    /**
     * Checked paths in tap order, with no duplicates, since a tap either removes a path or adds
     * it.
     */
    private final ArrayList<String> selected = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_gallery_picker_layout);

        ArrayList<String> paths = new ArrayList<String>();
        // DATA is the column that holds the file path, and sorting by DATE_ADDED descending puts
        // the newest pictures first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        // query can return null, and then the grid just stays empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }

        // Each cell is a square a quarter of the screen wide; a 1080-pixel-wide screen gives
        // 270-pixel cells.
        final int size = getResources().getDisplayMetrics().widthPixels / 4;
        final LayoutInflater inflater = LayoutInflater.from(this);
        GridView grid = (GridView) findViewById(R.id.media_gallery_picker_gridview);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cell = convertView;
                // The stub is inflated and sized only when a cell is first made, because a
                // recycled cell already holds the sized image view.
                if (cell == null) {
                    cell = inflater.inflate(R.layout.media_grid_item, parent, false);
                    ViewStub stub = (ViewStub) cell.findViewById(R.id.media_grid_image_stub);
                    stub.setLayoutResource(R.layout.media_grid_image_local);
                    stub.inflate();
                    cell.findViewById(R.id.media_grid_item_image).setLayoutParams(
                            new FrameLayout.LayoutParams(size, size));
                }
                // The checked state is set on every bind because a recycled cell still shows the
                // state of the path it held before.
                String path = getItem(position);
                ((CheckableFrameLayout) cell.findViewById(R.id.media_grid_frame_layout))
                        .setChecked(selected.contains(path));
                UniversalImageLoader.imageLoader.displayImage("file://" + path,
                        (ImageView) cell.findViewById(R.id.media_grid_item_image),
                        UniversalImageLoader.getOptions());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) parent.getItemAtPosition(position);
                // remove returns false only when the path was not checked, and only then is it
                // added, so each tap flips the path's state.
                if (!selected.remove(path)) {
                    selected.add(path);
                }
                ((CheckableFrameLayout) view.findViewById(R.id.media_grid_frame_layout))
                        .setChecked(selected.contains(path));
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list is returned if nothing is checked; leaving with back sends no OK
                // result at all.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("PARAM_SELECTED_IDS", selected));
                finish();
            }
        });
    }
}
