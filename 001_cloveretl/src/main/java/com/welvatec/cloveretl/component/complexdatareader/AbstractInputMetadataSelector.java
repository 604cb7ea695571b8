/*
 * Supplies empty lifecycle hooks for input metadata selectors, asks for both char and byte input
 * by default, and keeps the reader handed to setInputReader in a protected field for subclasses.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * A convenience basic implementation of selector.
 *
 */
public abstract class AbstractInputMetadataSelector implements InputMetadataSelector {

	/**
	 * Null until setInputReader is called, so subclass code must not read from it earlier.
	 */
	protected ICharByteInputReader inputReader;
	
	@Override
	public void init(Properties properties, DataRecordMetadata[] inputMetadata) throws ComponentNotReadyException {
		
	}

	@Override
	public boolean needCharInput() {
		// Returning true here and in needByteInput asks for a reader that delivers both kinds; a
		// subclass that needs only one can override either to false.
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
	public void preExecute() {
		
	}

	@Override
	public void postExecute() {
		
	}

	@Override
	public void free() {

	}

}
