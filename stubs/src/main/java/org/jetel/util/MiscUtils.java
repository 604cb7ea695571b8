// Stand-in of the engine (the host): small helpers of components.
package org.jetel.util;

import java.io.IOException;

import org.jetel.data.DataRecord;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.OutputPort;

public class MiscUtils {

	/** Writes the record to the port. */
	public static void sendRecordToPort(OutputPort port, DataRecord record) throws InterruptedException {
		try {
			port.writeRecord(record);
		} catch (IOException e) {
			throw new JetelRuntimeException("Cannot write a record to port " + port.getOutputPortNumber(), e);
		}
	}
}
