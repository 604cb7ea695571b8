/*
 * Gives input processors empty init, lifecycle and free hooks, asks for both char and byte input,
 * and keeps the reader it is handed for subclasses. ComplexDataParser.init reads needByteInput and
 * needCharInput to build its reader and then passes that reader to setInputReader.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * A convenience skeletal implementation of processor.
 *
 */
public abstract class AbstractInputProcessor implements InputProcessor {

	/**
	 * Null until ComplexDataParser.init hands over its reader; that is the same object the
	 * per-metadata parsers consume, so reading from it here also moves their position.
	 */
	protected ICharByteInputReader inputReader;
	
	@Override
	public void init(Properties properties, DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata) throws ComponentNotReadyException {
		
	}

	@Override
	public boolean needCharInput() {
		return true;
	}

	@Override
	public boolean needByteInput() {
		return true;
	}

	@Override
	public void setInputReader(ICharByteInputReader inputReader) {
		this.inputReader = inputReader;
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		
	}

	@Override
	public void free() {
		
	}

}
