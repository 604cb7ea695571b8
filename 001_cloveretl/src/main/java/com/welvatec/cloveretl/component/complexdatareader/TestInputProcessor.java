package com.welvatec.cloveretl.component.complexdatareader;

import java.io.IOException;

import javax.naming.OperationNotSupportedException;

import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

/**
 * InputParser for testing.
 * 
 * The next state is chosen by looking at the first char of the input;
 * input records are copied to outputs with the same index.
 * 
 *
 */
public class TestInputProcessor extends AbstractInputProcessor {

	@Override
	public int initialState(DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		return ComplexDataParser.METADATA_ALL;
	}

	@Override
	public int nextState(int state, DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		// Starts outside 'a'..'d', so a failed read gives state 0.
		int c = Integer.MIN_VALUE+1;
		try {
			inputReader.mark();
			c = inputReader.readChar();
			inputReader.revert();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OperationNotSupportedException e) {
			e.printStackTrace();
		}
		if (c >= 'a' && c <= 'd') return 1;
		return 0;
	}

	/*
	 * Copies the input record to the output record with the same index,
	 * unless seq is positive.
	 */
	@Override
	public int nextOutput(int state, int seq,
			DataRecord[] inputRecords, DataRecord[] outputRecords)
			throws TransformException {
		// Needs inputRecords to have at least state + 1 entries when seq is not positive.
		if (seq > 0) return ComplexDataParser.METADATA_NONE;
		outputRecords[state].copyFrom(inputRecords[state]);
		return state;
	}

	@Override
	public int finalState(int state, DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		return ComplexDataParser.METADATA_NONE;
	}
}
