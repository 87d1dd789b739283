/*
 * Settings screen fragment that shows the app version, a cached-data size label and a
 * single-photo-pick checkbox, and sends taps on six menu rows to one handler. onCreateView only
 * inflates the layout. onActivityCreated then finds each view through the host activity, wires the
 * listeners and keeps the size label in a field. onStart and onResume recompute that label from
 * CacheMgr, and the clear-cache dialog recomputes it after clearing. menuOnClick picks the action
 * by the tapped view's id: open an activity, send view intents to a store, a mail app or web
 * pages, or show the clear-cache dialog.
 */
package com.evdatec.heights.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdatec.heights.GuidePages;
import com.evdatec.heights.R;
import com.evdatec.heights.util.CacheMgr;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;

import java.text.DecimalFormat;

public class Settings extends Fragment {
    /**
     * Size label shared by the lifecycle callbacks and the clear-cache dialog; it is assigned in
     * onActivityCreated, which runs before onStart, so the later reads see it set.
     */
    TextView cacheSize;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
         Bundle savedInstanceState) { 
          // attachToRoot is false because the fragment manager adds the returned view to the
          // container itself.
          View view = inflater.inflate(R.layout.settings, container, false);
          return view;          
    }
    
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        
        // Views are looked up through the activity rather than the returned view; this works
        // because the fragment's view is already in the activity's hierarchy by onActivityCreated.
        TextView version = (TextView)getActivity().findViewById(R.id.config_nid_title_desc);
        try {
            // Shows the versionName from the package manager; the NameNotFoundException branch
            // falls back to the text N/A.
            version.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version.setText("N/A");
        }
        
        RelativeLayout about = (RelativeLayout)getActivity().findViewById(R.id.area_my_info);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnClick(v);
            }
        });
        RelativeLayout rate = (RelativeLayout)getActivity().findViewById(R.id.area_rate_app);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnClick(v);
            }
        });
        RelativeLayout feedback = (RelativeLayout)getActivity().findViewById(R.id.area_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnClick(v);
            }
        }); 
        RelativeLayout fbGroups = (RelativeLayout)getActivity().findViewById(R.id.area_facebook_groups);
        fbGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnClick(v);
            }
        }); 
        RelativeLayout otherApps = (RelativeLayout)getActivity().findViewById(R.id.area_apps_groups);
        otherApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnClick(v);
            }
        }); 
        
        RelativeLayout layout = (RelativeLayout)getActivity().findViewById(R.id.area_theme);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOnClick(v);
            }
        });
        
        cacheSize = (TextView)getActivity().findViewById(R.id.txt_theme_value);
        
        CheckBox singlePicker = (CheckBox)getActivity().findViewById(R.id.single_picker);
        // Unchecked when the preference has never been stored; the listener writes back the new
        // state, since the box has already toggled when onClick runs.
        singlePicker.setChecked(PrefUtils.getBoolean("single_photo_pick", false));
        singlePicker.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                PrefUtils.putBoolean("single_photo_pick", ((CheckBox)v).isChecked());
                
            }
        });
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume so the label reflects any cache change made while the screen
        // was away.
        cacheSize.setText(getCacheSize());
    }

    @Override 
    public void onStart() { 
        super.onStart(); 
        cacheSize.setText(getCacheSize());
    }
    
    public void menuOnClick(View view) {
        Intent i;
        // Ids not matched by a case fall through the switch and do nothing.
        switch(view.getId()) {
            case R.id.area_my_info:
                i = new Intent(getActivity(), GuidePages.class);
                startActivity(i);
                break;
            case R.id.area_rate_app:
                // The market: scheme needs a store app to handle it; with none, nothing opens.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evdatec.heights#rate")));
                } catch (ActivityNotFoundException e) {
                    System.out.println("[error] - "+ e.getMessage());
                }
                break;
            case R.id.area_feedback:
                // The broad catch covers both a failed version lookup and an
                // ActivityNotFoundException when the targeted mail app is absent; either way only
                // a log line is printed.
                try {
                    Intent gmail = new Intent(Intent.ACTION_VIEW);
                    // setClassName pins the intent to one specific mail app's compose activity
                    // instead of letting the system choose.
                    gmail.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                    gmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@support.example"});
                    gmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Suggestion/Question");
                    gmail.setType("plain/text");
                    // The body leaves two blank lines for the user's text, then appends the app
                    // name and version, so for versionName 1.0 the last line ends in " ver: 1.0".
                    StringBuffer message = new StringBuffer();
                    message.append("\n\n");
                    message.append(getResources().getText(R.string.app_name));
                    message.append(" ver: ");
                    message.append(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
                    gmail.putExtra(android.content.Intent.EXTRA_TEXT, message.toString());
                    startActivity(gmail);
                } catch (Exception e) {
                    System.out.println("[error] - "+ e.getMessage());
                }
                break;
            case R.id.area_facebook_groups:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/example.page")));
                break;
            case R.id.area_apps_groups:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.SYS_URL+"/app/")));
                break;
                
            case R.id.area_theme:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.clear_cache));
                // Not cancelable, so back presses and outside taps do not dismiss it; the user
                // must pick yes or no.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the data first, then recomputes the label so it shows the
                            // size after clearing.
                            CacheMgr.clearApplicationData(getActivity());
                            cacheSize.setText(getCacheSize());
                        }
                    });
                builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
                break;
        }
    }
    
    /**
     * Scales by 1000 per step with strict > checks: 2,500,000 gives 2500 then 2.5 and returns
     * 2.50MB, 1,500 gives 1.50KB, and exactly 1000 stays 1000.00 with no suffix.
     */
    private String getCacheSize() {
        double size = CacheMgr.getDirSize(getActivity());
        String postfix = "";
        if (size > 1000) {
            size = size / 1000;
            postfix = "KB";
        }
        if (size > 1000) {
            size = size / 1000;
            postfix = "MB";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(size)+postfix;
    }
}
