// Stand-in of the engine (the host): helpers of the transform language.
package org.jetel.ctl;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;

public class TLUtils {

	/** Whether both describe the same fields in the same order: names, types and containers. */
	public static boolean equals(DataRecordMetadata left, DataRecordMetadata right) {
		if (left == null || right == null) {
			return left == right;
		}
		if (left.getNumFields() != right.getNumFields()) {
			return false;
		}
		for (int i = 0; i < left.getNumFields(); i++) {
			DataFieldMetadata l = left.getField(i);
			DataFieldMetadata r = right.getField(i);
			if (!l.getName().equals(r.getName()) || l.getDataType() != r.getDataType() || l.getContainerType() != r.getContainerType()) {
				return false;
			}
		}
		return true;
	}
}
