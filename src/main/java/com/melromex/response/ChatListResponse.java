package com.melromex.response;

import com.melromex.model.ChatList;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends GenericResponse with ChatList entries in a list that starts empty, plus an int count, a
 * long total and an hm flag.
 */
public class ChatListResponse extends GenericResponse{
	private List<ChatList> chatList = new ArrayList<ChatList>();
	private int count;
	private long total;
	private boolean hm;
	
	public List<ChatList> getChatList() {
		return chatList;
	}
	public int getCount() {
		return count;
	}
	/**
	 * Returns the same chatList reference as getChatList, so both getters share one list and a
	 * change made through either shows in the other.
	 */
	public List<ChatList> getFriends(){
		return chatList;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
}
