/*
 * Plain container of public fields with no methods or logic, grouping the views of list rows with
 * the data objects bound to them. Whatever code fills it decides which fields are set; any it
 * leaves alone stay null.
 */
package com.evdatec.heights.ui;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.db.dto.ProfileInfoObj;

public class HeightsViewHolder {
    
    public ImageView heights_type_icon;
    
    public LinearLayout latest_floor;
    public TextView floor_buddy_name;
    public TextView floor_time;
    public TextView floor_content;
    public ImageView floor_item_avatar;
    public TextView floor_view;
    public TextView floor_count;
    public ImageView heights_locked;
    
    public TextView buddy_name_view;
    
    public TextView heights_count;
    public TextView follower_count;
    
    //bean start
    public HeightsObj heightsReplyObj;
    /**
     * Data objects held beside the views; they are plain references, and nothing here keeps them
     * in step with what the views display.
     */
    public HeightsObj heightsObj;
    public ProfileInfoObj profileInfoObj;
    //bean end
    
    public ImageView avatar;
    
    public TextView heights_detail_separator;
    
    
    public TextView heights_item_title;
    public ImageView heights_item_tag;
    public ImageView heights_item_flag;
    public TextView heights_item_time;
    public TextView heights_item_floors_cnt;
    public TextView heights_item_floors;
    public TextView heights_item_likes_cnt;
    public TextView heights_item_likes;
    public ImageView heights_item_gift;
    public TextView heights_item_content;
    
    public ImageView heights_gift;
    
    /**
     * Several alternate photo containers, plus photo_layout_defalut as a horizontal scroll view;
     * the holder does not enforce which one is in use.
     */
    public LinearLayout photo_layout1;
    public LinearLayout photo_layout2h;
    public LinearLayout photo_layout2v;
    public LinearLayout photo_layout3h;
    public LinearLayout photo_layout3v;
    public HorizontalScrollView photo_layout_defalut;
    
    public TextView post_photo_count_text;
    public LinearLayout listitem_post_photo_count_text_container;
    
    //follower show page
    public ImageView user_headicon;
    public TextView user_nick;
    public TextView user_id;
    public TextView like_count;
}
