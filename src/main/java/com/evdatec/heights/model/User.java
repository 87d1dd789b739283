/*
 * Holds a user's name and icon string, and can append the name to a spannable builder in
 * link_color and bold.
 */
package com.evdatec.heights.model;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.evdatec.heights.MainApplication;
import com.evdatec.heights.R;

public class User {
    private String userName;
    private String userIcon;
    
    public User (String name, String icon) {
        this.userName = name;
        this.userIcon = icon;
    }
    
    public String getUserIcon() {
        return this.userIcon;
    }
    
    public String getUserName() {
        return this.userName;
    }

    void createUserLink(SpannableStringBuilder spannableStringBuilder, int length) {
        spannableStringBuilder.append(getUserName());
        // Both spans run from index 0 to the name's length, so the styling lands on the name only
        // when the builder was empty on entry, as it is in Comment.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(MainApplication.getContext().getResources().getColor(R.color.link_color)), 0, getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, getUserName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
