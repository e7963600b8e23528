package com.melromex.response;

import com.melromex.model.ChatList;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends GenericResponse with ChatList entries in a list that starts empty, plus an int count, a
 * long total and an hm flag, all getter-only.
 */
public class ChatHistoryResponse extends GenericResponse{
	private List<ChatList> chatHistory = new ArrayList<ChatList>();
	private int count;
	private long total;
	private boolean hm;
	
	public List<ChatList> getChatHistory() {
		return chatHistory;
	}
	public int getCount() {
		return count;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
}
