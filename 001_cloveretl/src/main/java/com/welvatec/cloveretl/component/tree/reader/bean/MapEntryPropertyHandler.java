/*
 * Exposes a map's keys as JXPath properties encoded with TagName, plus a synthetic entry property
 * that returns the map's entry set.
 */
package com.welvatec.cloveretl.component.tree.reader.bean;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.jxpath.MapDynamicPropertyHandler;
import org.jetel.util.string.TagName;

public class MapEntryPropertyHandler extends MapDynamicPropertyHandler {
	
	private final static String entryName = "entry";
	private final static String prefix = "_";
	private final static Pattern entryPattern = Pattern.compile(prefix + "*" + entryName);
	
	public String[] getPropertyNames(Object map) {
		String[] names = super.getPropertyNames(map);
		for (int i = 0; i < names.length; ++i) {
			// A key made of entry after any number of underscores gains one more underscore, so a
			// real key entry is listed as _entry and cannot hide the synthetic one.
			if (entryPattern.matcher(names[i]).matches()) {
				names[i] = prefix + names[i];
			}
			names[i] = TagName.encode(names[i]);
		}
		
		String[] fullNames = new String[names.length + 1];
		System.arraycopy(names, 0, fullNames, 0, names.length);
		fullNames[fullNames.length - 1] = entryName;
		return fullNames;
	}
	
	public Object getProperty(Object map, String key) {
		if (entryName.equals(key)) {
			return ((Map<?,?>) map).entrySet();
		} else {
			// Undoes that escaping, so _entry looks up key entry, before the TagName decoding.
			if (entryPattern.matcher(key).matches()) {
				key = key.substring(1);
			}
			key = TagName.decode(key);
			return super.getProperty(map, key);
		}
	}

}
