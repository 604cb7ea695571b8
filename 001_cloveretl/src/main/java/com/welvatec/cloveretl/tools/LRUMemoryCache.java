/*
 * A LinkedHashMap kept in insertion order that, after each put, drops its oldest entry once the
 * size exceeds maxSize; get does not change the order.
 */
package com.welvatec.cloveretl.tools;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
class LRUMemoryCache<S,R> extends LinkedHashMap<S,R> {
    private int maxSize;

	public LRUMemoryCache(int maxSize) {
		super();
		setMaxSize(maxSize);
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<S, R> eldest) {
		return this.size() > getMaxSize();
	}
	
    public void setMaxSize(int maxSize) {
    	this.maxSize = maxSize;
    }

	public int getMaxSize() {
			return maxSize;
	}

}
