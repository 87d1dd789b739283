package com.evdatec.heights;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evdatec.heights.util.PrefUtils;

/**
 * The screen a signed-out user gets for the Profile tab: sign in or create an account. It closes
 * once the user is signed in.
 */
public class Welcome extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
    }

    public void signInOnClick(View view) {
        // Both buttons use request code 0. The result handler looks only at the stored login.
        startActivityForResult(new Intent(this, AddAccount.class).putExtra("login", true), 0);
    }

    public void createAccountOnClick(View view) {
        startActivityForResult(new Intent(this, AddAccount.class), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result and request codes are ignored. The screen closes only when the stored login has
        // three comma-separated fields, so a cancel keeps it open.
        String login = PrefUtils.getString("login", null);
        if (login != null && login.split(",").length == 3) {
            finish();
        }
    }
}
