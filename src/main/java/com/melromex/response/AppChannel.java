/*
 * Describes one channel entry: display strings, flags, nested sub-channels of the same type, tab
 * and filter data, and a numeric order. Instances sort by order through compareTo. equals and
 * hashCode treat two channels as the same when their channelType and name match, so sorting and
 * equality are decided by different fields. Every other member is a plain accessor without checks.
 */
package com.melromex.response;

import com.melromex.model.GenericFilter;
import com.melromex.model.KeyValueModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppChannel implements Comparable<AppChannel>{

	private String name;
	private String thumb;
	private String action;
	private String domain;
	private boolean webScroll;
	private String id;
	/**
	 * subChannel and modules start as empty lists, so their getters return non-null until a setter
	 * stores something else, including null.
	 */
	private List<AppChannel> subChannel = new ArrayList<>();
	private ChannelType channelType;
	private boolean create;
	private String tabKey;
	private Map<KeyValueModel, List<KeyValueModel>> tabs;
	private boolean cookie;
	private int order;
	private List<String> modules = new ArrayList<>();
	private List<GenericFilter> filters;

	public String getAction() {
		return action;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	public String getDomain() {
		return domain;
	}

	public List<GenericFilter> getFilters() {
		return filters;
	}

	public String getId() {
		return id;
	}

	public List<String> getModules() {
		return modules;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}


	public List<AppChannel> getSubChannel() {
		return subChannel;
	}

	public String getTabKey() {
		return tabKey;
	}

	public Map<KeyValueModel, List<KeyValueModel>> getTabs() {
		return tabs;
	}

	public String getThumb() {
		return thumb;
	}

	public boolean isCookie() {
		return cookie;
	}

	public boolean isCreate() {
		return create;
	}

	public boolean isWebScroll() {
		return webScroll;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setChannelType(ChannelType channelType) {
		this.channelType = channelType;
	}

	public void setCookie(boolean cookie) {
		this.cookie = cookie;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setFilters(List<GenericFilter> filters) {
		this.filters = filters;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setModules(List<String> modules) {
		this.modules = modules;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setSubChannel(List<AppChannel> subChannel) {
		this.subChannel = subChannel;
	}

	public void setTabKey(String tabKey) {
		this.tabKey = tabKey;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setWebScroll(boolean webScroll) {
		this.webScroll = webScroll;
	}


	/**
	 * Sorts ascending by order. A channel with order 2 compared to one with order 5 returns -1,
	 * and equal orders return 0 whatever the names or types.
	 */
	@Override
	public int compareTo(AppChannel another) {
		if(order > another.getOrder())
			return 1;
		else if(order < another.getOrder())
			return -1;
		return 0;
	}
	
	 /**
	  * Hashes only channelType and name, the same fields equals checks. A null in either adds 0,
	  * so with both null the result is 31 * (31 * 1 + 0) + 0 = 961.
	  */
	 @Override
	    public int hashCode() {
	        final int prime = 31;
	        int result = 1;
	        result = prime * result
	                + ((channelType == null) ? 0 : channelType.hashCode());
	        result = prime * result + ((name == null) ? 0 : name.hashCode());
	        return result;
	    }
	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj)
	            return true;
	        if (obj == null)
	            return false;
	        if (getClass() != obj.getClass())
	            return false;
	        AppChannel other = (AppChannel) obj;
	        // channelType is an enum, so an identity comparison is enough. name is compared
	        // null-safely, and two null names count as equal.
	        if (channelType != other.channelType)
	            return false;
	        if (name == null) {
	            if (other.name != null)
	                return false;
	        } else if (!name.equals(other.name))
	            return false;
	        return true;
	    }
	
	
}
