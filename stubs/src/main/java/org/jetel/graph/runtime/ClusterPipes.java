// Stand-in of the engine (the host): the record streams between copies of one graph run as a cluster in one process.
package org.jetel.graph.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One bounded in-memory pipe per component id and worker index, between the primary worker (index 0) and
 * that worker. abort breaks every pipe, so that no copy waits for a copy that has stopped.
 */
public class ClusterPipes {

	private static final int CAPACITY = 256 * 1024;

	private final int workers;
	private final Map<String, Pipe> pipes = new HashMap<String, Pipe>();
	private volatile String abortReason;

	public ClusterPipes(int workers) {
		this.workers = workers;
	}

	public int getWorkers() {
		return workers;
	}

	public InputStream getInputStream(String componentId, int worker) {
		return pipe(componentId, worker).input;
	}

	public OutputStream getOutputStream(String componentId, int worker) {
		return pipe(componentId, worker).output;
	}

	private synchronized Pipe pipe(String componentId, int worker) {
		String key = componentId + "#" + worker;
		Pipe pipe = pipes.get(key);
		if (pipe == null) {
			pipe = new Pipe();
			pipes.put(key, pipe);
		}
		return pipe;
	}

	/** Breaks every pipe: reads and writes fail with the reason from now on. */
	public void abort(String reason) {
		List<Pipe> all;
		synchronized (this) {
			if (abortReason == null) {
				abortReason = reason;
			}
			all = new ArrayList<Pipe>(pipes.values());
		}
		for (Pipe pipe : all) {
			pipe.wake();
		}
	}

	private class Pipe {
		private final byte[] buffer = new byte[CAPACITY];
		private int start;
		private int count;
		private boolean writerClosed;
		private boolean readerClosed;

		private final InputStream input = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return Pipe.this.read(b, off, len);
			}

			@Override
			public void close() {
				synchronized (Pipe.this) {
					readerClosed = true;
					Pipe.this.notifyAll();
				}
			}
		};

		private final OutputStream output = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				Pipe.this.write(b, off, len);
			}

			@Override
			public void close() {
				synchronized (Pipe.this) {
					writerClosed = true;
					Pipe.this.notifyAll();
				}
			}
		};

		synchronized void wake() {
			notifyAll();
		}

		private void await() throws IOException {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while waiting for a cluster stream");
			}
		}

		synchronized void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				while (count == buffer.length && abortReason == null && !readerClosed) {
					await();
				}
				if (abortReason != null) {
					throw new IOException(abortReason);
				}
				if (readerClosed || writerClosed) {
					throw new IOException("The cluster stream is closed");
				}
				int n = Math.min(len, buffer.length - count);
				for (int i = 0; i < n; i++) {
					buffer[(start + count + i) % buffer.length] = b[off + i];
				}
				count += n;
				off += n;
				len -= n;
				notifyAll();
			}
		}

		synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			while (count == 0 && !writerClosed && abortReason == null) {
				await();
			}
			if (abortReason != null) {
				throw new IOException(abortReason);
			}
			if (count == 0) {
				return -1;
			}
			int n = Math.min(len, count);
			for (int i = 0; i < n; i++) {
				b[off + i] = buffer[(start + i) % buffer.length];
			}
			start = (start + n) % buffer.length;
			count -= n;
			notifyAll();
			return n;
		}
	}
}
