// Stand-in of the engine (the host): makes a SAX InputSource of a byte channel, text or bytes.
package org.jetel.component.tree.reader;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.xml.sax.InputSource;

public class ReadableByteChannelToSourceAdapter implements InputAdapter {

	private final String charset;

	/** charset: the encoding of byte input; null lets the parser detect it. */
	public ReadableByteChannelToSourceAdapter(String charset) {
		this.charset = charset;
	}

	@Override
	public Object adapt(Object input) {
		InputSource source;
		if (input instanceof CharSequence) {
			return new InputSource(new StringReader(input.toString()));
		} else if (input instanceof byte[]) {
			source = new InputSource(new ByteArrayInputStream((byte[]) input));
		} else if (input instanceof ReadableByteChannel) {
			source = new InputSource(Channels.newInputStream((ReadableByteChannel) input));
		} else {
			throw new IllegalArgumentException("Cannot read input of type " + (input == null ? null : input.getClass().getName()));
		}
		source.setEncoding(charset);
		return source;
	}
}
