// Stand-in of the engine (the host): makes records for metadata.
package org.jetel.data;

import org.jetel.metadata.DataRecordMetadata;

public class DataRecordFactory {

	public static DataRecord newRecord(DataRecordMetadata metadata) {
		return new DataRecord(metadata);
	}
}
