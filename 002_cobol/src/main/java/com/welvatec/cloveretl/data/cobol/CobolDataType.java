/*
 * Storage categories of copybook items; BLOCK marks a group rather than a field.
 */
package com.welvatec.cloveretl.data.cobol;

public enum CobolDataType {
	BLOCK, NUM_BINARY, NUM_DISPLAY, NUM_DOUBLE, NUM_FLOAT,
	NUM_PACKED, STRING;
}
