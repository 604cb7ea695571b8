// Stand-in of the engine (the host): turns a source (file channel, port field value, dictionary value) into the parser's input.
package org.jetel.component.tree.reader;

public interface InputAdapter {

	Object adapt(Object input);
}
