package com.melromex.response;

import com.melromex.model.ChatDetails;
import com.melromex.model.ChatList;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends GenericResponse with ChatDetails entries in a list that starts empty, a ChatList value
 * named rInfo, an int count, a long total and an hm flag. All of them are exposed through getters
 * only.
 */
public class ChatDetailResponse extends GenericResponse{
	private List<ChatDetails> chatDetails = new ArrayList<ChatDetails>();
	private int count;
	private long total;
	private boolean hm;
	private ChatList rInfo; 
	
	public List<ChatDetails> getChatDetails() {
		return chatDetails;
	}
	public int getCount() {
		return count;
	}
	public long getTotal() {
		return total;
	}
	public ChatList getrInfo(){
		return rInfo;
	}
	public boolean isHm() {
		return hm;
	}
}
