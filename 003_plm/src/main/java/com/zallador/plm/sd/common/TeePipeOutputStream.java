package com.zallador.plm.sd.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;

/**
 * Writes everything to a first stream and, when piped, also to a pipe that another thread reads
 * (e.g. to calculate a digest while downloading). Closing ends the pipe; the first stream stays
 * open, it belongs to the caller.
 */
public class TeePipeOutputStream extends OutputStream {

	private final OutputStream first;
	private final PipedOutputStream second;

	public TeePipeOutputStream(OutputStream first) {
		this(first, true);
	}

	public TeePipeOutputStream(OutputStream first, boolean pipe) {
		this.first = first;
		// Without a pipe only first is written, and getSecondStream returns null.
		this.second = pipe ? new PipedOutputStream() : null;
	}

	/**
	 * @return the pipe to connect a reader to, null when not piped
	 */
	public PipedOutputStream getSecondStream() {
		return second;
	}

	@Override
	public void write(int b) throws IOException {
		// first may be null, and writes then reach only the pipe.
		if (first != null) {
			first.write(b);
		}
		if (second != null) {
			// The pipe must be connected before the first write, and its reader must keep draining
			// it, or this write blocks once the pipe's buffer is full.
			second.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (first != null) {
			first.write(b, off, len);
		}
		if (second != null) {
			second.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		if (first != null) {
			first.flush();
		}
		if (second != null) {
			second.flush();
		}
	}

	@Override
	public void close() throws IOException {
		flush();
		if (second != null) {
			// Closing the pipe lets the reading thread see end of stream.
			second.close();
		}
	}
}
