// Stand-in of the engine (the host): makes records for metadata.
package org.jetel.data;

import org.jetel.metadata.DataRecordMetadata;

public class DataRecordFactory {

	public static DataRecord newRecord(DataRecordMetadata metadata) {
		return new DataRecord(metadata);
	}

	/** A token: an initialised record without fields whose metadata has the given name. */
	public static DataRecord newToken(String name) {
		DataRecord token = new DataRecord(new DataRecordMetadata(name));
		token.init();
		return token;
	}
}
