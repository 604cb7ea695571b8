package com.welvatec.cloveretl.tools;

public enum EmailValidationLevel {
	// Validation levels in ascending order:
	// 1 - syntax check
	// 2 - DNS record check
	// 3 - SMTP handshake and recipient check
	// 4 - SMTP message sending
	SYNTAX((byte)1),
	DOMAIN((byte)2),
	SMTP((byte)3),
	MAIL((byte)4);

	private byte level;

	EmailValidationLevel(byte level) {
		this.level = level;
	}
	
	/**
	 * Comparisons use the level byte, not declaration order. A new constant needs a number that
	 * fits the ascending order.
	 */
	public boolean isAtLeast(EmailValidationLevel other) {
		return level >= other.level;
	}

	public boolean isAtMost(EmailValidationLevel other) {
		return level <= other.level;
	}

	/**
	 * Trims and ignores case. A null or unknown name gives null.
	 */
	public static EmailValidationLevel fromString(String name) {
		if (name == null)
			return null;
		name = name.trim().toUpperCase();
		if ("SYNTAX".equals(name))
			return SYNTAX;
		else
		if ("DOMAIN".equals(name))
			return DOMAIN;
		else
		if ("SMTP".equals(name))
			return SMTP;
		else
		if ("MAIL".equals(name))
			return MAIL;
		return null;
	}
}
