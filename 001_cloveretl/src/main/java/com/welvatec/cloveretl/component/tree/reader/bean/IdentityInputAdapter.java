/*
 * Passes each input object on unchanged, with no parsing or wrapping.
 */
package com.welvatec.cloveretl.component.tree.reader.bean;

import org.jetel.component.tree.reader.InputAdapter;

public class IdentityInputAdapter implements InputAdapter {

	public Object adapt(Object input) {
		return input;
	}

}
