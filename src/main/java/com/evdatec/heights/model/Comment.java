/*
 * Immutable comment record whose display text is built once, on first request, from the user's
 * name as styled by User, then a space and the comment text. The date is formatted relative to now
 * by TimespanUtils.
 */
package com.evdatec.heights.model;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.evdatec.heights.util.TimespanUtils;

public class Comment {

    private long mId;
    private User mUser;
    private String mText;
    private long mCreatedAt;
    private CharSequence mFormattedCommentText;

    public Comment(long id, String comment, long time, User user) {
        mId = id;
        mUser = user;
        mText = comment;
        mCreatedAt = time;
    }

    public User getUser() {
        return mUser;
    }

    public String getText() {
        return mText;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getId() {
        return mId;
    }

    public CharSequence getFormattedCommentText() {
        // Built lazily and cached; with no setters the fields never change, so the cached value
        // stays valid.
        if (mFormattedCommentText == null) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            getUser().createUserLink(spannableStringBuilder, 0);
            spannableStringBuilder.append(" ").append(getText());

            mFormattedCommentText = spannableStringBuilder;
        }

        return mFormattedCommentText;
    }

    public CharSequence getFormattedDate(Context context) {
        // Passes mCreatedAt divided by 1000 with integer division, so 1,700,500 becomes 1,700.
        return TimespanUtils.getFormattedDateRelativeToNow(context, mCreatedAt/1000);
    }
}
