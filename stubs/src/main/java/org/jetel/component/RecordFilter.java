// Stand-in of the engine (the host): decides whether a record passes.
package org.jetel.component;

import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

public interface RecordFilter {

	boolean isValid(DataRecord record) throws TransformException;
}
