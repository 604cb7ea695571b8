// Stand-in of the engine (the host): parses a source into tree events (elements and text), sent as SAX events.
package org.jetel.component.tree.reader;

import org.jetel.exception.JetelException;
import org.xml.sax.ContentHandler;

public interface TreeStreamParser {

	void setContentHandler(ContentHandler handler);

	/** Parses the input the input adapter made, from the start to the end of the document. */
	void parse(Object input) throws JetelException;
}
