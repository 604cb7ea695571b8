package com.welvatec.cloveretl.data.parser;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;

import org.jetel.data.DataRecord;

public class ExampleMultiLevelSelector extends AbstractMultiLevelSelector {

	/**
	 * Accumulates skipped characters across choose calls until resetRecord clears it.
	 */
	int offset;
	int markerOffset = -1;
	
	@Override
	public int choose(CharBuffer buffer, DataRecord[] recordsBuffer) {
		// Comment state is local, so a comment cut off by the end of the buffer is not remembered.
		// The BufferUnderflowException from get propagates to the caller.
		int commentState = 0; // 0 - none, 1 - line, 2 - block 
		int blockDepth = 0; // number of nested block comments
		int nextChar = 0; // special handling for block comments
		
		do {
			char c = buffer.get();
			if (c=='\r' || c=='\n') {
				// A line break ends a line comment
				if (commentState==1) commentState = 0;
				offset++;
				continue;
			}
			if (commentState == 1) {
				// Line comment - nothing to do
				offset++;
				continue;
			}
			if (c=='#' && commentState==0) {
				// Line comment start
				offset++;
				commentState = 1;
				continue; 
			}
			if (nextChar==0 && c=='/') {
				// It might be a block comment 
				offset++;
				nextChar = 1;
				continue;
			}
			if (nextChar==1) {
				// A slash followed by '*' opens a block comment
				if (c=='*') {
					if (blockDepth==0) {
						commentState = 2;
					}
					++blockDepth;
				}
				offset++;
				// Reset the pending slash
				nextChar = 0;
				continue;
			}
			// A '*' sets nextChar to -1, and a following '/' closes one nesting level.
			if (commentState == 2) {
				// Block comment, just look for the other half of the block
				if (nextChar==0 && c=='*') {
					// Remember the '*' that may close the block
					--nextChar;
				} else if (nextChar==-1) {
					if (c=='/') {
						if ((--blockDepth)<=0) {
							// Reset to no block comment when the last block ends
							commentState = 0;
							blockDepth = 0;
						}
					}
					nextChar = 0;
				}
				offset++;
				continue;
			}
			if (c==' ' || c=='\t') {
				offset++;
				continue;
			}
			// Return back the just consumed character
			buffer.position(buffer.position()-1);

			// And try to process the first non comment character
			return parseBody(buffer);
		} while(true);
	}
	
	/**
	 * Placeholder for parsing the record body; always throws.
	 */
	final int parseBody(CharBuffer buffer)
	throws BufferUnderflowException {
		// Always throws, so choose never returns normally once it reaches a non-comment character.
		throw new IllegalStateException("This is an example!!! Please make you own implementation");
	}
	
	@Override
	public int nextRecordOffset() {
		return offset;
	}

	@Override
	public void resetRecord() {
		offset = 0;
		markerOffset = -1;
	}

}
