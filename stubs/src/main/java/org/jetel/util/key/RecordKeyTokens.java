// Stand-in of the engine (the host): the parsed fields of a key such as "f1(a);f2(d)".
package org.jetel.util.key;

import java.util.ArrayList;
import java.util.List;

public class RecordKeyTokens {

	/** One key field: its name and whether it sorts ascending. */
	public static class KeyFieldTokens {
		private final String fieldName;
		private final boolean ascending;

		public KeyFieldTokens(String fieldName, boolean ascending) {
			this.fieldName = fieldName;
			this.ascending = ascending;
		}

		public String getFieldName() {
			return fieldName;
		}

		public boolean isAscending() {
			return ascending;
		}
	}

	private final List<KeyFieldTokens> keyFields = new ArrayList<KeyFieldTokens>();

	void addKeyField(KeyFieldTokens keyField) {
		keyFields.add(keyField);
	}

	public String[] getKeyFieldNames() {
		String[] names = new String[keyFields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = keyFields.get(i).getFieldName();
		}
		return names;
	}

	public boolean[] getKeyOrderings() {
		boolean[] orderings = new boolean[keyFields.size()];
		for (int i = 0; i < orderings.length; i++) {
			orderings[i] = keyFields.get(i).isAscending();
		}
		return orderings;
	}
}
