/*
 * Adapts an InputRecordTransform to the InputProcessor interface. The state calls initialState,
 * nextState, nextOutput and finalState go to the wrapped transform unchanged, as do init,
 * preExecute and postExecute, and free is passed on as finished. It reads no input itself: the
 * reader is discarded and no char or byte input is requested, so each decision rests on the
 * records the caller passes in.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

public class TransformInputProcessor implements InputProcessor {

	/**
	 * Set once in the constructor and dereferenced by every call after it, so a null here fails on
	 * first use.
	 */
	private InputRecordTransform transform;
	
	public TransformInputProcessor(InputRecordTransform transform) {
		this.transform = transform;
	}
	
	@Override
	public void init(Properties parameters,
			DataRecordMetadata[] sourceMetadata, DataRecordMetadata[] targetMetadata)
			throws ComponentNotReadyException {
		// The boolean result of transform.init is dropped, so a false return does not stop
		// initialisation.
		transform.init(parameters, sourceMetadata, targetMetadata);
	}

	/**
	 * The reader is discarded, since neither this class nor the transform reads from it.
	 */
	@Override
	public void setInputReader(ICharByteInputReader inputReader) {
	}

	@Override
	public boolean needCharInput() {
		return false;
	}
	
	@Override
	public boolean needByteInput() {
		return false;
	}

	@Override
	public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		return transform.initialState(inputRecords, outputRecords);
	}

	@Override
	public int nextState(int state, DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		return transform.nextState(state, inputRecords, outputRecords);
	}

	@Override
	public int nextOutput(int state, int seq,
			DataRecord[] inputRecords, DataRecord[] outputRecords)
			throws TransformException {
		return transform.nextOutput(state, seq, inputRecords, outputRecords);
	}

	@Override
	public int finalState(int state, DataRecord[] inputRecords,
			DataRecord[] outputRecords) throws TransformException {
		return transform.finalState(state, inputRecords, outputRecords);
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		transform.preExecute();
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		transform.postExecute();
	}

	@Override
	public void free() {
		// The transform has no free method of its own, so its resources are released through
		// finished.
		transform.finished();
	}

}
