/*
 * Carries one post and, optionally, the reply shown with it, as parsed from feed data. It derives
 * display values from the raw strings: a content preview of at most three lines, relative or
 * absolute time labels, and cached counts of comma-separated image entries. Instances can cross
 * Android component boundaries as a Parcelable. Only the core post fields travel through the
 * Parcel; the reply fields and rownum do not.
 */
package com.evdatec.heights.db.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.evdatec.heights.R;
import com.evdatec.heights.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

public class HeightsObj implements Parcelable{
	private long id;
	private long threadid;
	private String title;
	private String content;
	private double longitude;
	private double latitude;
	private String ownerid;
	private String ownername;
	private int heights;
	private String images;
	private String vedio;
	private int likes;
	private int status;
	private String os;
	private String country;
	private String ip;
	private String createtime;
	
	private String updatetime;
	private long rownum;
	private int likechk;
	private int floor;
	private int gift;
	private String mediainfo;

	
	
	/**
	 * These reply fields are not written to the Parcel, so they are null after an object is
	 * recreated from one.
	 */
	private String replyOwnerid;
	private String replyOwnername;
	private String replyContent;
	private String replyImages;
	private String replyMediainfo;
	private String replyCreatetime;
	private String replyCountry;
	
	/**
	 * -1 means the count has not been computed yet. After the first getImgCnt call the cached
	 * value stays, even if setImages is called later.
	 */
	private int imgCnt = -1;
	private int replyImgCnt = -1;
	
