// Stand-in of the engine (the host): the binary number formats a fixed-length field can be stored in.
package org.jetel.metadata;

public enum BinaryFormat {
	BIG_ENDIAN("BINARY:BIG_ENDIAN"), DOUBLE_BIG_ENDIAN("BINARY:DOUBLE_BIG_ENDIAN"),
	FLOAT_BIG_ENDIAN("BINARY:FLOAT_BIG_ENDIAN"), PACKED_DECIMAL("BINARY:PACKED_DECIMAL");

	private final String formatString;

	private BinaryFormat(String formatString) {
		this.formatString = formatString;
	}

	/** The field format string that names this format. */
	public String getFormatString() {
		return formatString;
	}
}
