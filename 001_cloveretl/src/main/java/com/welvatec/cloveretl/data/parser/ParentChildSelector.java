/*
 * Chooses index 0 for a parent record, then index 1 for as many records as the parent's
 * nofchildren field gives; postProcess copies the parent's refId into each child.
 */
package com.welvatec.cloveretl.data.parser;

import java.nio.CharBuffer;

import org.jetel.data.DataRecord;

public class ParentChildSelector extends AbstractMultiLevelSelector {

	int childrenRemaining = -1;
	
	@Override
	public int choose(CharBuffer buffer, DataRecord[] recordsBuffer) {
		// The character is consumed whether or not it is '#'.
		if (buffer.get()=='#') { // New header expected
			return UNKNOWN_DATA;
		}
		
		// At -1 (start or reset) or 0 a parent is chosen; e.g. nofchildren 2 gives two children,
		// then a parent.
		if (childrenRemaining <= 0) {
			return 0;
		}
		
		--childrenRemaining;
		return 1;
	}

	@Override
	public void reset() {
		super.reset();
		
		childrenRemaining = -1;
	}

	@Override
	public void postProcess(int recordIndex, DataRecord[] recordsPool) {
		switch (recordIndex) {
		case 0: {
			childrenRemaining = (Integer) recordsPool[recordIndex].getField("nofchildren").getValue();
			break;
			}
		case 1: {
			final Object value = recordsPool[0].getField("refId").getValue();
			recordsPool[recordIndex].getField("parentRefId").setValue(value);
			break;
		}
		}
	}
	
	
}
