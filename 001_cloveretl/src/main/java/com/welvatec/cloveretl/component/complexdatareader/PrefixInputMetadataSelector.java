package com.welvatec.cloveretl.component.complexdatareader;

import java.io.IOException;
import java.util.Properties;

import javax.naming.OperationNotSupportedException;

import org.jetel.data.parser.ICharByteInputReader;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * The default selector of ComplexDataReader: chooses the input metadata whose prefix starts the
 * next record. The prefixes come from the selector properties, keyed by metadata name; a metadata
 * without a property has no prefix and is never selected.
 */
public class PrefixInputMetadataSelector extends AbstractInputMetadataSelector {

	/**
	 * Prefix of each input metadata, by index; null where none is given.
	 */
	private String[] prefixes;
	private int maxPrefixLength;

	@Override
	public void init(Properties properties, DataRecordMetadata[] inputMetadata) throws ComponentNotReadyException {
		prefixes = new String[inputMetadata.length];
		maxPrefixLength = 0;
		for (int i = 0; i < inputMetadata.length; i++) {
			prefixes[i] = properties != null ? properties.getProperty(inputMetadata[i].getName()) : null;
			if (prefixes[i] != null) {
				maxPrefixLength = Math.max(maxPrefixLength, prefixes[i].length());
			}
		}
	}

	/**
	 * Peeks at the next record and returns the index of the metadata with the longest prefix that
	 * starts it (the first of equally long ones); Integer.MAX_VALUE at the end of the input or when
	 * no prefix matches. The reader is left where it was.
	 */
	@Override
	public int select(int previous) {
		if (inputReader.isEndOfInput()) {
			return Integer.MAX_VALUE;
		}
		StringBuilder start = new StringBuilder();
		try {
			inputReader.mark();
			for (int c; start.length() < maxPrefixLength && (c = inputReader.readChar()) != ICharByteInputReader.END_OF_INPUT;) {
				start.append((char) c);
			}
			inputReader.revert();
		} catch (IOException | OperationNotSupportedException e) {
			throw new JetelRuntimeException("Cannot read the input: " + e.getMessage(), e);
		}
		int selected = Integer.MAX_VALUE;
		for (int i = 0; i < prefixes.length; i++) {
			if (prefixes[i] != null && start.toString().startsWith(prefixes[i])
					&& (selected == Integer.MAX_VALUE || prefixes[i].length() > prefixes[selected].length())) {
				selected = i;
			}
		}
		return selected;
	}
}