	public String getReplyOwnerid() {
		return replyOwnerid;
	}
	public void setReplyOwnerid(String replyOwnerid) {
		this.replyOwnerid = replyOwnerid;
	}
	public String getReplyOwnername() {
		return replyOwnername;
	}
	public void setReplyOwnername(String replyOwnername) {
		this.replyOwnername = replyOwnername;
	}
	public String getReplyContent() {
		return replyContent;
	}
	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}
	public String getReplyImages() {
		return replyImages;
	}
	public void setReplyImages(String replyImages) {
		this.replyImages = replyImages;
	}
	public String getReplyCreatetime() {
		return replyCreatetime;
	}
	public void setReplyCreatetime(String replyCreatetime) {
		this.replyCreatetime = replyCreatetime;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getThreadid() {
		return threadid;
	}
	public void setThreadid(long threadid) {
		this.threadid = threadid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	
	/**
	 * Content of three lines or fewer is returned unchanged. Otherwise the first three lines are
	 * kept and " ..." is appended; for example "a\nb\nc\nd" gives "a\nb\nc ...".
	 */
	public String getShortContent() {
		String shortContent = null;
		if(this.content !=null){
			// split drops trailing empty strings, so "a\nb\nc\n\n" yields three lines and is
			// returned whole.
			String lines[] = this.content.split("\n");
			StringBuffer buff = new StringBuffer();
			if(lines.length <=3 ){
				shortContent = this.content;
			}else{
				for(int i=0;i<3 && i<lines.length;i++){
					buff.append("\n"+lines[i]);
				}
				// Removes the "\n" that the loop puts before the first line.
				shortContent = buff.toString().substring(1);
				// The kept lines are cut to 144 characters before the marker is added, so the
				// preview is at most 148 characters.
				if(shortContent.length()>144){
					shortContent = shortContent.substring(0,144) + " ...";
				}else{
					shortContent = shortContent + " ..."; 
				}
			}
		}else{
			shortContent = this.content;
		}
		return shortContent;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public String getOwnerid() {
		return ownerid;
	}
	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}
	public String getOwnername() {
		return ownername;
	}
	public void setOwnername(String ownername) {
		this.ownername = ownername;
	}
	public String getImages() {
		return images;
	}
	public void setImages(String images) {
		this.images = images;
	}
	public String getVedio() {
		return vedio;
	}
	public void setVedio(String vedio) {
		this.vedio = vedio;
	}
	public int getLikes() {
		return likes;
	}
	public void setLikes(int likes) {
		this.likes = likes;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public long getRownum() {
		return rownum;
	}
	public void setRownum(long rownum) {
		this.rownum = rownum;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Same labelling rules as the reply variant below, applied to createtime; for example "45s"
	 * gives "45" plus Seconds, and a null createtime gives an empty label.
	 */
	public String getShortDateFormation(Context c){
		String attachTimeStr=null;
			
			if(createtime ==null){
				attachTimeStr="";
			}else 
				if(createtime.length()==0){
				attachTimeStr = 2+c.getString(R.string.Seconds);
			}else{
				String number = createtime.substring(0,createtime.length()-1);
				String unit = createtime.substring(createtime.length()-1);
				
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
					try {
						Date batchDate = DateUtils.parseDateString(createtime, DateUtils.PATTERN2);
						attachTimeStr = DateFormat.getMediumDateFormat(c).format(batchDate);
					} catch (ParseException e) {
						e.printStackTrace();
						attachTimeStr = "";
					}
					
				}
			}	
			return attachTimeStr;	
		}
	
	public int getHeights() {
		return heights;
	}
	public void setHeights(int heights) {
		this.heights = heights;
	}
	public int getLikechk() {
		return likechk;
	}
	public void setLikechk(int likechk) {
		this.likechk = likechk;
	}
	public int getFloor() {
		return floor;
	}
	public void setFloor(int floor) {
		this.floor = floor;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	
	
	/**
	 * Counts comma-separated entries once and caches the result; "x.jpg,y.jpg" gives 2. A trailing
	 * comma adds nothing, because split drops trailing empty strings.
	 */
	public int getImgCnt(){
		if(imgCnt == -1){
			if(this.images==null || this.images.length()==0){
				this.imgCnt = 0;
			}else{
				String[] imgArr = images.split(",");
				this.imgCnt = imgArr.length;
			}
		}
		return imgCnt;
	}
	
	/**
	 * A Parcel has no field names, so the reads below must follow writeToParcel value for value
	 * and in the same order. Any field added or moved on one side must be matched on the other.
	 */
	public static final Parcelable.Creator<HeightsObj> CREATOR = new Parcelable.Creator<HeightsObj>(){

		@Override
		public HeightsObj createFromParcel(Parcel source) {
			
			// imgCnt and replyImgCnt keep their -1 initializers, so the counts are recomputed from
			// the restored strings on first use.
			HeightsObj obj = new HeightsObj();
			obj.id = source.readLong();
			obj.threadid = source.readLong();
			obj.threadid = source.readLong();
			obj.title = source.readString();
			obj.content = source.readString();
			obj.longitude = source.readDouble();
			obj.latitude = source.readDouble();
			obj.ownerid = source.readString();
			obj.ownername = source.readString();
			obj.images =source.readString();
			obj.vedio = source.readString();
			obj.likes = source.readInt();
			obj.status = source.readInt();
			// heights is read after status, matching where writeToParcel puts it rather than the
			// field declaration order.
			obj.heights = source.readInt();
			obj.os = source.readString();
			obj.country = source.readString();
			obj.ownerid = source.readString();
			obj.ip= source.readString();
			obj.createtime = source.readString();
			obj.updatetime = source.readString();
			obj.likechk = source.readInt();
			obj.floor = source.readInt();
			obj.gift = source.readInt();
			obj.mediainfo = source.readString();
			return obj;
		}

		@Override
		public HeightsObj[] newArray(int size) {
			return new HeightsObj[size];
		}
		
	};
	@Override
	public int describeContents() {
		// No file descriptors are written into the Parcel, so no content flags are reported.
		return 0;
	}
	
	/**
	 * The order of writes here defines the layout that createFromParcel reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(threadid);
		dest.writeLong(threadid);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeString(ownerid);
		dest.writeString(ownername);
		dest.writeString(images);
		dest.writeString(vedio);
		dest.writeInt(likes);
		dest.writeInt(status);
		dest.writeInt(heights);
		dest.writeString(os);
		dest.writeString(country);
		dest.writeString(ownerid);
		dest.writeString(ip);
		dest.writeString(createtime);
		dest.writeString(updatetime);
		dest.writeInt(likechk);
		dest.writeInt(floor);
		dest.writeInt(gift);
		dest.writeString(mediainfo);
		
	}
	/**
	 * Compares os with a fixed code; a null os gives false.
	 */
	public boolean isBot(){
		return "m01".equals(this.os);
	}
	public int getGift() {
		return gift;
	}
	public void setGift(int gift) {
		this.gift = gift;
	}
	public String getMediainfo() {
		return mediainfo;
	}
	public void setMediainfo(String mediainfo) {
		this.mediainfo = mediainfo;
	}
	
	
	/**
	 * Same lazy, cached counting as getImgCnt, over replyImages; null or empty gives 0.
	 */
	public int getReplyImgCnt(){
		if(replyImgCnt == -1){
			if(this.replyImages==null || this.replyImages.length()==0){
				this.replyImgCnt = 0;
			}else{
				String[] imgArr = replyImages.split(",");
				this.replyImgCnt = imgArr.length;
			}
		}
		return replyImgCnt;
	}
	
	/**
	 * Same three-line, 144-character preview rule as getShortContent, applied to replyContent;
	 * null is returned as null.
	 */
	public String getReplyShortContent() {
		String shortContent = null;
		if(this.replyContent !=null){
			String lines[] = this.replyContent.split("\n");
			StringBuffer buff = new StringBuffer();
			if(lines.length <=3 ){
				shortContent = this.replyContent;
			}else{
				for(int i=0;i<3 && i<lines.length;i++){
					buff.append("\n"+lines[i]);
				}
				shortContent = buff.toString().substring(1);
				if(shortContent.length()>144){
					shortContent = shortContent.substring(0,144) + " ...";
				}else{
					shortContent = shortContent + " ..."; 
				}
			}
		}else{
			shortContent = this.replyContent;
		}
		return shortContent;
	}
	
	/**
	 * Turns replyCreatetime into a label: null gives "", an empty string gives "2" plus Seconds, a
	 * unit suffix such as "1d" gives "1" plus Day, and anything else is parsed as a PATTERN2 date.
	 * A failed parse gives an empty string.
	 */
	public String getReplyShortDateFormation(Context c){
		String attachTimeStr=null;
			
			if(replyCreatetime ==null){
				attachTimeStr="";
			}else 
				if(replyCreatetime.length()==0){
				attachTimeStr = 2+c.getString(R.string.Seconds);
			}else{
				String number = replyCreatetime.substring(0,replyCreatetime.length()-1);
				String unit = replyCreatetime.substring(replyCreatetime.length()-1);
				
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
					try {
						Date batchDate = DateUtils.parseDateString(replyCreatetime, DateUtils.PATTERN2);
						attachTimeStr = DateFormat.getMediumDateFormat(c).format(batchDate);
					} catch (ParseException e) {
						e.printStackTrace();
						attachTimeStr = "";
					}
					
				}
			}	
			return attachTimeStr;	
		}
	public String getReplyMediainfo() {
		return replyMediainfo;
	}
	public void setReplyMediainfo(String replyMediainfo) {
		this.replyMediainfo = replyMediainfo;
	}
	public String getReplyCountry() {
		return replyCountry;
	}
	public void setReplyCountry(String replyCountry) {
		this.replyCountry = replyCountry;
	}
	
	
}
