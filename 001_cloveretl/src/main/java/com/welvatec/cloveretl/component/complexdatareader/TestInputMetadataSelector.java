package com.welvatec.cloveretl.component.complexdatareader;

import java.io.IOException;

import javax.naming.OperationNotSupportedException;

/**
 * InputMetadataSelector for testing.
 * 
 * Selects input for next field by looking at first char of the input.
 * 
 *
 */
public class TestInputMetadataSelector extends AbstractInputMetadataSelector {

	@Override
	public int select(int groupId) {
		// Starts outside 'a'..'d', so if the read throws, select returns 0.
		int c = Integer.MIN_VALUE+1;
		try {
			// mark() and revert() around the read leave the reader where it was, so this is only a
			// peek.
			inputReader.mark();
			c = inputReader.readChar();
			inputReader.revert();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OperationNotSupportedException e) {
			e.printStackTrace();
		}
		// Only a first char from 'a' to 'd' selects 1; anything else selects 0.
		if (c >= 'a' && c <= 'd') return 1;
		return 0;
	}
}
