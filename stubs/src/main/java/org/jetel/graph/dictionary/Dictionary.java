// Stand-in of the engine (the host): the graph dictionary, named typed values a graph takes in and gives out.
package org.jetel.graph.dictionary;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Dictionary {

	private final Map<String, DictionaryEntry> entries = new LinkedHashMap<String, DictionaryEntry>();

	public void addEntry(DictionaryEntry entry) {
		entries.put(entry.getName(), entry);
	}

	/** The entry names in the order of the graph file. */
	public Set<String> getKeys() {
		return entries.keySet();
	}

	public DictionaryEntry getEntry(String name) {
		return entries.get(name);
	}

	/** The value of the entry; null when there is no such entry. */
	public Object getValue(String name) {
		DictionaryEntry entry = entries.get(name);
		return entry != null ? entry.getValue() : null;
	}
}
