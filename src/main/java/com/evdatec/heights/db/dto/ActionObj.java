/*
 * Holds one activity-feed entry: an action code, nine free-form info strings, and time fields. It
 * turns these into display text: a localized sentence chosen by the action code, and a short
 * relative or absolute time label built from difftime.
 */
package com.evdatec.heights.db.dto;

import android.content.Context;
import android.text.format.DateFormat;

import com.evdatec.heights.R;
import com.evdatec.heights.util.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class ActionObj {
	//0 系統訊息/1 更換頭像/2 更換名諱/3 交友 /4 發新聲 /5 回應 /6 讚
	public static int ACT_INFO_COLUMNS = 9;
	/**
	 * These codes are the values getActionDescription switches on, written there as literals 0 to
	 * 7.
	 */
	public static int ACT_SYS_MSG = 0;
	public static int ACT_CHANGE_ICON = 1;
	public static int ACT_CHANGE_NAME = 2;
	public static int ACT_FOLLOW = 3;
	public static int ACT_ADD_HEIGHTS = 4;
	public static int ACT_ADD_REPLY = 5;
	public static int ACT_LIKE = 6;
	public static int ACT_ACCEPT_FOLLOW = 7;
	
	
	
	private long id;
	private String info1;
	private String info2;
	private String info3;
	private String info4;
	private String info5;
	private String info6;
	private String info7;
	private String info8;
	private String info9;
	private int action;
	private String createtime;
	private String updatetime;
	/**
	 * Expected as a number followed by one unit letter (s, m, h, d), or as a full date string that
	 * DateUtils.PATTERN2 can parse.
	 */
	private String difftime;
	private long index;
	
	/**
	 * Optional post attached to this entry; nothing in this class reads it.
	 */
	private HeightsObj heightsObj;
	
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getInfo1() {
		return info1;
	}
	public void setInfo1(String info1) {
		this.info1 = info1;
	}
	public String getInfo2() {
		return info2;
	}
	public void setInfo2(String info2) {
		this.info2 = info2;
	}
	public String getInfo3() {
		return info3;
	}
	public void setInfo3(String info3) {
		this.info3 = info3;
	}
	public String getInfo4() {
		return info4;
	}
	public void setInfo4(String info4) {
		this.info4 = info4;
	}
	public String getInfo5() {
		return info5;
	}
	public void setInfo5(String info5) {
		this.info5 = info5;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	public String getInfo6() {
		return info6;
	}
	public void setInfo6(String info6) {
		this.info6 = info6;
	}
	public String getInfo7() {
		return info7;
	}
	public void setInfo7(String info7) {
		this.info7 = info7;
	}
	public String getInfo8() {
		return info8;
	}
	public void setInfo8(String info8) {
		this.info8 = info8;
	}
	public String getInfo9() {
		return info9;
	}
	public void setInfo9(String info9) {
		this.info9 = info9;
	}
	
	/**
	 * Builds the time label from difftime, picking singular or plural unit text by the number; for
	 * example "15m" gives "15" plus Minutes, and "1h" gives "1" plus Hour.
	 */
	public String getShortDateFormation(Context c){
		String attachTimeStr=null;
			
			// Null yields an empty label, while an empty string is shown as "2" plus the Seconds
			// text.
			if(difftime ==null){
				attachTimeStr="";
			}else if(difftime.length()==0){
				attachTimeStr = 2+c.getString(R.string.Seconds);
			}else{
			
			// Splits off the last character as the unit; for "3d" number is "3" and unit is "d". A
			// non-integer number throws NumberFormatException from parseInt.
			String number = difftime.substring(0,difftime.length()-1);
			String unit = difftime.substring(difftime.length()-1);
			
			if(unit.equals("s")) {
				attachTimeStr = number + c.getString(R.string.Seconds);
			}else if (unit.equals("m")) {
				if(Integer.parseInt(number)==1){
					attachTimeStr =  number + c.getString(R.string.Minute);
				}else{
					attachTimeStr =  number + c.getString(R.string.Minutes);
				}
			}else if (unit.equals("h")) {
				if(Integer.parseInt(number)==1){
					attachTimeStr = number + c.getString(R.string.Hour);
				}else{
					attachTimeStr = number + c.getString(R.string.Hours);
				}
			}else if (unit.equals("d")) {
				if(Integer.parseInt(number)==1){
					attachTimeStr = number + c.getString(R.string.Day);
				}else{
				attachTimeStr = number + c.getString(R.string.Days);
				}
			}else{
				
				// Any other last character means difftime is treated as a whole date and shown in
				// the device's medium date format; a parse failure gives an empty label.
				try {
					Date batchDate = DateUtils.parseDateString(difftime, DateUtils.PATTERN2);
					attachTimeStr = DateFormat.getMediumDateFormat(c).format(batchDate);
				} catch (ParseException e) {
					e.printStackTrace();
					attachTimeStr = "";
				}
				
			}
		}
			return attachTimeStr;	
		}
	
	
	/**
	 * info2 fills the first placeholder of each string resource, and info3 the second where the
	 * resource has one. Unknown codes return an empty string.
	 */
	public String getActionDescription(Context c) {
		String action_desc = "";
		switch (action) {
		case 0:
			action_desc = getSystemMessage();
			break;
		case 1:
			action_desc = c.getString(R.string.act_change_icon, info2);
			break;
		case 2:
			action_desc = c.getString(R.string.act_change_name, info2);
			break;
		case 3:
			action_desc = c.getString(R.string.act_follow, info2);
			break;
		case 4:
			action_desc = c.getString(R.string.act_add_heights, info2, info3);
			break;
		case 5:
			action_desc = c.getString(R.string.act_add_floor, info2, info3);
			break;
		case 6:
			// info6 equal to "0" selects the post-like text; any other value, including null,
			// selects the reply-like text.
			if ("0".equals(info6)) {
				action_desc = c.getString(R.string.act_like_heights, info2, info3);
			} else {
				action_desc = c.getString(R.string.act_like_floor, info2, info3);
			}
			break;
		case 7:
			action_desc = c.getString(R.string.act_accept_follow, info2);
			break;
		default:
			break;
		}
		return action_desc;

	}
	
	/**
	 * For a default locale such as "zh_TW" the text comes from info8; for "en_US" or any locale
	 * not starting with "zh_" it comes from info7.
	 */
	private String getSystemMessage() {
		String locale = Locale.getDefault().toString();
		String msg = "";
		if (locale.startsWith("zh_")) {
			msg = info8;
		} else {
			msg = info7;
		}
		return msg;
	}
	
	public HeightsObj getHeightsObj() {
		return heightsObj;
	}
	public void setHeightsObj(HeightsObj heightsObj) {
		this.heightsObj = heightsObj;
	}
	public long getIndex() {
		return index;
	}
	public void setIndex(long index) {
		this.index = index;
	}
	public String getDifftime() {
		return difftime;
	}
	public void setDifftime(String difftime) {
		this.difftime = difftime;
	}
	
	
	
}
