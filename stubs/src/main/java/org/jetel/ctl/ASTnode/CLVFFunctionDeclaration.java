// Stand-in of the engine (the host): a function declared in transform-language code.
package org.jetel.ctl.ASTnode;

import org.jetel.ctl.TLNode;
import org.jetel.ctl.data.TLTypePrimitive;

public class CLVFFunctionDeclaration {

	private final String name;
	private final TLTypePrimitive returnType;
	private final TLTypePrimitive[] paramTypes;
	private TLNode body;
	/** Number of local variable slots, parameters first. */
	private int frameSize;

	public CLVFFunctionDeclaration(String name, TLTypePrimitive returnType, TLTypePrimitive[] paramTypes) {
		this.name = name;
		this.returnType = returnType;
		this.paramTypes = paramTypes;
	}

	public String getName() {
		return name;
	}

	public TLTypePrimitive getReturnType() {
		return returnType;
	}

	public TLTypePrimitive[] getParamTypes() {
		return paramTypes;
	}

	public TLNode getBody() {
		return body;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void setBody(TLNode body, int frameSize) {
		this.body = body;
		this.frameSize = frameSize;
	}
}
