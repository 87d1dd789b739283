/*
 * Holds a user's profile counters (posts, followers, replies, likes) together with two id strings.
 * Apart from addHeights, which bumps the post count in place, it only stores values through plain
 * getters and setters.
 */
package com.evdatec.heights.db.dto;

public class ProfileInfoObj {

	private long heights;
	private long followers;
	private long floors;
	private long likes;
	private String heightsId;
	private String heightsReplyId;
	/**
	 * Adds one to the current count, for example 4 becomes 5, so a new post can be reflected
	 * without refetching the whole profile.
	 */
	public void addHeights() {
		this.heights++;
	}
	public long getHeights() {
		return heights;
	}
	public void setHeights(long heights) {
		this.heights = heights;
	}
	public long getFollowers() {
		return followers;
	}
	public void setFollowers(long followers) {
		this.followers = followers;
	}
	public long getFloors() {
		return floors;
	}
	public void setFloors(long floors) {
		this.floors = floors;
	}
	public long getLikes() {
		return likes;
	}
	public void setLikes(long likes) {
		this.likes = likes;
	}
	public String getHeightsId() {
		return heightsId;
	}
	public void setHeightsId(String heightsId) {
		this.heightsId = heightsId;
	}
	public String getHeightsReplyId() {
		return heightsReplyId;
	}
	public void setHeightsReplyId(String heightsReplyId) {
		this.heightsReplyId = heightsReplyId;
	}
	
	
	
}
