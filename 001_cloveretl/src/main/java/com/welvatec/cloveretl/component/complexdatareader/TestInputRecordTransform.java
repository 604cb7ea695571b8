/*
 * A test transform that passes each input record to the output of the same index by reference.
 * nextState stores inputRecords[state] in pendingRecord and always returns state 0; nextOutput
 * then places that record in outputRecords[state] and clears it, so one nextState yields one
 * output before METADATA_NONE. initialState returns 0 and finalState returns METADATA_NONE.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * InputRecordTransform for testing.
 *
 */
public class TestInputRecordTransform extends CTLAbstractTransform implements
		InputRecordTransform {

	/**
	 * Set by nextState and cleared by nextOutput; null means nothing is waiting to be emitted.
	 */
	private DataRecord pendingRecord = null;
	
	public TestInputRecordTransform() {}
	
	/**
	 * Both record accessors return null for any index.
	 */
	protected DataRecord getInputRecord(int index) {
		return null;
	}
	
	protected DataRecord getOutputRecord(int index) {
		return null;
	}
		
	@Override
	public void globalScopeInit() throws ComponentNotReadyException {}
	
	@Override
	public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		return 0;
	}

	@Override
	public int nextState(int state, DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		// Needs inputRecords to have at least state + 1 entries.
		pendingRecord = inputRecords[state];
		return 0;
	}

	@Override
	public int nextOutput(int state, int seq,
			DataRecord[] inputRecords, DataRecord[] outputRecords)
			throws TransformException {
		if (pendingRecord == null) return ComplexDataParser.METADATA_NONE;
		// Stores the input record object itself, not a copy, so both arrays then refer to one
		// record.
		outputRecords[state] = pendingRecord;
		// Cleared so a repeated nextOutput for the same state returns METADATA_NONE and each record
		// is emitted once.
		pendingRecord = null;
		return state;
	}

	@Override
	public int finalState(int state, DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		return ComplexDataParser.METADATA_NONE;
	}

	@Override
	public boolean init(Properties parameters,
			DataRecordMetadata[] sourceMetadata, DataRecordMetadata[] targetMetadata)
			throws ComponentNotReadyException {
		// Ignores its arguments and reports success.
		return true;
	}

}
