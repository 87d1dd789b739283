package com.evdatec.heights;

import android.os.Bundle;

import com.evdatec.heights.fragment.Profile;

/**
 * Shows another user's profile: hosts the Profile fragment, which reads viewOwnerId and
 * viewOwnerName from this activity's intent.
 */
public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the Profile fragment itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new Profile()).commit();
        }
    }
}
