// Stand-in of the engine (the host): stores a value the mapping selected into a record field.
package org.jetel.component.tree.reader;

import org.jetel.data.DataField;

public interface ValueHandler {

	void storeValueToField(Object value, DataField field);

	void storeValueToField(Object value, DataField field, boolean namespaceAware);
}
