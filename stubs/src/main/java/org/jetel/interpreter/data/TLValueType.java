// Stand-in of the engine (the host): the types of values of the older transform-language level.
package org.jetel.interpreter.data;

public enum TLValueType {
	INTEGER, STRING
}
