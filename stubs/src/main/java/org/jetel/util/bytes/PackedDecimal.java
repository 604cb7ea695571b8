// Stand-in of the engine (the host): reading packed decimal (COMP-3) numbers.
package org.jetel.util.bytes;

public class PackedDecimal {

	/**
	 * Reads a packed decimal from the start of the array: two digits a byte, up to the sign nibble
	 * (0xA to 0xF; 0xB and 0xD mean negative), which ends the number. Bytes after it are ignored.
	 */
	public static long parse(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < bytes.length * 2; i++) {
			int nibble = (i % 2 == 0 ? bytes[i / 2] >> 4 : bytes[i / 2]) & 0x0F;
			if (nibble > 9) {
				return nibble == 0x0B || nibble == 0x0D ? -value : value;
			}
			value = value * 10 + nibble;
		}
		return value;
	}
}
