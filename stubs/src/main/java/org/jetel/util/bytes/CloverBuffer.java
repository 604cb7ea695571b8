// Stand-in of the engine (the host): a growable byte buffer holding serialized records.
package org.jetel.util.bytes;

import java.nio.ByteBuffer;

public class CloverBuffer {

	private ByteBuffer buffer;
	private final int limitSize;

	private CloverBuffer(int initialSize, int limitSize) {
		this.buffer = ByteBuffer.allocate(initialSize);
		this.limitSize = limitSize;
	}

	/**
	 * This stub backs allocateDirect with a heap ByteBuffer from ByteBuffer.allocate, whereas the
	 * engine's CloverBuffer.allocateDirect places the buffer in direct memory.
	 */
	public static CloverBuffer allocateDirect(int initialSize, int limitSize) {
		return new CloverBuffer(initialSize, limitSize);
	}

	public static CloverBuffer allocate(int initialSize) {
		return new CloverBuffer(initialSize, Integer.MAX_VALUE);
	}

	/** Makes room for n more bytes. */
	private void ensure(int n) {
		if (buffer.remaining() < n) {
			int needed = buffer.position() + n;
			if (needed > limitSize) {
				throw new IllegalStateException("Record exceeds the buffer limit of " + limitSize + " bytes");
			}
			ByteBuffer larger = ByteBuffer.allocate(Math.min(limitSize, Math.max(needed, buffer.capacity() * 2)));
			buffer.flip();
			larger.put(buffer);
			buffer = larger;
		}
	}

	public CloverBuffer clear() {
		buffer.clear();
		return this;
	}

	public CloverBuffer flip() {
		buffer.flip();
		return this;
	}

	public CloverBuffer rewind() {
		buffer.rewind();
		return this;
	}

	public int remaining() {
		return buffer.remaining();
	}

	public boolean hasRemaining() {
		return buffer.hasRemaining();
	}

	public byte get() {
		return buffer.get();
	}

	public CloverBuffer get(byte[] dst) {
		buffer.get(dst);
		return this;
	}

	public int getInt() {
		return buffer.getInt();
	}

	public long getLong() {
		return buffer.getLong();
	}

	public double getDouble() {
		return buffer.getDouble();
	}

	public CloverBuffer put(byte b) {
		ensure(1);
		buffer.put(b);
		return this;
	}

	public CloverBuffer put(byte[] src) {
		ensure(src.length);
		buffer.put(src);
		return this;
	}

	public CloverBuffer putInt(int value) {
		ensure(4);
		buffer.putInt(value);
		return this;
	}

	public CloverBuffer putLong(long value) {
		ensure(8);
		buffer.putLong(value);
		return this;
	}

	public CloverBuffer putDouble(double value) {
		ensure(8);
		buffer.putDouble(value);
		return this;
	}
}
