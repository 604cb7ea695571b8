// Stand-in of the engine (the host): the simple types of the transform language subset.
package org.jetel.ctl.data;

public enum TLTypePrimitive implements TLType {
	INTEGER("integer"), LONG("long"), NUMBER("number"), DECIMAL("decimal"), STRING("string"), BOOLEAN("boolean"),
	DATE("date"), VOID("void");

	private final String name;

	private TLTypePrimitive(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The type with this keyword; null when the keyword names no type of the subset. */
	public static TLTypePrimitive fromName(String name) {
		for (TLTypePrimitive type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
